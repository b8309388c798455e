/*
 * Carries the six loop and stage counts of one dispatch pass, each checked non-negative on
 * construction. BulkWorkCounter builds it, and measuredIterations sums all six counts into one
 * total.
 */
package dev.garlavik.internal.bulk;

/** Measured work performed by one dispatch pass. */
public record BulkDispatchMetrics(
        long taskIterations,
        long providerIterations,
        long snapshotKeyIterations,
        long plannerKeyIterations,
        long commitKeyIterations,
        long commitStageIterations) {

    public BulkDispatchMetrics {
        requireNonNegative(taskIterations, "taskIterations");
        requireNonNegative(providerIterations, "providerIterations");
        requireNonNegative(snapshotKeyIterations, "snapshotKeyIterations");
        requireNonNegative(plannerKeyIterations, "plannerKeyIterations");
        requireNonNegative(commitKeyIterations, "commitKeyIterations");
        requireNonNegative(commitStageIterations, "commitStageIterations");
    }

    /**
     * Adds the counts pairwise through BulkLongMath.checkedAdd. Example: 2 tasks, 3 providers, 10
     * snapshot keys and 4 commit stages give 19.
     */
    public long measuredIterations() {
        long result = BulkLongMath.checkedAdd(taskIterations, providerIterations);
        result = BulkLongMath.checkedAdd(result, snapshotKeyIterations);
        result = BulkLongMath.checkedAdd(result, plannerKeyIterations);
        result = BulkLongMath.checkedAdd(result, commitKeyIterations);
        return BulkLongMath.checkedAdd(result, commitStageIterations);
    }

    private static void requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
    }
}
