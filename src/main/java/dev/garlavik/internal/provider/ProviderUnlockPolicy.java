/*
 * Decides whether a provider may use one verified process model, given its creative flag, the rule
 * snapshot and its installed grants. With the other arguments fixed, it can serve as the unlock
 * predicate that the pattern cache applies to each group.
 */
package dev.garlavik.internal.provider;

import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.config.ConfiguredUnlockPolicy;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Allows everything for creative providers, otherwise defers to the configured unlock policy. */
public final class ProviderUnlockPolicy {
    private ProviderUnlockPolicy() {
    }

    public static boolean allows(final boolean creative,
            final ConfiguredRuleSnapshot rules,
            final VerifiedProcessModel model,
            final Set<ResourceLocation> installedGrants) {
        Objects.requireNonNull(rules);
        Objects.requireNonNull(model);
        Objects.requireNonNull(installedGrants);
        // Null arguments are rejected before the creative check, but a creative provider
        // short-circuits, so the configured policy is never consulted for it.
        return creative || ConfiguredUnlockPolicy.allows(rules, model, installedGrants);
    }
}
