/*
 * Pairs an adapter with its id and priority, which discovery copies into each candidate it builds.
 */
package dev.garlavik.internal.registry;

import dev.garlavik.api.process.IBulkRecipeAdapter;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

record RegisteredProcessAdapter(
        IBulkRecipeAdapter adapter, ResourceLocation id, int priority) {
    RegisteredProcessAdapter {
        Objects.requireNonNull(adapter, "adapter");
        Objects.requireNonNull(id, "id");
    }
}
