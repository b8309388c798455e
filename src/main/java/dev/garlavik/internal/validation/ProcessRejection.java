/*
 * Rejection evidence naming an adapter, a recipe and a short reason. The reason must be non-blank
 * and at most 96 characters, otherwise construction throws IllegalArgumentException.
 */
package dev.garlavik.internal.validation;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ProcessRejection(ResourceLocation adapterId, ResourceLocation recipeId, String reason) {
    public ProcessRejection {
        Objects.requireNonNull(adapterId, "adapterId");
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(reason, "reason");

        if (reason.isBlank() || reason.length() > 96) {
            throw new IllegalArgumentException("Invalid rejection reason");
        }
    }
}
