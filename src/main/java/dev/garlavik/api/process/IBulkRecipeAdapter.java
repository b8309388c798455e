package dev.garlavik.api.process;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Resolves recipes of the supported recipe types into process descriptions.
 */
public interface IBulkRecipeAdapter {
    ResourceLocation id();

    int priority();

    Collection<RecipeType<?>> supportedRecipeTypes();

    /**
     * An empty result means this adapter yields no process for the recipe.
     */
    Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context);
}
