// Stand-in for Mekanism's InfusionConversionIRecipe: the item-to-infusion conversion recipe, of type and serializer mekanism:infusion_conversion.
package mekanism.common.recipe.impl;

import mekanism.api.chemical.infuse.InfuseType;
import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.recipes.chemical.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class InfusionConversionIRecipe extends ItemStackToChemicalRecipe<InfuseType, InfusionStack> {
    public InfusionConversionIRecipe(ResourceLocation id, ItemStackIngredient input, InfusionStack output) {
        super(id, input, output);
    }

    @Override
    public RecipeType<?> m_6671_() {
        return MekanismRecipeType.INFUSION_CONVERSION;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return MekanismRecipeType.INFUSION_CONVERSION.getSerializer();
    }
}
