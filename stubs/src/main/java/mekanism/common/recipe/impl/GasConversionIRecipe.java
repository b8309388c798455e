// Stand-in for Mekanism's GasConversionIRecipe: the item-to-gas conversion recipe, of type and serializer mekanism:gas_conversion.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.chemical.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class GasConversionIRecipe extends ItemStackToChemicalRecipe<Gas, GasStack> {
    public GasConversionIRecipe(ResourceLocation id, ItemStackIngredient input, GasStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.GAS_CONVERSION;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.GAS_CONVERSION.getSerializer();
    }
}
