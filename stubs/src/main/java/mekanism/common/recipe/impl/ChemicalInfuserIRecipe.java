// Stand-in for Mekanism's ChemicalInfuserIRecipe: the chemical infuser's recipe, of type and serializer mekanism:chemical_infusing.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ChemicalInfuserRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class ChemicalInfuserIRecipe extends ChemicalInfuserRecipe {
    public ChemicalInfuserIRecipe(ResourceLocation id, GasStackIngredient leftInput, GasStackIngredient rightInput, GasStack output) {
        super(id, leftInput, rightInput, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.CHEMICAL_INFUSING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.CHEMICAL_INFUSING.getSerializer();
    }
}
