// Stand-in for Mekanism's PressurizedReactionIRecipe: the pressurized reaction chamber's recipe, of type and serializer mekanism:reaction.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.PressurizedReactionRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class PressurizedReactionIRecipe extends PressurizedReactionRecipe {
    public PressurizedReactionIRecipe(ResourceLocation id, ItemStackIngredient inputSolid, FluidStackIngredient inputFluid,
            GasStackIngredient inputGas, int duration, ItemStack outputItem, GasStack outputGas) {
        super(id, inputSolid, inputFluid, inputGas, duration, outputItem, outputGas);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.REACTION;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.REACTION.getSerializer();
    }
}
