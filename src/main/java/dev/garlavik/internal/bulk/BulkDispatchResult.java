/*
 * Holds the outcome of one dispatch attempt, and its constructor rejects any combination that
 * disagrees with the status. A committed result must report a positive multiplier and exactly one
 * scheduler operation, while any other status must report zero work and no completed job.
 */
package dev.garlavik.internal.bulk;

import java.util.Objects;

/** Observable outcome and work measurements for one dispatch attempt. */
public record BulkDispatchResult(
        Status status,
        long committedMultiplier,
        long finalOutputAccepted,
        int schedulerOperations,
        boolean jobCompleted,
        BulkDispatchMetrics metrics) {

    public BulkDispatchResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(metrics, "metrics");
        if (committedMultiplier < 0 || finalOutputAccepted < 0) {
            throw new IllegalArgumentException("committed quantities must be non-negative");
        }
        // A dispatch attempt can only report 0 or 1 scheduler operations.
        if (schedulerOperations < 0 || schedulerOperations > 1) {
            throw new IllegalArgumentException("a dispatch may consume at most one scheduler operation");
        }
        if (status == Status.COMMITTED) {
            // Negative values were rejected above, so this requires a multiplier of at least 1.
            // The final accepted amount may still be 0, and jobCompleted may be either value.
            if (committedMultiplier == 0 || schedulerOperations != 1) {
                throw new IllegalArgumentException("a committed dispatch needs positive work and one operation");
            }
        } else if (committedMultiplier != 0
                || finalOutputAccepted != 0
                || schedulerOperations != 0
                || jobCompleted) {
            throw new IllegalArgumentException("an uncommitted result must not report committed work");
        }
    }

    public boolean committed() {
        return status == Status.COMMITTED;
    }

    /**
     * COMMITTED is the only status for which committed() returns true.
     */
    public enum Status {
        COMMITTED,
        NO_JOB,
        JOB_CANCELED,
        NO_VERIFIED_PROCESS,
        NO_CAPACITY,
        PREFLIGHT_CHANGED,
        COMMIT_REJECTED
    }
}
