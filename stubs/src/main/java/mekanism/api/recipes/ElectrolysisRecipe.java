// Stand-in for Mekanism's ElectrolysisRecipe: one fluid to two gases (separating).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

public abstract class ElectrolysisRecipe extends MekanismRecipe {
    private final FluidStackIngredient input;
    private final GasStack leftGasOutput;
    private final GasStack rightGasOutput;

    protected ElectrolysisRecipe(ResourceLocation id, FluidStackIngredient input, GasStack leftGasOutput, GasStack rightGasOutput) {
        super(id, input);
        this.input = input;
        this.leftGasOutput = leftGasOutput;
        // Either gas output may be empty in this stub, while Mekanism's constructor rejects an
        // empty one.
        this.rightGasOutput = rightGasOutput;
    }

    public boolean test(FluidStack stack) {
        return input.test(stack);
    }

    public FluidStackIngredient getInput() {
        return input;
    }

    public ElectrolysisRecipeOutput getOutput(FluidStack input) {
        return new ElectrolysisRecipeOutput(leftGasOutput.copy(), rightGasOutput.copy());
    }

    public List<ElectrolysisRecipeOutput> getOutputDefinition() {
        return List.of(new ElectrolysisRecipeOutput(leftGasOutput.copy(), rightGasOutput.copy()));
    }

    public record ElectrolysisRecipeOutput(GasStack left, GasStack right) {
    }
}
