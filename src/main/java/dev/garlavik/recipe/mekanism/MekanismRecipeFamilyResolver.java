package dev.garlavik.recipe.mekanism;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.Optional;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** One exact resolver owns one bundled Mekanism recipe type. */
interface MekanismRecipeFamilyResolver {
    /**
     * Must be unique among the resolvers given to one MekanismRecipeAdapter, or its constructor
     * throws.
     */
    RecipeType<?> supportedRecipeType();

    /**
     * Empty means the recipe and pattern pair is refused.
     */
    Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context);
}
