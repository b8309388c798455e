// Stand-in for Mekanism's PigmentStackIngredientCreator: holds its single-pigment ingredient class.
package mekanism.common.recipe.ingredient.creator;

import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.PigmentStackIngredient;
import mekanism.common.recipe.ingredient.chemical.SingleChemicalStackIngredient;

public final class PigmentStackIngredientCreator {
    private PigmentStackIngredientCreator() {
    }

    public static final class SinglePigmentStackIngredient extends SingleChemicalStackIngredient<Pigment, PigmentStack>
            implements PigmentStackIngredient {
        public SinglePigmentStackIngredient(PigmentStack instance) {
            super(instance, PigmentStack.EMPTY);
        }
    }
}
