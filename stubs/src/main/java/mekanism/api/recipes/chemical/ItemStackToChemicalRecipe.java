// Stand-in for Mekanism's ItemStackToChemicalRecipe: one item input to one chemical output (oxidizing, conversions, extracting).
package mekanism.api.recipes.chemical;

import java.util.List;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class ItemStackToChemicalRecipe<CHEMICAL extends Chemical<CHEMICAL>, STACK extends ChemicalStack<CHEMICAL>>
        extends MekanismRecipe {
    private final ItemStackIngredient input;
    private final STACK output;

    protected ItemStackToChemicalRecipe(ResourceLocation id, ItemStackIngredient input, STACK output) {
        super(id, input);
        this.input = input;
        // This stub accepts an empty chemical output, which Mekanism's constructor rejects.
        this.output = output;
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    @SuppressWarnings("unchecked")
    public STACK getOutput(ItemStack input) {
        return (STACK) output.copy();
    }

    @SuppressWarnings("unchecked")
    public List<STACK> getOutputDefinition() {
        return List.of((STACK) output.copy());
    }
}
