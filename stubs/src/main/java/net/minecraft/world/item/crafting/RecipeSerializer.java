// Stand-in for Minecraft's RecipeSerializer: a registered identity, only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public interface RecipeSerializer<T extends Recipe<?>> {
    /** SMELTING_RECIPE */
    RecipeSerializer<SmeltingRecipe> f_44091_ = register(ResourceLocation.withDefaultNamespace("smelting"));

    private static <T extends Recipe<?>> RecipeSerializer<T> register(ResourceLocation id) {
        RecipeSerializer<T> serializer = new RecipeSerializer<>() {
        };
        ForgeRegistries.RECIPE_SERIALIZERS.register(id, serializer);
        return serializer;
    }
}
