// Stand-in for Mekanism's PigmentMixingIRecipe: the pigment mixer's recipe, of type and serializer mekanism:pigment_mixing.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.recipes.PigmentMixingRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.PigmentStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class PigmentMixingIRecipe extends PigmentMixingRecipe {
    public PigmentMixingIRecipe(ResourceLocation id, PigmentStackIngredient leftInput, PigmentStackIngredient rightInput, PigmentStack output) {
        super(id, leftInput, rightInput, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.PIGMENT_MIXING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.PIGMENT_MIXING.getSerializer();
    }
}
