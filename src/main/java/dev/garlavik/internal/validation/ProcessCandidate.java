/*
 * Pairs a resolved process with an adapter id and priority; both objects must be non-null, while
 * the priority may be any int.
 */
package dev.garlavik.internal.validation;

import dev.garlavik.api.process.ResolvedProcess;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ProcessCandidate(ResourceLocation adapterId, int adapterPriority, ResolvedProcess process) {
    public ProcessCandidate {
        Objects.requireNonNull(adapterId, "adapterId");
        Objects.requireNonNull(process, "process");
    }
}
