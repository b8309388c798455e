package dev.garlavik.internal.cost;

/** Trusted complete-plan cost policy. */
@FunctionalInterface
public interface BulkCostPolicy {
  /**
   * Must not return null; BulkCostService rejects a null preflight.
   */
  BulkCostPreflight preflight(BulkCostPlanningContext context);
}
