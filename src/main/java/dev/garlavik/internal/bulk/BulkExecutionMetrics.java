/*
 * Counts costly operations per thread, but only while the thread has an open Recording scope.
 * begin installs a fresh counter set in a ThreadLocal, and the static hooks bump that set or do
 * nothing when no scope is open. Recording.snapshot copies the current counts, and close removes
 * the scope, after which begin may be called again on that thread. All counters saturate at
 * Long.MAX_VALUE instead of wrapping.
 */
package dev.garlavik.internal.bulk;

/**
 * Counters for expensive operations reached while a recording is active.
 * Recording is explicitly scoped and thread-local.
 */
public final class BulkExecutionMetrics {
    /**
     * Holds the open scope's counters for the current thread, or null when no recording is active.
     */
    private static final ThreadLocal<MutableSnapshot> ACTIVE = new ThreadLocal<>();

    private BulkExecutionMetrics() {
    }

    /**
     * Opens a counting scope on the calling thread.
     *
     * @throws IllegalStateException if this thread already has an active scope
     */
    public static Recording begin() {
        // Scopes cannot nest: a second begin on the same thread throws until the first Recording
        // is closed.
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Bulk execution metrics are already active on this thread");
        }
        var counters = new MutableSnapshot();
        ACTIVE.set(counters);
        return new Recording(counters);
    }

    /**
     * Each hook reads the thread's slot and is a no-op when no scope is open, so callers may
     * invoke it unconditionally.
     */
    public static void providerLookup() {
        var counters = ACTIVE.get();
        if (counters != null) {
            counters.providerLookups = saturatedIncrement(counters.providerLookups);
        }
    }

    public static void verifiedModelCacheLookup() {
        var counters = ACTIVE.get();
        if (counters != null) {
            counters.verifiedModelCacheLookups = saturatedIncrement(counters.verifiedModelCacheLookups);
        }
    }

    public static void recipeResolution() {
        var counters = ACTIVE.get();
        if (counters != null) {
            counters.recipeResolutions = saturatedIncrement(counters.recipeResolutions);
        }
    }

    public static void normalPushPattern() {
        var counters = ACTIVE.get();
        if (counters != null) {
            counters.normalPushPatternCalls = saturatedIncrement(counters.normalPushPatternCalls);
        }
    }

    public static void externalCapabilityCall() {
        var counters = ACTIVE.get();
        if (counters != null) {
            counters.externalCapabilityCalls = saturatedIncrement(counters.externalCapabilityCalls);
        }
    }

    /**
     * The argument is validated even without an active scope. Each call adds 1 to bulkDispatches
     * and the full operation count to bulkOperations.
     */
    public static void bulkDispatch(long operations) {
        if (operations < 0) {
            throw new IllegalArgumentException("Bulk operation count must be non-negative");
        }
        var counters = ACTIVE.get();
        if (counters != null) {
            counters.bulkDispatches = saturatedIncrement(counters.bulkDispatches);
            counters.bulkOperations = saturatedAdd(counters.bulkOperations, operations);
        }
    }

    private static long saturatedIncrement(long value) {
        // Stops at Long.MAX_VALUE instead of wrapping to a negative value.
        return value == Long.MAX_VALUE ? value : value + 1L;
    }

    private static long saturatedAdd(long left, long right) {
        // Written to test without overflowing, and it assumes right is non-negative, which
        // bulkDispatch enforces. Example: left = Long.MAX_VALUE - 5 and right = 10 give 5 < 10, so
        // the result is Long.MAX_VALUE.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    /** Immutable measured operation counts for one completed or running recording. */
    public record Snapshot(
            long providerLookups,
            long verifiedModelCacheLookups,
            long recipeResolutions,
            long normalPushPatternCalls,
            long externalCapabilityCalls,
            long bulkDispatches,
            long bulkOperations) {
    }

    /** Closeable thread-local scope. Closing is idempotent and releases the scope. */
    public static final class Recording implements AutoCloseable {
        private final MutableSnapshot counters;
        private boolean closed;

        private Recording(MutableSnapshot counters) {
            this.counters = counters;
        }

        /**
         * Returns a copy of the counts so far and can be called repeatedly while the scope is
         * open. It throws once the scope is closed.
         */
        public Snapshot snapshot() {
            if (closed) {
                throw new IllegalStateException("Bulk execution metrics recording is closed");
            }
            return counters.snapshot();
        }

        @Override
        public void close() {
            if (!closed) {
                // Throws if this thread's slot does not hold these counters, for example when
                // close runs on a different thread than begin. In that case the recording stays
                // open.
                if (ACTIVE.get() != counters) {
                    throw new IllegalStateException("Bulk execution metrics scope changed unexpectedly");
                }
                ACTIVE.remove();
                closed = true;
            }
        }
    }

    /**
     * Mutable counters that are reached only through the owning thread's ThreadLocal slot.
     */
    private static final class MutableSnapshot {
        private long providerLookups;
        private long verifiedModelCacheLookups;
        private long recipeResolutions;
        private long normalPushPatternCalls;
        private long externalCapabilityCalls;
        private long bulkDispatches;
        private long bulkOperations;

        private Snapshot snapshot() {
            return new Snapshot(
                    providerLookups,
                    verifiedModelCacheLookups,
                    recipeResolutions,
                    normalPushPatternCalls,
                    externalCapabilityCalls,
                    bulkDispatches,
                    bulkOperations);
        }
    }
}
