/*
 * Wraps a non-null resource location as a process shape id whose string form is that location's
 * own.
 */
package dev.garlavik.api.process;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ProcessShapeId(ResourceLocation id) {
    public ProcessShapeId {
        Objects.requireNonNull(id, "id");
    }

    /**
     * Builds the location from its parts, so of("mod", "press") prints as mod:press.
     */
    public static ProcessShapeId of(String namespace, String path) {
        return new ProcessShapeId(ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}
