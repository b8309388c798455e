package dev.garlavik.internal.budget;

/** A pending claim on one due-task start; commit it only when the dispatch succeeds. */
public interface BulkDispatchReservation {
    /**
     * The budget service's reservation inherits this and never reports false. Staleness shows up
     * only when it is resolved.
     */
    default boolean isCurrent() {
        return true;
    }

    void commit();

    void release();

    /** A reservation that has no shared counter and never goes stale. */
    static BulkDispatchReservation unlimited() {
        // This is one shared instance. Commit and release do nothing, so it may be resolved any
        // number of times.
        return UnlimitedReservation.INSTANCE;
    }

    enum UnlimitedReservation implements BulkDispatchReservation {
        INSTANCE;

        @Override
        public void commit() {}

        @Override
        public void release() {}
    }
}
