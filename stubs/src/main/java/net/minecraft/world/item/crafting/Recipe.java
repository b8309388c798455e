// Stand-in for Minecraft's Recipe: only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    /** getId */
    ResourceLocation m_6423_();

    /** getType */
    RecipeType<?> m_6671_();

    /** getSerializer */
    RecipeSerializer<?> m_7707_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registryAccess);

    /** getIngredients */
    default NonNullList<Ingredient> m_7527_() {
        return new NonNullList<>();
    }

    /** isIncomplete: no ingredients, or one that no item can meet. */
    default boolean m_142505_() {
        NonNullList<Ingredient> ingredients = m_7527_();
        return ingredients.isEmpty() || ingredients.stream().anyMatch(Ingredient::matchesNothing);
    }
}
