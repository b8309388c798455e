// Stand-in for Mekanism's GasStackIngredientCreator: holds its single-gas ingredient class.
package mekanism.common.recipe.ingredient.creator;

import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import mekanism.common.recipe.ingredient.chemical.SingleChemicalStackIngredient;

/**
 * Unlike Mekanism's creator, it has no factory methods and no tagged gas ingredient.
 */
public final class GasStackIngredientCreator {
    private GasStackIngredientCreator() {
    }

    public static final class SingleGasStackIngredient extends SingleChemicalStackIngredient<Gas, GasStack>
            implements GasStackIngredient {
        public SingleGasStackIngredient(GasStack instance) {
            super(instance, GasStack.EMPTY);
        }
    }
}
