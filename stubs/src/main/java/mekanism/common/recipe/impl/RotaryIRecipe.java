// Stand-in for Mekanism's RotaryIRecipe: the rotary condensentrator's recipe, of type and serializer mekanism:rotary.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.RotaryRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fluids.FluidStack;

public class RotaryIRecipe extends RotaryRecipe {
    public RotaryIRecipe(ResourceLocation id, FluidStackIngredient fluidInput, GasStackIngredient gasInput, GasStack gasOutput,
            FluidStack fluidOutput) {
        super(id, fluidInput, gasInput, gasOutput, fluidOutput);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.ROTARY;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.ROTARY.getSerializer();
    }
}
