/*
 * Crafted outputs for an AdvancedAE crafting CPU are held in a per-job escrow, and pattern
 * dispatch goes through the bulk engine. Stock entry points are refused, cancelled or deferred at
 * their head while the delivery guard blocks reentry or a job finish is running. On tick, when the
 * job is active and the escrow is non-empty, delivery runs inside a commit bracket: intermediates
 * go to the inventory first, then final outputs go to the requester, and then completion is tried.
 * Simulated preflights check for overflow before any escrow amount moves. Guard and escrow state
 * are saved with the CPU's NBT and added to the monitor and stored counts.
 */
package dev.garlavik.mixin.advancedae;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.service.CraftingService;

import dev.garlavik.internal.bulk.BulkDispatchEngine;
import dev.garlavik.internal.bulk.BulkLongMath;
import dev.garlavik.internal.cpu.BulkDeliveryGuard;
import dev.garlavik.internal.cpu.BulkEscrowOperations;
import dev.garlavik.internal.cpu.IBulkCpuBridge;
import dev.garlavik.internal.cpu.IBulkCpuLifecycle;
import dev.garlavik.internal.cpu.IBulkJobBridge;
import dev.garlavik.internal.cpu.StandardAe2DispatchBridge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import net.pedroksl.advanced_ae.common.logic.AdvCraftingCPULogic;
import net.pedroksl.advanced_ae.common.logic.ExecutingCraftingJob;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AdvCraftingCPULogic.class, remap = false)
public abstract class AdvCraftingCPULogicMixin implements IBulkCpuBridge, IBulkCpuLifecycle {
    @Shadow
    @Final
    private AdvCraftingCPU cpu;

    @Shadow
    @Nullable
    private ExecutingCraftingJob job;

    @Shadow
    @Final
    private ListCraftingInventory inventory;

    /**
     * Holds the commit, quarantine, deferred-cancel and teardown state that the hooks below
     * consult before letting stock code or bulk delivery proceed.
     */
    @Unique
    private final BulkDeliveryGuard bulk$delivery = new BulkDeliveryGuard();

    /**
     * Set only on finishJob paths that let the stock body run, and cleared at its TAIL. While set,
     * submission, dispatch, insert, cancel and final delivery are refused.
     */
    @Unique
    private boolean bulk$finishingJob;

    /**
     * One-shot bypass so that the nested storeItems call made from inside the guard reaches the
     * stock body instead of being intercepted again.
     */
    @Unique
    private boolean bulk$invokeStockInventoryReturn;

    @Shadow
    public abstract void storeItems();

    @Inject(method = "storeItems()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$guardInventoryReturn(CallbackInfo callback) {
        // The bypass call returns without cancelling, so the stock storeItems body runs. The flag
        // is cleared here and again in the finally block.
        if (this.bulk$invokeStockInventoryReturn) {
            this.bulk$invokeStockInventoryReturn = false;
            return;
        }
        if (this.bulk$delivery.blocksReentry()) {
            callback.cancel();
            return;
        }
        // The stock return runs only as the guard's callback, with cancel as the failure action. A
        // non-empty inventory is marked dirty first so the move is saved.
        this.bulk$delivery.returnInventory(() -> {
            if (!this.inventory.list.isEmpty()) {
                this.bulk$markDirty();
            }
            this.bulk$invokeStockInventoryReturn = true;
            try {
                this.storeItems();
            } finally {
                this.bulk$invokeStockInventoryReturn = false;
            }
        }, this::cancel, this.bulk$finishingJob);
        // The outer call is always cancelled, because the stock body already ran (or was withheld)
        // inside the guard.
        callback.cancel();
    }

    @Shadow
    public abstract void cancel();

    @Inject(method = "trySubmitJob", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$rejectSubmissionDuringUnsettledOwnership(
            CallbackInfoReturnable<ICraftingSubmitResult> callback
    ) {
        // Reports CPU_BUSY instead of taking a new job while delivery is unsettled or a finish is
        // in progress.
        if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
            callback.setReturnValue(CraftingSubmitResult.CPU_BUSY);
        }
    }

    @Override
    public void bulk$beginCommit() {
        this.bulk$delivery.beginCommit();
        // Marks the CPU dirty so the open commit, which writeToNBT saves through the guard, is
        // persisted.
        this.bulk$markDirty();
    }

    @Override
    public boolean bulk$isQuarantined() {
        return this.bulk$delivery.isQuarantined();
    }

    @Override
    public void bulk$endCommit(boolean outcomeKnown) {
        // The tick passes outcomeKnown false when the bracketed delivery threw; cancel is handed
        // over as the guard's fallback.
        this.bulk$delivery.endCommit(outcomeKnown, this::cancel);
    }

    @Override
    public boolean bulk$beginTeardown(Object operation, Runnable continuation) {
        return this.bulk$delivery.beginTeardown(operation, continuation, this.bulk$finishingJob);
    }

    @Override
    public void bulk$endTeardown() {
        this.bulk$delivery.endTeardown();
    }

    /**
     * Exposes finishJob so bulk code can complete a job through the hooked path below.
     */
    @Invoker(value = "finishJob", remap = false)
    protected abstract void bulk$invokeFinishJob(boolean success);

    @Invoker(value = "postChange", remap = false)
    protected abstract void bulk$invokePostChange(AEKey key);

    @Inject(
            method = "executeCrafting(ILappeng/me/service/CraftingService;Lappeng/api/networking/energy/IEnergyService;"
                    + "Lnet/minecraft/world/level/Level;)I",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void bulk$executeCrafting(
            int maxPatterns,
            CraftingService craftingService,
            IEnergyService energyService,
            Level level,
            CallbackInfoReturnable<Integer> callback
    ) {
        // Returns zero patterns run, so the stock scheduler does nothing while blocked.
        if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
            callback.setReturnValue(0);
            return;
        }
        // With no job or no pattern budget, the stock body runs unchanged.
        if (maxPatterns <= 0 || this.job == null) {
            return;
        }
        // The bridge wraps this CPU, the crafting service and a grid supplier. Only scheduler
        // operations are counted toward the return value.
        int consumed = BulkDispatchEngine.dispatch(new StandardAe2DispatchBridge(
                this,
                craftingService,
                this.cpu::getGrid
        )).schedulerOperations();
        // A count of zero falls through to stock execution. For example, 3 operations skip the
        // stock body and return 3.
        if (consumed > 0) {
            callback.setReturnValue(consumed);
        }
    }

    @Override
    @Nullable
    public IBulkJobBridge bulk$getJob() {
        // The job must implement the bridge interface, otherwise the cast throws.
        return this.job == null ? null : (IBulkJobBridge) this.job;
    }

    @Override
    public ICraftingInventory bulk$getInventory() {
        return this.inventory;
    }

    @Override
    public void bulk$markDirty() {
        this.cpu.markDirty();
    }

    /**
     * Standalone jobs put the whole amount into the inventory. Otherwise the requester is offered
     * up to the remaining final amount and the rest is overflow-checked against the inventory.
     */
    @Override
    public long bulk$simulateFinalDelivery(AEKey key, long amount) {
        IBulkJobBridge currentJob = this.bulk$requireFinalKeyAndAmount(key, amount);
        if (currentJob.bulk$isStandalone()) {
            this.bulk$preflightInventoryInsert(key, amount);
            return amount;
        }
        // Example: amount 10 and remaining 4 give a requester offer of 4 and a preflight of 6.
        long requesterOffer = Math.min(amount, currentJob.bulk$getRemainingFinalAmount());
        this.bulk$preflightInventoryInsert(key, BulkLongMath.checkedSubtract(amount, requesterOffer));
        return currentJob.bulk$simulateRequesterDelivery(key, requesterOffer);
    }

    @Override
    public long bulk$deliverFinalFromEscrow(AEKey key, long amount) {
        // Nothing is delivered while a finish is running, so the escrow stays as finishJob left
        // it.
        if (this.bulk$finishingJob) {
            return 0L;
        }
        // Settlement runs through the guard, and cancel is its failure action.
        return this.bulk$delivery.settle(() -> this.bulk$settleFinalDelivery(key, amount), this::cancel);
    }

    @Unique
    private long bulk$settleFinalDelivery(AEKey key, long amount) {
        IBulkJobBridge currentJob = this.bulk$requireFinalEscrowOffer(key, amount);
        // A zero offer only flushes leftover escrow for the key once the request is already met,
        // then refreshes the display.
        if (amount == 0L) {
            if (currentJob.bulk$getRemainingFinalAmount() == 0L && this.bulk$transferFinalSurplus(currentJob, key)) {
                this.bulk$updateDisplayedOutput(currentJob);
                this.cpu.markDirty();
            }
            return 0L;
        }

        long accepted;
        // Standalone jobs move the whole offer into the inventory and count only the part within
        // the remaining request as progress.
        if (currentJob.bulk$isStandalone()) {
            long requestProgress = Math.min(amount, currentJob.bulk$getRemainingFinalAmount());
            // When this offer completes the request, the surplus transfer below also moves the
            // key's remaining escrow, so the preflight covers the full escrow. Example: escrow 10,
            // remaining 4, amount 6 preflights 10; with remaining 20 it preflights 6.
            long preflightAmount = requestProgress == currentJob.bulk$getRemainingFinalAmount()
                    ? currentJob.bulk$outputEscrow().get(key)
                    : amount;
            // Preflight comes before removal so that an overflow leaves escrow and progress
            // untouched.
            this.bulk$preflightInventoryInsert(key, preflightAmount);
            currentJob.bulk$outputEscrow().remove(key, amount);
            currentJob.bulk$decrementRemainingFinal(requestProgress);
            this.inventory.insert(key, amount, Actionable.MODULATE);
            accepted = amount;
        } else {
            long requesterOffer = Math.min(amount, currentJob.bulk$getRemainingFinalAmount());
            // When the offer would complete the request, the escrow beyond it will go to the
            // inventory afterwards, so it is checked first. Example: escrow 10, offer 4 checks a
            // surplus of 6.
            if (requesterOffer == currentJob.bulk$getRemainingFinalAmount()) {
                long surplus = BulkLongMath.checkedSubtract(
                        currentJob.bulk$outputEscrow().get(key),
                        requesterOffer
                );
                this.bulk$preflightInventoryInsert(key, surplus);
            }
            accepted = BulkEscrowOperations.deliver(
                    currentJob.bulk$outputEscrow(),
                    key,
                    requesterOffer,
                    currentJob::bulk$deliverToRequester
            );
            // Progress drops only by what the requester actually accepted. A partial acceptance
            // leaves the request open and the surplus in escrow.
            currentJob.bulk$decrementRemainingFinal(accepted);
        }

        // Once the request is met, any escrow left for this key moves into the inventory.
        if (currentJob.bulk$getRemainingFinalAmount() == 0L) {
            this.bulk$transferFinalSurplus(currentJob, key);
        }
        // A change is posted only if something was delivered.
        if (accepted > 0L) {
            this.bulk$invokePostChange(key);
        }

        this.bulk$updateDisplayedOutput(currentJob);
        this.cpu.markDirty();
        return accepted;
    }

    @Override
    public void bulk$acceptIntermediateFromEscrow(AEKey key, long amount) {
        IBulkJobBridge currentJob = this.bulk$requireJob();
        if (currentJob.bulk$isFinalOutput(key)) {
            throw new IllegalArgumentException("final output cannot use the intermediate path");
        }
        // The amount must lie between zero and the escrowed quantity for the key.
        if (amount < 0L || amount > currentJob.bulk$outputEscrow().get(key)) {
            throw new IllegalArgumentException("amount exceeds escrow ownership");
        }
        if (amount == 0L) {
            return;
        }
        // Checked before the escrow is reduced, so an overflow throws with nothing moved.
        this.bulk$preflightInventoryInsert(key, amount);
        currentJob.bulk$outputEscrow().remove(key, amount);
        this.inventory.insert(key, amount, Actionable.MODULATE);
        this.cpu.markDirty();
    }

    @Override
    public boolean bulk$tryFinishJob() {
        // Completion is refused while blocked or finishing, when there is no job, when the job is
        // cancelled, or when canFinish rejects the remaining amount and escrow.
        if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
            return false;
        }
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob == null
                || currentJob.bulk$isCanceled()
                || !BulkEscrowOperations.canFinish(
                        currentJob.bulk$getRemainingFinalAmount(),
                        currentJob.bulk$outputEscrow()
                )) {
            return false;
        }

        // Runs the hooked finishJob with success, then clears the CPU's displayed output.
        this.bulk$invokeFinishJob(true);
        this.cpu.updateOutput(null);
        return true;
    }

    @Inject(method = "tickCraftingLogic", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$retryEscrowDelivery(CallbackInfo callback) {
        // The stock tick is skipped entirely while blocked or finishing.
        if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
            callback.cancel();
            return;
        }
        IBulkJobBridge currentJob = this.bulk$getJob();
        // The stock tick runs unchanged when there is no job, the CPU is inactive, the job is
        // cancelled, or nothing is escrowed.
        if (currentJob == null || !this.cpu.isActive() || currentJob.bulk$isCanceled()
                || currentJob.bulk$outputEscrow().isEmpty()) {
            return;
        }

        this.bulk$beginCommit();
        boolean outcomeKnown = false;
        try {
            // The same entries result is walked twice: intermediates go to the inventory before
            // any final output is offered.
            var entries = currentJob.bulk$outputEscrow().entries();
            for (GenericStack entry : entries) {
                if (!currentJob.bulk$isFinalOutput(entry.what())) {
                    this.bulk$acceptIntermediateFromEscrow(entry.what(), entry.amount());
                }
            }
            for (GenericStack entry : entries) {
                if (currentJob.bulk$isFinalOutput(entry.what())) {
                    this.bulk$deliverFinalFromEscrow(entry.what(), entry.amount());
                }
            }
            // Reached only if both passes finish without throwing, so endCommit learns whether the
            // outcome is known.
            outcomeKnown = true;
        } finally {
            this.bulk$endCommit(outcomeKnown);
        }
        // Tried after the commit closes, since tryFinishJob refuses while the guard blocks
        // reentry.
        this.bulk$tryFinishJob();
    }

    @Inject(method = "cancel()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$deferReentrantCancel(CallbackInfo callback) {
        // The stock cancel is skipped during a finish, or when the guard reports that it deferred
        // the cancel.
        if (this.bulk$finishingJob || this.bulk$delivery.deferCancellation()) {
            callback.cancel();
        }
    }

    @Inject(method = "finishJob", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$guardCompletionAndTransferOnCancel(boolean success, CallbackInfo callback) {
        // A quarantined CPU never finishes.
        if (this.bulk$delivery.isQuarantined()) {
            callback.cancel();
            return;
        }
        // A blocked failing finish is recorded as a deferred cancel unless a finish is already
        // running. Any blocked finish is skipped.
        if (this.bulk$finishingJob || this.bulk$delivery.blocksReentry()) {
            if (!success && !this.bulk$finishingJob) {
                this.bulk$delivery.deferCancellation();
            }
            callback.cancel();
            return;
        }
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob == null) {
            callback.cancel();
            return;
        }
        // With an empty escrow the stock finish proceeds. The flag set here is cleared at TAIL.
        if (currentJob.bulk$outputEscrow().isEmpty()) {
            this.bulk$finishingJob = true;
            return;
        }
        // A successful finish with escrow left over is refused and only the display is refreshed.
        if (success) {
            this.bulk$updateDisplayedOutput(currentJob);
            this.cpu.markDirty();
            callback.cancel();
            return;
        }

        // On failure, all escrow moves to the inventory. The preflight runs first so an overflow
        // throws before any entry moves or the flag is set.
        this.bulk$preflightEscrowTransfer(currentJob);
        this.bulk$finishingJob = true;
        BulkEscrowOperations.transferAll(
                currentJob.bulk$outputEscrow(),
                (key, amount) -> this.inventory.insert(key, amount, Actionable.MODULATE)
        );
        this.cpu.markDirty();
    }

    /**
     * Runs only when the stock body was not cancelled, which is exactly when the flag was set. It
     * also drains teardowns queued during the finish.
     */
    @Inject(method = "finishJob", at = @At("TAIL"), remap = false)
    private void bulk$endJobFinish(boolean success, CallbackInfo callback) {
        this.bulk$finishingJob = false;
        this.bulk$delivery.drainTeardowns();
    }

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$rejectReentrantInsert(
            AEKey key,
            long amount,
            Actionable mode,
            CallbackInfoReturnable<Long> callback
    ) {
        // Accepts nothing while blocked or finishing.
        if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
            callback.setReturnValue(0L);
        }
    }

    /**
     * After any insert, a met request with escrow still held resets the display from the escrow.
     */
    @Inject(method = "insert", at = @At("RETURN"), remap = false)
    private void bulk$restoreDisplayAfterRefusedCompletion(CallbackInfoReturnable<Long> callback) {
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob != null && currentJob.bulk$getRemainingFinalAmount() == 0L
                && !currentJob.bulk$outputEscrow().isEmpty()) {
            this.bulk$updateDisplayedOutput(currentJob);
        }
    }

    /**
     * Guard state is restored before the stock read loads the job.
     */
    @Inject(method = "readFromNBT(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), remap = false)
    private void bulk$readTransactionState(CompoundTag data, CallbackInfo callback) {
        this.bulk$delivery.readFromNBT(data);
    }

    /**
     * Refreshes the display for a loaded job with escrow, unless the guard came back quarantined.
     */
    @Inject(method = "readFromNBT", at = @At("TAIL"), remap = false)
    private void bulk$readJobEscrow(CompoundTag data, CallbackInfo callback) {
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob != null && data.m_128425_("job", Tag.TAG_COMPOUND)
                && !this.bulk$delivery.isQuarantined() && !currentJob.bulk$outputEscrow().isEmpty()) {
            this.bulk$updateDisplayedOutput(currentJob);
        }
    }

    @Inject(method = "writeToNBT", at = @At("TAIL"), remap = false)
    private void bulk$writeJobEscrow(CompoundTag data, CallbackInfo callback) {
        // Guard state is written with the current finishing flag.
        this.bulk$delivery.writeToNBT(data, this.bulk$finishingJob);
        IBulkJobBridge currentJob = this.bulk$getJob();
        // The escrow is written into the job compound, which is then stored back under "job".
        if (currentJob != null && data.m_128425_("job", Tag.TAG_COMPOUND)) {
            CompoundTag jobData = data.m_128469_("job");
            currentJob.bulk$writeOutputEscrow(jobData);
            data.m_128365_("job", jobData);
        }
    }

    /**
     * Escrowed amounts are added to the monitor listing with saturating addition, so a large sum
     * cannot wrap negative.
     */
    @Inject(method = "getAllItems", at = @At("TAIL"), remap = false)
    private void bulk$includeEscrowInMonitor(KeyCounter output, CallbackInfo callback) {
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob == null) {
            return;
        }
        for (GenericStack entry : currentJob.bulk$outputEscrow().entries()) {
            output.set(
                    entry.what(),
                    BulkLongMath.saturatedAddForDisplay(output.get(entry.what()), entry.amount())
            );
        }
    }

    /**
     * Adds the key's escrow to the stored count, also with saturating addition.
     */
    @Inject(method = "getStored", at = @At("RETURN"), cancellable = true, remap = false)
    private void bulk$includeEscrowInStored(AEKey key, CallbackInfoReturnable<Long> callback) {
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob != null) {
            callback.setReturnValue(BulkLongMath.saturatedAddForDisplay(
                    callback.getReturnValue(),
                    currentJob.bulk$outputEscrow().get(key)
            ));
        }
    }

    @Unique
    private IBulkJobBridge bulk$requireJob() {
        IBulkJobBridge currentJob = this.bulk$getJob();
        if (currentJob == null) {
            throw new IllegalStateException("AdvancedAE CPU has no active crafting job");
        }
        return currentJob;
    }

    @Unique
    private IBulkJobBridge bulk$requireFinalKeyAndAmount(AEKey key, long amount) {
        IBulkJobBridge currentJob = this.bulk$requireJob();
        if (!currentJob.bulk$isFinalOutput(key)) {
            throw new IllegalArgumentException("key is not the job final output");
        }
        if (amount < 0L) {
            throw new IllegalArgumentException("amount must be non-negative");
        }
        return currentJob;
    }

    @Unique
    private IBulkJobBridge bulk$requireFinalEscrowOffer(AEKey key, long amount) {
        IBulkJobBridge currentJob = this.bulk$requireFinalKeyAndAmount(key, amount);
        if (amount > currentJob.bulk$outputEscrow().get(key)) {
            throw new IllegalArgumentException("amount exceeds escrow ownership");
        }
        return currentJob;
    }

    /**
     * Reads the stored amount with a simulated full extract and checks that stored plus amount
     * fits in a long; nothing moves. Example: stored Long.MAX_VALUE - 5 plus 10 throws.
     */
    @Unique
    private void bulk$preflightInventoryInsert(AEKey key, long amount) {
        long stored = this.inventory.extract(key, Long.MAX_VALUE, Actionable.SIMULATE);
        BulkLongMath.checkedAdd(stored, amount);
    }

    /**
     * Checks every escrow entry so that a failing finish throws before any entry moves.
     */
    @Unique
    private void bulk$preflightEscrowTransfer(IBulkJobBridge currentJob) {
        for (GenericStack entry : currentJob.bulk$outputEscrow().entries()) {
            this.bulk$preflightInventoryInsert(entry.what(), entry.amount());
        }
    }

    /**
     * Returns true only if some surplus was actually moved.
     */
    @Unique
    private boolean bulk$transferFinalSurplus(IBulkJobBridge currentJob, AEKey key) {
        long surplus = currentJob.bulk$outputEscrow().get(key);
        if (surplus == 0L) {
            return false;
        }
        this.bulk$preflightInventoryInsert(key, surplus);
        currentJob.bulk$outputEscrow().remove(key, surplus);
        this.inventory.insert(key, surplus, Actionable.MODULATE);
        return true;
    }

    /**
     * Shows the remaining request. Once that is zero, it shows the final key's escrow instead. It
     * shows 1 if only other keys remain in escrow, so the CPU still displays an output, and 0 once
     * the escrow is empty.
     */
    @Unique
    private void bulk$updateDisplayedOutput(IBulkJobBridge currentJob) {
        AEKey finalOutputKey = currentJob.bulk$getFinalOutputKey();
        long displayedAmount = currentJob.bulk$getRemainingFinalAmount();
        if (displayedAmount == 0L) {
            displayedAmount = currentJob.bulk$outputEscrow().get(finalOutputKey);
            if (displayedAmount == 0L && !currentJob.bulk$outputEscrow().isEmpty()) {
                displayedAmount = 1L;
            }
        }
        this.cpu.updateOutput(new GenericStack(finalOutputKey, displayedAmount));
    }
}
