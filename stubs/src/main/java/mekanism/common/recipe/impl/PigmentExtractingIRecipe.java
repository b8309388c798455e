// Stand-in for Mekanism's PigmentExtractingIRecipe: the pigment extractor's item-to-pigment recipe, of type and serializer mekanism:pigment_extracting.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.recipes.chemical.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class PigmentExtractingIRecipe extends ItemStackToChemicalRecipe<Pigment, PigmentStack> {
    public PigmentExtractingIRecipe(ResourceLocation id, ItemStackIngredient input, PigmentStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.PIGMENT_EXTRACTING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.PIGMENT_EXTRACTING.getSerializer();
    }
}
