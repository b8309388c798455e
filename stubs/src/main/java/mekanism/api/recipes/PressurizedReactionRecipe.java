// Stand-in for Mekanism's PressurizedReactionRecipe: an item, a fluid and a gas to an item and/or a gas.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public abstract class PressurizedReactionRecipe extends MekanismRecipe {
    private final ItemStackIngredient inputSolid;
    private final FluidStackIngredient inputFluid;
    private final GasStackIngredient inputGas;
    private final int duration;
    private final ItemStack outputItem;
    private final GasStack outputGas;

    protected PressurizedReactionRecipe(ResourceLocation id, ItemStackIngredient inputSolid, FluidStackIngredient inputFluid,
            GasStackIngredient inputGas, int duration, ItemStack outputItem, GasStack outputGas) {
        super(id, inputSolid, inputFluid, inputGas);
        this.inputSolid = inputSolid;
        this.inputFluid = inputFluid;
        this.inputGas = inputGas;
        // This stub keeps any duration, while Mekanism's constructor rejects one below 1; Mekanism
        // also rejects an item output and a gas output that are both empty, which this stub
        // accepts.
        this.duration = duration;
        this.outputItem = outputItem.m_41777_();
        this.outputGas = outputGas;
    }

    public boolean test(ItemStack solid, FluidStack fluid, GasStack gas) {
        return inputSolid.test(solid) && inputFluid.test(fluid) && inputGas.test(gas);
    }

    public ItemStackIngredient getInputSolid() {
        return inputSolid;
    }

    public FluidStackIngredient getInputFluid() {
        return inputFluid;
    }

    public GasStackIngredient getInputGas() {
        return inputGas;
    }

    public int getDuration() {
        return duration;
    }

    public PressurizedReactionRecipeOutput getOutput(ItemStack solid, FluidStack fluid, GasStack gas) {
        return new PressurizedReactionRecipeOutput(outputItem.m_41777_(), outputGas.copy());
    }

    public List<PressurizedReactionRecipeOutput> getOutputDefinition() {
        return List.of(new PressurizedReactionRecipeOutput(outputItem.m_41777_(), outputGas.copy()));
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return outputItem.m_41777_();
    }

    public record PressurizedReactionRecipeOutput(ItemStack item, GasStack gas) {
    }
}
