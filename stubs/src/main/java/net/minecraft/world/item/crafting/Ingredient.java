// Stand-in for Minecraft's Ingredient: items or one item tag, really tested and written as JSON.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;
    @Nullable
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    /** Host: an ingredient met by any of these items. */
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::m_5456_).toList(), null);
    }

    /** Host: an ingredient met by any member of the tag. */
    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        return tag != null ? stack.m_204117_(tag) : items.contains(stack.m_41720_());
    }

    /** toJson: one value as an object, several as an array. */
    public JsonElement m_43942_() {
        if (tag != null) {
            JsonObject json = new JsonObject();
            json.addProperty("tag", tag.location().toString());
            return json;
        }
        JsonArray array = new JsonArray();
        for (Item item : items) {
            JsonObject json = new JsonObject();
            json.addProperty("item", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(item)));
            array.add(json);
        }
        return array.size() == 1 ? array.get(0) : array;
    }

    /** Forge: true for the plain vanilla ingredient. */
    public boolean isVanilla() {
        return true;
    }

    boolean matchesNothing() {
        return tag != null ? BuiltInRegistries.f_257033_.m_203431_(tag).map(List::isEmpty).orElse(true) : items.isEmpty();
    }

    /** isEmpty: no item meets it. */
    public boolean m_43947_() {
        return matchesNothing();
    }
}
