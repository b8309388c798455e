// Stand-in for Mekanism's ChemicalCrystallizerIRecipe: the chemical crystallizer's recipe, of type and serializer mekanism:crystallizing.
package mekanism.common.recipe.impl;

import mekanism.api.recipes.ChemicalCrystallizerRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class ChemicalCrystallizerIRecipe extends ChemicalCrystallizerRecipe {
    public ChemicalCrystallizerIRecipe(ResourceLocation id, ChemicalStackIngredient<?, ?> input, ItemStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.CRYSTALLIZING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.CRYSTALLIZING.getSerializer();
    }
}
