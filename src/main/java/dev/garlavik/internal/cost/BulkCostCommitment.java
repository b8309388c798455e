package dev.garlavik.internal.cost;

/** Planning-time cost reservation. */
public interface BulkCostCommitment {
  /**
   * The shared no-limit commitment from BulkCostPreflight.none() always returns true.
   */
  boolean tryConsume();

  void restore();
}
