/*
 * Holds an adapter id and a recipe id, both required to be non-null; unlike ProcessBinding, it has
 * no slot or fingerprint.
 */
package dev.garlavik.internal.binding;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** User choice for rebinding a slot. */
public record ProcessBindingTarget(ResourceLocation adapterId, ResourceLocation recipeId) {
    public static final int MAX_MENU_CHOICES = 32;

    public ProcessBindingTarget {
        Objects.requireNonNull(adapterId, "adapterId");
        Objects.requireNonNull(recipeId, "recipeId");
    }
}
