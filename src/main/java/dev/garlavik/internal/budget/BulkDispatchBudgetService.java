/*
 * Counts bulk dispatch starts for one grid against the per-tick cap. tryReserve takes a slot as
 * reserved. Each Reservation then either commits it, moving it to committed, or releases it.
 * onServerStartTick clears both counts.
 */
package dev.garlavik.internal.budget;

import appeng.api.networking.IGridServiceProvider;

import org.jetbrains.annotations.Nullable;

/** Start-of-tick expiring bulk dispatch capacity for one mutable grid graph. */
public final class BulkDispatchBudgetService implements IBulkDispatchBudget, IGridServiceProvider {
    private int committed;
    private int reserved;

    @Override
    public boolean hasCapacity() {
        // Pending reservations count against the cap as well as commits: 4000 committed plus 96
        // reserved already reaches 4096 and leaves no capacity.
        return committed + reserved < MAX_BULK_DISPATCHES_PER_TICK;
    }

    @Override
    @Nullable
    public BulkDispatchReservation tryReserve() {
        if (!hasCapacity()) {
            return null;
        }
        reserved++;
        return new Reservation();
    }

    /** Expires commits and reservations from the previous server tick. */
    public void onServerStartTick() {
        committed = 0;
        reserved = 0;
    }

    int committedForTest() {
        return committed;
    }

    int reservedForTest() {
        return reserved;
    }

    private final class Reservation implements BulkDispatchReservation {
        private boolean resolved;

        @Override
        public void commit() {
            resolve();
            committed++;
        }

        @Override
        public void release() {
            resolve();
        }

        /**
         * Shared by commit and release, so each reservation gives back its reserved slot once. The
         * second check refuses to drop below zero, as when onServerStartTick has cleared the count
         * since the reservation was taken.
         */
        private void resolve() {
            if (resolved) {
                throw new IllegalStateException("Bulk dispatch reservation was already resolved");
            }
            if (reserved <= 0) {
                throw new IllegalStateException("Bulk dispatch reservation is no longer current");
            }
            resolved = true;
            reserved--;
        }
    }
}
