/*
 * Bundles the level and pattern an adapter resolves against, and exposes two values read from that
 * level.
 */
package dev.garlavik.api.process;

import appeng.api.crafting.IPatternDetails;

import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public record PatternContext(Level level, IPatternDetails pattern) {
    /**
     * Rejecting nulls here lets the accessors below call into level unguarded.
     */
    public PatternContext {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pattern, "pattern");
    }

    public RegistryAccess registryAccess() {
        return level.m_9598_();
    }

    public RecipeManager recipeManager() {
        return level.m_7465_();
    }
}
