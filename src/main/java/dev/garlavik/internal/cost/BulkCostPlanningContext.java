/*
 * Input handed to a BulkCostPolicy; the compact constructor rejects a null process and any
 * multiplier below 1, so a policy only ever sees a positive repetition count.
 */
package dev.garlavik.internal.cost;

import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Objects;

/** Complete-plan facts exposed to trusted cost policy. */
public record BulkCostPlanningContext(VerifiedProcessModel process, long requestedMultiplier) {
  public BulkCostPlanningContext {
    Objects.requireNonNull(process, "process");
    if (requestedMultiplier <= 0)
      throw new IllegalArgumentException("requestedMultiplier must be positive");
  }
}
