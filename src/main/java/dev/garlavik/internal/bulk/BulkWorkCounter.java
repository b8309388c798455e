/*
 * Counts the loop and stage iterations that BulkDispatchEngine performs during one dispatch call,
 * one counter per kind of step. snapshot turns the counts into an immutable BulkDispatchMetrics.
 * Unlike BulkExecutionMetrics, this class is neither thread-local nor saturating, and an
 * overflowing increment throws.
 */
package dev.garlavik.internal.bulk;

/** Measures direct loop and staging iterations owned by the bulk dispatch path. */
final class BulkWorkCounter {
    private long taskIterations;
    private long providerIterations;
    private long snapshotKeyIterations;
    private long plannerKeyIterations;
    private long commitKeyIterations;
    private long commitStageIterations;

    void task() {
        taskIterations = increment(taskIterations);
    }

    void provider() {
        providerIterations = increment(providerIterations);
    }

    void snapshotKey() {
        snapshotKeyIterations = increment(snapshotKeyIterations);
    }

    void plannerKey() {
        plannerKeyIterations = increment(plannerKeyIterations);
    }

    void commitKey() {
        commitKeyIterations = increment(commitKeyIterations);
    }

    void commitStage() {
        commitStageIterations = increment(commitStageIterations);
    }

    /**
     * Copies the current counts, so results built earlier keep their values while counting
     * continues.
     */
    BulkDispatchMetrics snapshot() {
        return new BulkDispatchMetrics(
                taskIterations,
                providerIterations,
                snapshotKeyIterations,
                plannerKeyIterations,
                commitKeyIterations,
                commitStageIterations);
    }

    private static long increment(long value) {
        // Math.addExact throws ArithmeticException at Long.MAX_VALUE, so a count can never wrap to
        // a negative value that BulkDispatchMetrics would reject.
        return Math.addExact(value, 1L);
    }
}
