// Stand-in for Mekanism's ElectrolysisIRecipe: the electrolytic separator's recipe, of type and serializer mekanism:separating.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ElectrolysisRecipe;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class ElectrolysisIRecipe extends ElectrolysisRecipe {
    public ElectrolysisIRecipe(ResourceLocation id, FluidStackIngredient input, GasStack leftGasOutput, GasStack rightGasOutput) {
        super(id, input, leftGasOutput, rightGasOutput);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.SEPARATING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.SEPARATING.getSerializer();
    }
}
