// Stand-in for Mekanism's CrushingIRecipe: the crusher's item-to-item recipe, of type and serializer mekanism:crushing.
package mekanism.common.recipe.impl;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class CrushingIRecipe extends ItemStackToItemStackRecipe {
    public CrushingIRecipe(ResourceLocation id, ItemStackIngredient input, ItemStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.CRUSHING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.CRUSHING.getSerializer();
    }
}
