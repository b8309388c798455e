/*
 * Extends the CPU bridge with dispatch needs: the bulk providers for a pattern, dispatch capacity
 * and reservation, a server limit and cleanup of completed tasks.
 */
package dev.garlavik.internal.cpu;

import appeng.api.crafting.IPatternDetails;

import dev.garlavik.internal.budget.BulkDispatchReservation;
import dev.garlavik.internal.provider.IBulkCraftingProvider;

public interface IBulkDispatchBridge extends IBulkCpuBridge {

    Iterable<? extends IBulkCraftingProvider> bulk$getProviders(IPatternDetails pattern);

    default boolean bulk$hasDispatchCapacity() {
        return true;
    }

    /**
     * Without an override there is no budget at all: capacity is always true and the reservation
     * is unlimited.
     */
    default BulkDispatchReservation bulk$tryReserveDispatch() {
        return BulkDispatchReservation.unlimited();
    }

    long bulk$getServerConfigLimit();

    void bulk$cleanCompletedTasks();
}
