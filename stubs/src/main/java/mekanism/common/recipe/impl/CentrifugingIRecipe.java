// Stand-in for Mekanism's CentrifugingIRecipe: the isotopic centrifuge's gas-to-gas recipe, of type and serializer mekanism:centrifuging.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.GasToGasRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class CentrifugingIRecipe extends GasToGasRecipe {
    public CentrifugingIRecipe(ResourceLocation id, GasStackIngredient input, GasStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.CENTRIFUGING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.CENTRIFUGING.getSerializer();
    }
}
