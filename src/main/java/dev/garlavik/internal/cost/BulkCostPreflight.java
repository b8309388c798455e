/*
 * Holds the highest multiplier a cost policy approved and the factory that makes one commitment
 * per chosen multiplier. commitmentFor checks the multiplier against that limit before the factory
 * runs, and none() is an unlimited envelope whose commitments always succeed.
 */
package dev.garlavik.internal.cost;

import java.util.Objects;

/** Deterministic model-time cost envelope; an approval is reusable immutable data. */
public record BulkCostPreflight(long multiplierLimit, BulkCostCommitmentFactory commitmentFactory) {
  /**
   * Shared by all none() commitments: tryConsume always succeeds and restore has nothing to undo.
   */
  private static final BulkCostCommitment NONE_COMMITMENT = new BulkCostCommitment() {
    @Override
    public boolean tryConsume() {
      return true;
    }

    @Override
    public void restore() {}
  };
  private static final BulkCostPreflight NONE =
      new BulkCostPreflight(Long.MAX_VALUE, multiplier -> NONE_COMMITMENT);

  /**
   * A limit of 0 is accepted but makes commitmentFor reject every multiplier, since those must be
   * at least 1.
   */
  public BulkCostPreflight {
    if (multiplierLimit < 0)
      throw new IllegalArgumentException("multiplierLimit must be non-negative");
    Objects.requireNonNull(commitmentFactory, "commitmentFactory");
  }

  public static BulkCostPreflight none() {
    return NONE;
  }

  /** Creates a fresh commitment for a selected, bounded repetition count. */
  public BulkCostCommitment commitmentFor(long multiplier) {
    // Example: with limit 8, multiplier 8 reaches the factory, while 0 or 9 throws before it is
    // called.
    if (multiplier <= 0 || multiplier > multiplierLimit)
      throw new IllegalArgumentException("multiplier is outside the cost preflight limit");
    return Objects.requireNonNull(commitmentFactory.create(multiplier), "cost commitment");
  }
}
