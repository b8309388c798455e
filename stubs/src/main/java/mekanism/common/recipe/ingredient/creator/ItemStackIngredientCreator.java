// Stand-in for Mekanism's ItemStackIngredientCreator: holds its single-ingredient item input class.
package mekanism.common.recipe.ingredient.creator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class ItemStackIngredientCreator {
    private ItemStackIngredientCreator() {
    }

    /** One vanilla ingredient at one count: {"ingredient"}, with "amount" where it is above 1. */
    public static final class SingleItemStackIngredient extends ItemStackIngredient {
        private final Ingredient ingredient;
        private final int amount;

        public SingleItemStackIngredient(Ingredient ingredient, int amount) {
            this.ingredient = ingredient;
            this.amount = amount;
        }

        @Override
        public boolean test(ItemStack stack) {
            return testType(stack) && stack.m_41613_() >= amount;
        }

        @Override
        public boolean testType(ItemStack stack) {
            return stack != null && ingredient.test(stack);
        }

        @Override
        public ItemStack getMatchingInstance(ItemStack stack) {
            return test(stack) ? stack.m_255036_(amount) : ItemStack.f_41583_;
        }

        @Override
        public long getNeededAmount(ItemStack stack) {
            return testType(stack) ? amount : 0;
        }

        @Override
        public boolean hasNoMatchingInstances() {
            return ingredient.m_43947_();
        }

        @Override
        public JsonElement serialize() {
            JsonObject json = new JsonObject();
            if (amount > 1) {
                json.addProperty("amount", amount);
            }
            json.add("ingredient", ingredient.m_43942_());
            return json;
        }
    }
}
