// Stand-in for Mekanism's ChemicalOxidizerIRecipe: the chemical oxidizer's item-to-gas recipe, of type and serializer mekanism:oxidizing.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.chemical.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class ChemicalOxidizerIRecipe extends ItemStackToChemicalRecipe<Gas, GasStack> {
    public ChemicalOxidizerIRecipe(ResourceLocation id, ItemStackIngredient input, GasStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.OXIDIZING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.OXIDIZING.getSerializer();
    }
}
