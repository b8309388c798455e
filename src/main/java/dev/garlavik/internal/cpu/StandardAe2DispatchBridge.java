/*
 * Adapts a CPU bridge and AE2's CraftingService into a dispatch bridge. Every CPU-side call goes
 * unchanged to the wrapped cpu. Provider lookup asks the crafting service for a pattern's
 * providers, keeps only those that also implement the bulk interface, and wraps each one in
 * AvailableProvider. Capacity and reservations are handed to CurrentGridDispatchBudget along with
 * the grid supplier. The supplier is passed as is, not resolved at construction. The server limit
 * is unbounded here.
 */
package dev.garlavik.internal.cpu;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;
import appeng.me.service.CraftingService;

import dev.garlavik.internal.budget.BulkDispatchReservation;
import dev.garlavik.internal.provider.IBulkCraftingProvider;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public final class StandardAe2DispatchBridge implements IBulkDispatchBridge {

    private final IBulkCpuBridge cpu;
    private final CraftingService craftingService;
    /**
     * Passed unevaluated to CurrentGridDispatchBudget on every capacity or reservation call.
     */
    private final Supplier<IGrid> currentGrid;

    public StandardAe2DispatchBridge(
        IBulkCpuBridge cpu,
        CraftingService craftingService,
        Supplier<IGrid> currentGrid
    ) {
        this.cpu = Objects.requireNonNull(cpu, "cpu");
        this.craftingService = Objects.requireNonNull(craftingService, "craftingService");
        this.currentGrid = Objects.requireNonNull(currentGrid, "currentGrid");
    }

    /**
     * Commit bracketing goes straight to the wrapped CPU, because this bridge holds no commit
     * state of its own.
     */
    @Override
    public void bulk$beginCommit() {
        cpu.bulk$beginCommit();
    }

    @Override
    public void bulk$endCommit(boolean outcomeKnown) {
        cpu.bulk$endCommit(outcomeKnown);
    }

    /**
     * Copies the service's providers into a fresh list, so callers can stream it or walk it more
     * than once.
     */
    private List<ICraftingProvider> providers(IPatternDetails pattern) {
        var result = new ArrayList<ICraftingProvider>();
        craftingService.getProviders(pattern).forEach(result::add);
        return result;
    }

    @Override
    public Iterable<? extends IBulkCraftingProvider> bulk$getProviders(
        IPatternDetails pattern
    ) {
        // Providers without the bulk interface are dropped. For example, three providers of which
        // one is bulk-capable give a one-element list.
        var result = new ArrayList<IBulkCraftingProvider>();
        for (var provider : providers(pattern)) {
            if (provider instanceof IBulkCraftingProvider bulk) {
                result.add(new AvailableProvider(provider, bulk));
            }
        }
        return result;
    }

    @Override
    public boolean bulk$hasDispatchCapacity() {
        return CurrentGridDispatchBudget.hasCapacity(currentGrid);
    }

    @Override
    public BulkDispatchReservation bulk$tryReserveDispatch() {
        return CurrentGridDispatchBudget.tryReserve(currentGrid);
    }

    /**
     * Wrapper that checks again, at query time, that the provider is still registered for the
     * pattern and is not busy before it exposes the model.
     */
    private final class AvailableProvider implements IBulkCraftingProvider {
        private final ICraftingProvider provider;
        private final IBulkCraftingProvider bulk;

        private AvailableProvider(
            ICraftingProvider provider,
            IBulkCraftingProvider bulk
        ) {
            this.provider = provider;
            this.bulk = bulk;
        }

        @Override
        public Optional<VerifiedProcessModel> getVerifiedProcessModel(
            IPatternDetails pattern
        ) {
            // The comparison is by identity, so the very same provider object must still be
            // listed; an equal but distinct object does not count.
            boolean registered = providers(pattern).stream()
                .anyMatch(candidate -> candidate == provider);
            // A provider that has left the service or is busy yields empty, so the caller sees no
            // model for this pattern.
            return registered && !provider.isBusy()
                ? bulk.getVerifiedProcessModel(pattern)
                : Optional.empty();
        }

        @Override
        public long getMaxBulkOperations() {
            return bulk.getMaxBulkOperations();
        }
    }

    @Override
    public long bulk$getServerConfigLimit() {
        // Returns Long.MAX_VALUE, so this bridge sets no server-configured bound.
        return Long.MAX_VALUE;
    }

    @Override
    public IBulkJobBridge bulk$getJob() {
        return cpu.bulk$getJob();
    }

    @Override
    public ICraftingInventory bulk$getInventory() {
        return cpu.bulk$getInventory();
    }

    @Override
    public void bulk$markDirty() {
        cpu.bulk$markDirty();
    }

    @Override
    public long bulk$simulateFinalDelivery(AEKey what, long amount) {
        return cpu.bulk$simulateFinalDelivery(what, amount);
    }

    @Override
    public long bulk$deliverFinalFromEscrow(AEKey what, long amount) {
        return cpu.bulk$deliverFinalFromEscrow(what, amount);
    }

    @Override
    public void bulk$acceptIntermediateFromEscrow(AEKey what, long amount) {
        cpu.bulk$acceptIntermediateFromEscrow(what, amount);
    }

    @Override
    public boolean bulk$tryFinishJob() {
        return cpu.bulk$tryFinishJob();
    }

    @Override
    public void bulk$cleanCompletedTasks() {
        // When the CPU has no current job, this call does nothing.
        IBulkJobBridge job = bulk$getJob();
        if (job != null) {
            job.bulk$cleanCompletedTasks();
        }
    }
}
