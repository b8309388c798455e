/*
 * Holds one slot's validation outcome, with its optional recipe id, verified model and rejection
 * evidence. The canonical constructor enforces the consistency rules between these fields, and the
 * shorter constructors fill in nulls. Equality and hashing use only slot, diagnostic and recipe
 * id, so two statuses that differ only in model or rejection compare equal.
 */
package dev.garlavik.internal.provider;

import dev.garlavik.internal.validation.ProcessRejection;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** One inventory slot together with its current provider validation status. */
public record ProviderPatternStatus(int slot, ValidationDiagnostic diagnostic,
        @Nullable ResourceLocation recipeId, @Nullable VerifiedProcessModel model,
        @Nullable ProcessRejection rejection) {
    public ProviderPatternStatus(final int slot, final ValidationDiagnostic diagnostic,
            @Nullable final ResourceLocation recipeId) {
        this(slot, diagnostic, recipeId, null, null);
    }

    public ProviderPatternStatus(final int slot, final ValidationDiagnostic diagnostic,
            @Nullable final ResourceLocation recipeId,
            @Nullable final VerifiedProcessModel model) {
        this(slot, diagnostic, recipeId, model, null);
    }

    public ProviderPatternStatus {
        if (slot < 0) {
            throw new IllegalArgumentException("slot must be non-negative");
        }
        Objects.requireNonNull(diagnostic, "diagnostic");
        // A recipe id must be present exactly when the diagnostic is VALID, AVAILABLE or LOCKED. A
        // verified diagnostic without an id throws, and so does any other diagnostic with one.
        final boolean recipeExpected = diagnostic == ValidationDiagnostic.VALID
                || diagnostic == ValidationDiagnostic.AVAILABLE
                || diagnostic == ValidationDiagnostic.LOCKED;
        if (recipeExpected != (recipeId != null)) {
            throw new IllegalArgumentException("only verified status may contain a recipe ID");
        }
        // A non-null model needs a recipe id equal to the model's own. With a null recipe id the
        // equals check fails, so a model cannot be attached to a status that lacks an id.
        if (model != null && !model.recipeId().equals(recipeId)) {
            throw new IllegalArgumentException("verified model and recipe ID differ");
        }
        // Model and rejection are mutually exclusive, though both may be null.
        if (model != null && rejection != null) {
            throw new IllegalArgumentException("verified status cannot contain rejection evidence");
        }
    }

    /**
     * The model and rejection fields are left out, so two statuses that differ only in that
     * evidence compare equal. The cache's change comparison depends on this.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof ProviderPatternStatus status
                && slot == status.slot
                && diagnostic == status.diagnostic
                && Objects.equals(recipeId, status.recipeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slot, diagnostic, recipeId);
    }
}
