// Stand-in for Mekanism's MetallurgicInfuserIRecipe: the metallurgic infuser's recipe, of type and serializer mekanism:metallurgic_infusing.
package mekanism.common.recipe.impl;

import mekanism.api.recipes.MetallurgicInfuserRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.InfusionStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class MetallurgicInfuserIRecipe extends MetallurgicInfuserRecipe {
    public MetallurgicInfuserIRecipe(ResourceLocation id, ItemStackIngredient itemInput, InfusionStackIngredient chemicalInput, ItemStack output) {
        super(id, itemInput, chemicalInput, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.METALLURGIC_INFUSING;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.METALLURGIC_INFUSING.getSerializer();
    }
}
