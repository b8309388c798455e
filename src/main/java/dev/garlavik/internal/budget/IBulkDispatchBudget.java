package dev.garlavik.internal.budget;

import appeng.api.networking.IGridService;

import org.jetbrains.annotations.Nullable;

/** Grid service that limits bulk dispatch starts per server tick. */
public interface IBulkDispatchBudget extends IGridService {
    /**
     * The limit is per grid and covers committed and still-reserved starts together. It expires at
     * each server start tick.
     */
    int MAX_BULK_DISPATCHES_PER_TICK = 4096;

    /**
     * A true result reserves nothing; only tryReserve claims a start.
     */
    boolean hasCapacity();

    /**
     * Returns a pending reservation when a due task may attempt dispatch. The caller must
     * commit it only after {@code canDoWork} succeeds, or release it before the task is skipped,
     * cancelled, or exposed to another dispatch requestor.
     */
    @Nullable
    BulkDispatchReservation tryReserve();
}
