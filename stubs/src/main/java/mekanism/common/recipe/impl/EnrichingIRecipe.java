// Stand-in for Mekanism's EnrichingIRecipe: the enrichment chamber's item-to-item recipe, of type and serializer mekanism:enriching.
package mekanism.common.recipe.impl;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class EnrichingIRecipe extends ItemStackToItemStackRecipe {
    public EnrichingIRecipe(ResourceLocation id, ItemStackIngredient input, ItemStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.ENRICHING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.ENRICHING.getSerializer();
    }
}
