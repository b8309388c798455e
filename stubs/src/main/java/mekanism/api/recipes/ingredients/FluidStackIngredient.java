// Stand-in for Mekanism's FluidStackIngredient: a fluid input of a Mekanism recipe.
package mekanism.api.recipes.ingredients;

import net.minecraftforge.fluids.FluidStack;

public abstract class FluidStackIngredient implements InputIngredient<FluidStack> {
}
