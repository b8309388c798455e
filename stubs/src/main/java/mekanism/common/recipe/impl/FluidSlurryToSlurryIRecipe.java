// Stand-in for Mekanism's FluidSlurryToSlurryIRecipe: the chemical washer's recipe, of type and serializer mekanism:washing.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.slurry.SlurryStack;
import mekanism.api.recipes.FluidSlurryToSlurryRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.SlurryStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class FluidSlurryToSlurryIRecipe extends FluidSlurryToSlurryRecipe {
    public FluidSlurryToSlurryIRecipe(ResourceLocation id, FluidStackIngredient fluidInput, SlurryStackIngredient chemicalInput, SlurryStack output) {
        super(id, fluidInput, chemicalInput, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.WASHING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.WASHING.getSerializer();
    }
}
