package dev.garlavik.internal.provider;

/** Lifecycle contract for providers refreshed on recipe reload. */
public interface ReloadAwareProvider {
    /** Invalidates cached state; called on every provider before any rebuild. */
    void invalidateForRecipeReload();

    /** Rebuilds cached state after all providers have been invalidated. */
    void rebuildAfterRecipeReload();
}
