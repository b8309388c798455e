// Stand-in for Mekanism's ItemStackIngredient: an item input of a Mekanism recipe.
package mekanism.api.recipes.ingredients;

import net.minecraft.world.item.ItemStack;

public abstract class ItemStackIngredient implements InputIngredient<ItemStack> {
}
