// Stand-in for Mekanism's InfusionStackIngredientCreator: holds its single and tagged infusion ingredient classes.
package mekanism.common.recipe.ingredient.creator;

import java.util.Set;

import mekanism.api.chemical.infuse.InfuseType;
import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.InfusionStackIngredient;
import mekanism.common.recipe.ingredient.chemical.SingleChemicalStackIngredient;
import mekanism.common.recipe.ingredient.chemical.TaggedChemicalStackIngredient;
import net.minecraft.resources.ResourceLocation;

public final class InfusionStackIngredientCreator {
    private InfusionStackIngredientCreator() {
    }

    public static final class SingleInfusionStackIngredient extends SingleChemicalStackIngredient<InfuseType, InfusionStack>
            implements InfusionStackIngredient {
        public SingleInfusionStackIngredient(InfusionStack instance) {
            super(instance, InfusionStack.EMPTY);
        }
    }

    public static final class TaggedInfusionStackIngredient extends TaggedChemicalStackIngredient<InfuseType, InfusionStack>
            implements InfusionStackIngredient {
        public TaggedInfusionStackIngredient(ResourceLocation tag, Set<InfuseType> members, long amount) {
            super(tag, members, amount, InfusionStack.EMPTY);
        }
    }
}
