// Stand-in for Mekanism's SawmillIRecipe: the precision sawmill's recipe, of type and serializer mekanism:sawing.
package mekanism.common.recipe.impl;

import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class SawmillIRecipe extends SawmillRecipe {
    public SawmillIRecipe(ResourceLocation id, ItemStackIngredient input, ItemStack mainOutput, ItemStack secondaryOutput,
            double secondaryChance) {
        super(id, input, mainOutput, secondaryOutput, secondaryChance);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.SAWING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.SAWING.getSerializer();
    }
}
