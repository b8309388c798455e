/*
 * Turns a verified process and a requested multiplier into a BulkCostPreflight by building a
 * validated context and passing it to the injected policy; none() uses a policy that approves
 * every context without limit.
 */
package dev.garlavik.internal.cost;

import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Objects;

/** Injected complete-plan preflight boundary. */
public final class BulkCostService {
  private static final BulkCostService NONE =
      new BulkCostService(context -> BulkCostPreflight.none());

  private final BulkCostPolicy policy;

  public BulkCostService(BulkCostPolicy policy) {
    this.policy = Objects.requireNonNull(policy, "policy");
  }

  public static BulkCostService none() {
    return NONE;
  }

  public BulkCostPreflight preflight(VerifiedProcessModel process, long requestedMultiplier) {
    // Building the context throws for a null process or a non-positive multiplier before the
    // policy runs, and a null policy result is rejected.
    BulkCostPlanningContext context = new BulkCostPlanningContext(process, requestedMultiplier);
    return Objects.requireNonNull(policy.preflight(context), "cost preflight");
  }
}
