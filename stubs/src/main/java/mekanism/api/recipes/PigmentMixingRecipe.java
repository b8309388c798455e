// Stand-in for Mekanism's PigmentMixingRecipe: two pigments to one pigment.
package mekanism.api.recipes;

import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.recipes.chemical.ChemicalChemicalToChemicalRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.PigmentStackIngredient;
import net.minecraft.resources.ResourceLocation;

public abstract class PigmentMixingRecipe extends ChemicalChemicalToChemicalRecipe<Pigment, PigmentStack, PigmentStackIngredient> {
    protected PigmentMixingRecipe(ResourceLocation id, PigmentStackIngredient leftInput, PigmentStackIngredient rightInput,
            PigmentStack output) {
        super(id, leftInput, rightInput, output);
    }
}
