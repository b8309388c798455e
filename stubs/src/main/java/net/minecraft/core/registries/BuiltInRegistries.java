// Stand-in for Minecraft's BuiltInRegistries: views of the same maps as ForgeRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    /** RECIPE_TYPE */
    public static final Registry<RecipeType<?>> f_256990_ = (Registry<RecipeType<?>>) ForgeRegistries.RECIPE_TYPES;
    /** ITEM */
    public static final Registry<Item> f_257033_ = (Registry<Item>) ForgeRegistries.ITEMS;

    private BuiltInRegistries() {
    }
}
