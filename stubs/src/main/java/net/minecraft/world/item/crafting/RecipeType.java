// Stand-in for Minecraft's RecipeType: a registered identity, only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public interface RecipeType<T extends Recipe<?>> {
    /** SMELTING */
    RecipeType<SmeltingRecipe> f_44108_ = register(ResourceLocation.withDefaultNamespace("smelting"));

    /** A new recipe type, not yet registered. */
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }

    private static <T extends Recipe<?>> RecipeType<T> register(ResourceLocation id) {
        RecipeType<T> type = simple(id);
        ForgeRegistries.RECIPE_TYPES.register(id, type);
        return type;
    }
}
