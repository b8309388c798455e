// Stand-in for Mekanism's CombinerIRecipe: the combiner's recipe, of type and serializer mekanism:combining.
package mekanism.common.recipe.impl;

import mekanism.api.recipes.CombinerRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class CombinerIRecipe extends CombinerRecipe {
    public CombinerIRecipe(ResourceLocation id, ItemStackIngredient mainInput, ItemStackIngredient extraInput, ItemStack output) {
        super(id, mainInput, extraInput, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.COMBINING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.COMBINING.getSerializer();
    }
}
