/*
 * Adds an output escrow, held by the job, to the AE2 crafting CPU logic: crafted outputs wait in
 * escrow and are later moved into the CPU inventory (intermediates and surplus) or delivered to
 * the requester (the final output). Head injections on submission, crafting execution, ticking,
 * insert, cancel, finishJob and storeItems check a shared BulkDeliveryGuard and the finishingJob
 * flag, so these paths refuse or defer work while a commit, settlement or finish is under way.
 * Moves into the inventory are preceded by a checked-addition preflight, so an overflow throws
 * before escrow or inventory change. Guard state and escrow are saved and loaded with the CPU NBT,
 * and escrow amounts are added to the monitor and stored queries.
 */
package dev.garlavik.mixin.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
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

@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class CraftingCpuLogicMixin implements IBulkCpuBridge, IBulkCpuLifecycle {
	@Shadow(remap = false)
	@Final
	private CraftingCPUCluster cluster;

	@Shadow(remap = false)
	@Nullable
	private ExecutingCraftingJob job;

	@Shadow(remap = false)
	@Final
	private ListCraftingInventory inventory;

	/**
	 * Guard consulted by every entry point below; its state is written and read with the CPU NBT.
	 */
	@Unique
	private final BulkDeliveryGuard bulk$delivery = new BulkDeliveryGuard();
	/**
	 * Set when the finishJob head lets the stock finish run, and cleared at its TAIL; while set,
	 * submission, execution, ticking, insert, cancel and final delivery are all refused.
	 */
	@Unique
	private boolean bulk$finishingJob;

	/**
	 * One-shot bypass that lets the nested storeItems call reach the stock body; without it the
	 * head injection would intercept its own call again.
	 */
	@Unique
	private boolean bulk$invokeStockInventoryReturn;

	@Shadow(remap = false)
	public abstract void storeItems();

	/**
	 * The stock call is always cancelled here unless the bypass flag is set. The guard gets a
	 * runnable that marks the cluster dirty if the inventory holds anything and then reruns
	 * storeItems with the bypass on, plus cancel and the finishing flag.
	 */
	@Inject(method = "storeItems()V", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$guardInventoryReturn(CallbackInfo callback) {
		if (this.bulk$invokeStockInventoryReturn) {
			this.bulk$invokeStockInventoryReturn = false;
			return;
		}
		if (this.bulk$delivery.blocksReentry()) {
			callback.cancel();
			return;
		}
		this.bulk$delivery.returnInventory(() -> {
			if (!this.inventory.list.isEmpty()) {
				this.bulk$markDirty();
			}
			this.bulk$invokeStockInventoryReturn = true;
			try {
				this.storeItems();
			} finally {
				// Clears the bypass even if the stock storeItems throws, so a later outside call
				// is still guarded.
				this.bulk$invokeStockInventoryReturn = false;
			}
		}, this::cancel, this.bulk$finishingJob);
		callback.cancel();
	}

	@Shadow(remap = false)
	public abstract void cancel();

	/**
	 * Answers CPU_BUSY while the guard blocks reentry or a finish is running, so no new job is
	 * accepted mid-settlement.
	 */
	@Inject(method = "trySubmitJob", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$rejectSubmissionDuringUnsettledOwnership(CallbackInfoReturnable<ICraftingSubmitResult> callback) {
		if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
			callback.setReturnValue(CraftingSubmitResult.CPU_BUSY);
		}
	}

	/**
	 * Marks the cluster dirty so the changed guard state is persisted with the CPU.
	 */
	@Override
	public void bulk$beginCommit() {
		this.bulk$delivery.beginCommit();
		this.bulk$markDirty();
	}

	@Override
	public boolean bulk$isQuarantined() {
		return this.bulk$delivery.isQuarantined();
	}

	@Override
	public void bulk$endCommit(boolean outcomeKnown) {
		// Passes cancel as the action the guard may run; the tick passes outcomeKnown false when
		// the commit body threw.
		this.bulk$delivery.endCommit(outcomeKnown, this::cancel);
	}

	@Override
	public boolean bulk$beginTeardown(Object operation, Runnable continuation) {
		// The continuation is handed to the guard; drainTeardowns at the finishJob TAIL runs any
		// that were queued.
		return this.bulk$delivery.beginTeardown(operation, continuation, this.bulk$finishingJob);
	}

	@Override
	public void bulk$endTeardown() {
		this.bulk$delivery.endTeardown();
	}

	@Invoker(value = "finishJob", remap = false)
	protected abstract void bulk$invokeFinishJob(boolean success);

	@Invoker(value = "postChange", remap = false)
	protected abstract void bulk$invokePostChange(AEKey key);

	/**
	 * Returns 0 while blocked. With no job or a non-positive budget the stock code runs unchanged.
	 * Otherwise the bulk dispatcher runs first, and its result replaces the stock one only when it
	 * consumed scheduler operations: consumed 3 returns 3, while consumed 0 falls through to stock
	 * crafting.
	 */
	@Inject(method = "executeCrafting(ILappeng/me/service/CraftingService;Lappeng/api/networking/energy/IEnergyService;Lnet/minecraft/world/level/Level;)I", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService, Level level, CallbackInfoReturnable<Integer> callback) {
		if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
			callback.setReturnValue(0);
			return;
		}
		if (maxPatterns <= 0 || this.job == null) {
			return;
		}
		int consumed = BulkDispatchEngine.dispatch(
			new StandardAe2DispatchBridge(this, craftingService, this.cluster::getGrid)
		).schedulerOperations();
		if (consumed > 0) {
			callback.setReturnValue(consumed);
		}
	}

	@Nullable
	@Override
	public IBulkJobBridge bulk$getJob() {
		// The cast assumes the executing job implements IBulkJobBridge.
		return this.job == null ? null : (IBulkJobBridge) this.job;
	}

	@Override
	public ICraftingInventory bulk$getInventory() {
		return this.inventory;
	}

	@Override
	public void bulk$markDirty() {
		this.cluster.markDirty();
	}

	/**
	 * Standalone jobs keep all output, so only the inventory overflow is checked. Otherwise the
	 * part up to the remaining request goes to the requester and the rest to the inventory. For
	 * example, amount 10 with 4 remaining preflights 6 and simulates delivering 4.
	 */
	@Override
	public long bulk$simulateFinalDelivery(AEKey key, long amount) {
		IBulkJobBridge currentJob = this.bulk$requireFinalKeyAndAmount(key, amount);
		if (currentJob.bulk$isStandalone()) {
			this.bulk$preflightInventoryInsert(key, amount);
			return amount;
		}
		long requesterOffer = Math.min(amount, currentJob.bulk$getRemainingFinalAmount());
		this.bulk$preflightInventoryInsert(key, BulkLongMath.checkedSubtract(amount, requesterOffer));
		return currentJob.bulk$simulateRequesterDelivery(key, requesterOffer);
	}

	@Override
	public long bulk$deliverFinalFromEscrow(AEKey key, long amount) {
		if (this.bulk$finishingJob) {
			return 0;
		}
		// Settlement runs inside the guard, with cancel as the action it may take.
		return this.bulk$delivery.settle(() -> this.bulk$settleFinalDelivery(key, amount), this::cancel);
	}

	@Unique
	private long bulk$settleFinalDelivery(AEKey key, long amount) {
		IBulkJobBridge currentJob = this.bulk$requireFinalEscrowOffer(key, amount);
		// A zero amount only flushes leftover final escrow into the inventory once the request is
		// complete; display and dirty marking happen only if something moved.
		if (amount == 0) {
			if (currentJob.bulk$getRemainingFinalAmount() == 0
				&& this.bulk$transferFinalSurplus(currentJob, key)) {
				this.bulk$updateDisplayedOutput(currentJob);
				this.cluster.markDirty();
			}
			return 0;
		}
		long accepted;
		// Example: amount 10 with 4 remaining gives requestProgress 4, which equals the remaining
		// amount, so the whole escrow for the key is preflighted (the surplus follows below). Then
		// 10 leaves escrow, remaining drops to 0 and 10 enter the inventory. With amount 3 only 3
		// is preflighted.
		if (currentJob.bulk$isStandalone()) {
			long requestProgress = Math.min(amount, currentJob.bulk$getRemainingFinalAmount());
			long preflightAmount = requestProgress == currentJob.bulk$getRemainingFinalAmount()
				? currentJob.bulk$outputEscrow().get(key)
				: amount;
			this.bulk$preflightInventoryInsert(key, preflightAmount);
			currentJob.bulk$outputEscrow().remove(key, amount);
			currentJob.bulk$decrementRemainingFinal(requestProgress);
			this.inventory.insert(key, amount, Actionable.MODULATE);
			accepted = amount;
		} else {
			// The offer is capped at the remaining request. If it would complete the request, the
			// escrow left after it is preflighted first, so the surplus transfer below cannot
			// overflow after the requester has already taken items.
			long requesterOffer = Math.min(amount, currentJob.bulk$getRemainingFinalAmount());
			if (requesterOffer == currentJob.bulk$getRemainingFinalAmount()) {
				long surplus = BulkLongMath.checkedSubtract(currentJob.bulk$outputEscrow().get(key), requesterOffer);
				this.bulk$preflightInventoryInsert(key, surplus);
			}
			accepted = BulkEscrowOperations.deliver(
				currentJob.bulk$outputEscrow(),
				key,
				requesterOffer,
				currentJob::bulk$deliverToRequester
			);
			// Only what the requester actually accepted counts toward the request.
			currentJob.bulk$decrementRemainingFinal(accepted);
		}
		if (currentJob.bulk$getRemainingFinalAmount() == 0) {
			this.bulk$transferFinalSurplus(currentJob, key);
		}
		if (accepted > 0) {
			// Sends a change notice only when items actually moved.
			this.bulk$invokePostChange(key);
		}
		this.bulk$updateDisplayedOutput(currentJob);
		this.cluster.markDirty();
		return accepted;
	}

	/**
	 * Rejects the final key and any amount outside zero to the escrowed amount; then preflights,
	 * removes from escrow and inserts.
	 */
	@Override
	public void bulk$acceptIntermediateFromEscrow(AEKey key, long amount) {
		IBulkJobBridge currentJob = this.bulk$requireJob();
		if (currentJob.bulk$isFinalOutput(key)) {
			throw new IllegalArgumentException("final output cannot use the intermediate path");
		}
		if (amount < 0 || amount > currentJob.bulk$outputEscrow().get(key)) {
			throw new IllegalArgumentException("amount exceeds escrow ownership");
		}
		if (amount == 0) {
			return;
		}
		this.bulk$preflightInventoryInsert(key, amount);
		currentJob.bulk$outputEscrow().remove(key, amount);
		this.inventory.insert(key, amount, Actionable.MODULATE);
		this.cluster.markDirty();
	}

	/**
	 * Refuses while blocked, finishing, jobless, canceled or when canFinish rejects the remaining
	 * amount and escrow. Otherwise it runs the stock finishJob(true) and clears the displayed
	 * output.
	 */
	@Override
	public boolean bulk$tryFinishJob() {
		if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
			return false;
		}
		IBulkJobBridge currentJob = this.bulk$getJob();
		if (currentJob == null || currentJob.bulk$isCanceled()
			|| !BulkEscrowOperations.canFinish(currentJob.bulk$getRemainingFinalAmount(), currentJob.bulk$outputEscrow())
		) {
			return false;
		}
		this.bulk$invokeFinishJob(true);
		this.cluster.updateOutput(null);
		return true;
	}

	/**
	 * While blocked, the whole stock tick is skipped. With an active cluster and a non-canceled
	 * job holding escrow, one commit settles intermediates first and then final outputs, both
	 * taken from the same entries snapshot, before trying to finish. The stock tick then
	 * continues.
	 */
	@Inject(method = "tickCraftingLogic", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$retryEscrowDelivery(CallbackInfo callback) {
		if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
			callback.cancel();
			return;
		}
		IBulkJobBridge currentJob = this.bulk$getJob();
		if (currentJob == null || !this.cluster.isActive() || currentJob.bulk$isCanceled()
			|| currentJob.bulk$outputEscrow().isEmpty()
		) {
			return;
		}
		this.bulk$beginCommit();
		boolean outcomeKnown = false;
		try {
			var entries = currentJob.bulk$outputEscrow().entries();
			for (var entry : entries) {
				if (!currentJob.bulk$isFinalOutput(entry.what())) {
					this.bulk$acceptIntermediateFromEscrow(entry.what(), entry.amount());
				}
			}
			for (var entry : entries) {
				if (currentJob.bulk$isFinalOutput(entry.what())) {
					this.bulk$deliverFinalFromEscrow(entry.what(), entry.amount());
				}
			}
		} catch (Throwable e) {
			// Here outcomeKnown is still false, telling the guard the commit result is uncertain
			// before the error is rethrown.
			this.bulk$endCommit(outcomeKnown);
			throw e;
		}
		outcomeKnown = true;
		this.bulk$endCommit(outcomeKnown);
		this.bulk$tryFinishJob();
	}

	@Inject(method = "cancel()V", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$deferReentrantCancel(CallbackInfo callback) {
		// Drops the stock cancel while a finish runs, or when the guard chooses to defer it.
		if (this.bulk$finishingJob || this.bulk$delivery.deferCancellation()) {
			callback.cancel();
		}
	}

	/**
	 * Whether blocked or not, a failure that arrives outside a running finish becomes a deferred
	 * cancel. With no job the call is dropped. Empty escrow lets the stock finish run under the
	 * flag. A success with escrow is refused, and the display keeps showing the pending output.
	 */
	@Inject(method = "finishJob", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$guardCompletionAndTransferOnCancel(boolean success, CallbackInfo callback) {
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
		if (currentJob.bulk$outputEscrow().isEmpty()) {
			this.bulk$finishingJob = true;
			return;
		}
		if (success) {
			this.bulk$updateDisplayedOutput(currentJob);
			this.cluster.markDirty();
			callback.cancel();
			return;
		}
		// On failure all escrow is preflighted first, then moved into the inventory before the
		// stock finishJob runs. The flag is set only once the preflight has passed.
		this.bulk$preflightEscrowTransfer(currentJob);
		this.bulk$finishingJob = true;
		BulkEscrowOperations.transferAll(
			currentJob.bulk$outputEscrow(),
			(key, amount) -> this.inventory.insert(key, amount, Actionable.MODULATE)
		);
		this.cluster.markDirty();
	}

	/**
	 * Reached only when the head let the stock finish run; it clears the flag and runs queued
	 * teardowns.
	 */
	@Inject(method = "finishJob", at = @At("TAIL"), remap = false)
	private void bulk$endJobFinish(boolean success, CallbackInfo callback) {
		this.bulk$finishingJob = false;
		this.bulk$delivery.drainTeardowns();
	}

	@Inject(method = "insert", at = @At("HEAD"), cancellable = true, remap = false)
	private void bulk$rejectReentrantInsert(AEKey key, long amount, Actionable mode, CallbackInfoReturnable<Long> callback) {
		// Reports 0 accepted while blocked or finishing.
		if (this.bulk$delivery.blocksReentry() || this.bulk$finishingJob) {
			callback.setReturnValue(0L);
		}
	}

	/**
	 * After every insert, a job whose request is complete but whose escrow still holds items gets
	 * its pending output shown again, since finishJob(true) is refused in that state.
	 */
	@Inject(method = "insert", at = @At("RETURN"), remap = false)
	private void bulk$restoreDisplayAfterRefusedCompletion(CallbackInfoReturnable<Long> callback) {
		IBulkJobBridge currentJob = this.bulk$getJob();
		if (currentJob != null && currentJob.bulk$getRemainingFinalAmount() == 0
			&& !currentJob.bulk$outputEscrow().isEmpty()) {
			this.bulk$updateDisplayedOutput(currentJob);
		}
	}

	/**
	 * Guard state is read at HEAD, before the stock code loads the job.
	 */
	@Inject(method = "readFromNBT(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), remap = false)
	private void bulk$readTransactionState(CompoundTag data, CallbackInfo callback) {
		this.bulk$delivery.readFromNBT(data);
	}

	/**
	 * Once the job is loaded, non-empty escrow restores the displayed output.
	 */
	@Inject(method = "readFromNBT", at = @At("TAIL"), remap = false)
	private void bulk$readJobEscrow(CompoundTag data, CallbackInfo callback) {
		IBulkJobBridge currentJob = this.bulk$getJob();
		if (currentJob != null && data.m_128425_("job", Tag.TAG_COMPOUND)
			&& !currentJob.bulk$outputEscrow().isEmpty()) {
			this.bulk$updateDisplayedOutput(currentJob);
		}
	}

	@Inject(method = "writeToNBT", at = @At("TAIL"), remap = false)
	private void bulk$writeJobEscrow(CompoundTag data, CallbackInfo callback) {
		// The escrow is written into the job compound produced by the stock write and stored back
		// under the same key.
		this.bulk$delivery.writeToNBT(data, this.bulk$finishingJob);
		IBulkJobBridge currentJob = this.bulk$getJob();
		if (currentJob != null && data.m_128425_("job", Tag.TAG_COMPOUND)) {
			CompoundTag jobData = data.m_128469_("job");
			currentJob.bulk$writeOutputEscrow(jobData);
			data.m_128365_("job", jobData);
		}
	}

	/**
	 * Saturated addition keeps displayed counts from overflowing when escrow is added to stored
	 * amounts.
	 */
	@Inject(method = "getAllItems", at = @At("TAIL"), remap = false)
	private void bulk$includeEscrowInMonitor(KeyCounter output, CallbackInfo callback) {
		IBulkJobBridge currentJob = this.bulk$getJob();
		if (currentJob == null) {
			return;
		}
		for (var entry : currentJob.bulk$outputEscrow().entries()) {
			output.set(
				entry.what(),
				BulkLongMath.saturatedAddForDisplay(output.get(entry.what()), entry.amount())
			);
		}
	}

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
			throw new IllegalStateException("CPU has no active crafting job");
		}
		return currentJob;
	}

	@Unique
	private IBulkJobBridge bulk$requireFinalKeyAndAmount(AEKey key, long amount) {
		IBulkJobBridge currentJob = this.bulk$requireJob();
		if (!currentJob.bulk$isFinalOutput(key)) {
			throw new IllegalArgumentException("key is not the job final output");
		}
		if (amount < 0) {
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
	 * Reads the stored count with a simulated extract of Long.MAX_VALUE, then throws through
	 * checkedAdd if adding would overflow; nothing is changed. For example, stored Long.MAX_VALUE
	 * - 5 plus 10 throws.
	 */
	@Unique
	private void bulk$preflightInventoryInsert(AEKey key, long amount) {
		long stored = this.inventory.extract(key, Long.MAX_VALUE, Actionable.SIMULATE);
		BulkLongMath.checkedAdd(stored, amount);
	}

	@Unique
	private void bulk$preflightEscrowTransfer(IBulkJobBridge currentJob) {
		for (var entry : currentJob.bulk$outputEscrow().entries()) {
			this.bulk$preflightInventoryInsert(entry.what(), entry.amount());
		}
	}

	/**
	 * Returns whether any surplus moved; it is preflighted, removed from escrow, then inserted.
	 */
	@Unique
	private boolean bulk$transferFinalSurplus(IBulkJobBridge currentJob, AEKey key) {
		long surplus = currentJob.bulk$outputEscrow().get(key);
		if (surplus == 0) {
			return false;
		}
		this.bulk$preflightInventoryInsert(key, surplus);
		currentJob.bulk$outputEscrow().remove(key, surplus);
		this.inventory.insert(key, surplus, Actionable.MODULATE);
		return true;
	}

	/**
	 * Shows the remaining request, or, once that is 0, the escrowed final amount. If that is also
	 * 0 but other escrow remains, it shows 1: remaining 0, final escrow 0 and intermediate escrow
	 * 5 display 1.
	 */
	@Unique
	private void bulk$updateDisplayedOutput(IBulkJobBridge currentJob) {
		AEKey finalOutputKey = currentJob.bulk$getFinalOutputKey();
		long displayedAmount = currentJob.bulk$getRemainingFinalAmount();
		if (displayedAmount == 0) {
			displayedAmount = currentJob.bulk$outputEscrow().get(finalOutputKey);
			if (displayedAmount == 0 && !currentJob.bulk$outputEscrow().isEmpty()) {
				displayedAmount = 1;
			}
		}
		this.cluster.updateOutput(new GenericStack(finalOutputKey, displayedAmount));
	}
}
