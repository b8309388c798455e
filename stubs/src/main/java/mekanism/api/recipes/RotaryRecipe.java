// Stand-in for Mekanism's RotaryRecipe: fluid to gas, gas to fluid, or both ways.
package mekanism.api.recipes;

import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

public abstract class RotaryRecipe extends MekanismRecipe {
    @Nullable
    private final FluidStackIngredient fluidInput;
    @Nullable
    private final GasStackIngredient gasInput;
    private final GasStack gasOutput;
    private final FluidStack fluidOutput;

    /** A null input leaves that direction out: its output is then empty. */
    protected RotaryRecipe(ResourceLocation id, @Nullable FluidStackIngredient fluidInput, @Nullable GasStackIngredient gasInput,
            GasStack gasOutput, FluidStack fluidOutput) {
        super(id, fluidInput, gasInput);
        this.fluidInput = fluidInput;
        this.gasInput = gasInput;
        // This stub keeps an empty output for a direction that is present, which Mekanism rejects.
        this.gasOutput = fluidInput == null ? GasStack.EMPTY : gasOutput;
        this.fluidOutput = gasInput == null ? FluidStack.EMPTY : fluidOutput;
    }

    public boolean hasFluidToGas() {
        return fluidInput != null;
    }

    public boolean hasGasToFluid() {
        return gasInput != null;
    }

    public boolean test(FluidStack fluid) {
        return hasFluidToGas() && fluidInput.test(fluid);
    }

    public boolean test(GasStack gas) {
        return hasGasToFluid() && gasInput.test(gas);
    }

    public FluidStackIngredient getFluidInput() {
        if (fluidInput == null) {
            throw new IllegalStateException("This recipe has no fluid to gas conversion");
        }
        return fluidInput;
    }

    public GasStackIngredient getGasInput() {
        if (gasInput == null) {
            throw new IllegalStateException("This recipe has no gas to fluid conversion");
        }
        return gasInput;
    }

    /**
     * Without fluid-to-gas this gives the empty stack, and getFluidOutput does the same without
     * gas-to-fluid, whereas Mekanism throws IllegalStateException.
     */
    public GasStack getGasOutput(FluidStack input) {
        return gasOutput.copy();
    }

    public List<GasStack> getGasOutputDefinition() {
        return hasFluidToGas() ? List.of(gasOutput.copy()) : List.of();
    }

    public FluidStack getFluidOutput(GasStack input) {
        return fluidOutput.copy();
    }

    public List<FluidStack> getFluidOutputDefinition() {
        return hasGasToFluid() ? List.of(fluidOutput.copy()) : List.of();
    }
}
