package dev.garlavik.internal.cost;

/** Trusted factory for multiplier-specific preflight commitments. */
@FunctionalInterface
public interface BulkCostCommitmentFactory {
  /**
   * BulkCostPreflight.commitmentFor calls this only with 1..limit and rejects a null result.
   */
  BulkCostCommitment create(long multiplier);
}
