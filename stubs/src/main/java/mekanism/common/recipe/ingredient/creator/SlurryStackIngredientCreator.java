// Stand-in for Mekanism's SlurryStackIngredientCreator: holds its single-slurry ingredient class.
package mekanism.common.recipe.ingredient.creator;

import mekanism.api.chemical.slurry.Slurry;
import mekanism.api.chemical.slurry.SlurryStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.SlurryStackIngredient;
import mekanism.common.recipe.ingredient.chemical.SingleChemicalStackIngredient;

public final class SlurryStackIngredientCreator {
    private SlurryStackIngredientCreator() {
    }

    public static final class SingleSlurryStackIngredient extends SingleChemicalStackIngredient<Slurry, SlurryStack>
            implements SlurryStackIngredient {
        public SingleSlurryStackIngredient(SlurryStack instance) {
            super(instance, SlurryStack.EMPTY);
        }
    }
}
