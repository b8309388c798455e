/*
 * Adds a bulk-crafting bridge to the executing crafting job by exposing its private task map,
 * waiting-for inventory, crafting link, final output and remaining count through IBulkJobBridge.
 * It also adds an output escrow for each job, which holds amounts moved out of the waiting ledger.
 * That escrow is restored from the same CompoundTag the job is loaded from, once the loading
 * constructor returns. Waiting amounts move in one direction: bulk$addWaitingFor records them, and
 * bulk$materializeWaitingToEscrow shifts them into escrow. Delivery of the final output goes
 * through the link, with simulate and modulate variants that share one validation path.
 */
package dev.garlavik.mixin.advancedae;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;

import dev.garlavik.internal.bulk.BulkLongMath;
import dev.garlavik.internal.cpu.AdvancedAeTaskView;
import dev.garlavik.internal.cpu.BulkJobEscrowPersistence;
import dev.garlavik.internal.cpu.BulkOutputEscrow;
import dev.garlavik.internal.cpu.IBulkJobBridge;
import dev.garlavik.internal.cpu.IBulkOutputEscrow;
import dev.garlavik.internal.cpu.IBulkTaskView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.pedroksl.advanced_ae.common.logic.AdvCraftingCPULogic;
import net.pedroksl.advanced_ae.common.logic.ElapsedTimeTracker;
import net.pedroksl.advanced_ae.common.logic.ExecutingCraftingJob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExecutingCraftingJob.class, remap = false)
public abstract class ExecutingCraftingJobMixin implements IBulkJobBridge {

    @Shadow(remap = false)
    @Final
    private CraftingLink link;

    @Shadow(remap = false)
    @Final
    private ListCraftingInventory waitingFor;

    @Shadow(remap = false)
    @Final
    private Map<IPatternDetails, ?> tasks;

    @Shadow(remap = false)
    @Final
    private ElapsedTimeTracker timeTracker;

    @Shadow(remap = false)
    private GenericStack finalOutput;

    @Shadow(remap = false)
    private long remainingAmount;

    /**
     * Starts empty for jobs built without saved data. bulk$readOutputEscrow replaces it with a new
     * object, so a reference taken from bulk$outputEscrow before a read no longer reflects the
     * job.
     */
    @Unique
    private BulkOutputEscrow bulk$outputEscrow = new BulkOutputEscrow();

    @Inject(method = "<init>(Lnet/minecraft/nbt/CompoundTag;"
            + "Lnet/pedroksl/advanced_ae/common/logic/ExecutingCraftingJob$CraftingDifferenceListener;"
            + "Lnet/pedroksl/advanced_ae/common/logic/AdvCraftingCPULogic;)V",
            at = @At("RETURN"), remap = false)
    private void bulk$restoreEscrowBeforeCpuLifecycle(
            CompoundTag data,
            @Coerce Object listener,
            AdvCraftingCPULogic cpu,
            CallbackInfo callback) {
        bulk$readOutputEscrow(data);
    }

    @Override
    public Iterable<IBulkTaskView> bulk$tasks() {
        // Builds a new list sized to the map, so callers iterate a separate list rather than the
        // live entry set.
        var result = new ArrayList<IBulkTaskView>(this.tasks.size());
        for (var entry : this.tasks.entrySet()) {
            result.add(new AdvancedAeTaskView(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    @Override
    public void bulk$cleanCompletedTasks() {
        // Uses the same view type as bulk$tasks, so both agree that a task with zero remaining is
        // finished.
        this.tasks.entrySet().removeIf(entry -> new AdvancedAeTaskView(entry.getKey(), entry.getValue()).remaining()
                == 0L);
    }

    @Override
    public long bulk$getWaitingFor(AEKey key) {
        // Simulating an extract of up to Long.MAX_VALUE reads the whole held amount without
        // changing the waiting inventory.
        return waitingFor.extract(Objects.requireNonNull(key, "key"), Long.MAX_VALUE, Actionable.SIMULATE);
    }

    @Override
    public void bulk$addWaitingFor(AEKey key, long amount) {
        Objects.requireNonNull(key, "key");
        requireNonNegative(amount, "amount");
        // Zero is accepted but inserts nothing.
        if (amount == 0L) {
            return;
        }
        // Checks the total for overflow before the waiting state changes.
        BulkLongMath.checkedAdd(bulk$getWaitingFor(key), amount);
        waitingFor.insert(key, amount, Actionable.MODULATE);
    }

    @Override
    public void bulk$materializeWaitingToEscrow(AEKey key, long amount) {
        Objects.requireNonNull(key, "key");
        requireNonNegative(amount, "amount");
        if (amount == 0L) {
            return;
        }
        // Only amounts already recorded as waiting can move. For example, with 40 waiting, asking
        // for 50 throws before anything changes, while asking for 40 moves all of it.
        if (amount > bulk$getWaitingFor(key)) {
            throw new IllegalArgumentException("amount exceeds waiting ownership");
        }

        // Checks the escrow total for overflow before any transfer.
        BulkLongMath.checkedAdd(bulk$outputEscrow.get(key), amount);
        // The order is: credit the escrow, decrement the time tracker by the amount for the key's
        // type, then do the real extract from waiting.
        bulk$outputEscrow.add(key, amount);
        ((ElapsedTimeTrackerAccessor) timeTracker).bulk$decrementItems(amount, key.getType());
        long extracted = waitingFor.extract(key, amount, Actionable.MODULATE);
        // The earlier check showed the full amount was waiting, so a shorter extract means the
        // waiting inventory changed in between.
        if (extracted != amount) {
            throw new IllegalStateException("AdvancedAE waiting state changed during materialization");
        }
    }

    @Override
    public IBulkOutputEscrow bulk$outputEscrow() {
        return bulk$outputEscrow;
    }

    @Override
    public boolean bulk$isFinalOutput(AEKey key) {
        // Used by requester delivery to reject any key other than the job's product.
        return Objects.requireNonNull(key, "key").matches(finalOutput);
    }

    @Override
    public AEKey bulk$getFinalOutputKey() {
        // Unlike bulk$isFinalOutput, this refuses a job with no final output instead of comparing
        // against it.
        if (finalOutput == null) {
            throw new IllegalStateException("AdvancedAE job has no final output");
        }
        return finalOutput.what();
    }

    @Override
    public boolean bulk$isStandalone() {
        return link.isStandalone();
    }

    @Override
    public boolean bulk$isCanceled() {
        return link.isCanceled();
    }

    @Override
    public long bulk$getRemainingFinalAmount() {
        return remainingAmount;
    }

    @Override
    public void bulk$decrementRemainingFinal(long amount) {
        // If checkedSubtract throws, the field keeps its old value because the assignment is
        // skipped. For example, 100 minus 30 leaves 70.
        remainingAmount = BulkLongMath.checkedSubtract(remainingAmount, amount);
    }

    @Override
    public long bulk$simulateRequesterDelivery(AEKey key, long amount) {
        // Runs the same checks as delivery but with SIMULATE, so the requester is only asked how
        // much it would take.
        return bulk$requesterDelivery(key, amount, Actionable.SIMULATE);
    }

    @Override
    public long bulk$deliverToRequester(AEKey key, long amount) {
        return bulk$requesterDelivery(key, amount, Actionable.MODULATE);
    }

    @Override
    public void bulk$readOutputEscrow(CompoundTag jobData) {
        // Replaces the whole escrow with what the tag holds instead of merging into the current
        // one.
        bulk$outputEscrow = BulkJobEscrowPersistence.read(jobData);
    }

    @Override
    public void bulk$writeOutputEscrow(CompoundTag jobData) {
        BulkJobEscrowPersistence.write(jobData, bulk$outputEscrow);
    }

    /**
     * Shared path for simulate and modulate delivery. It checks that the key is the final output,
     * inserts through the crafting link, and rejects any accepted amount outside 0 to amount. For
     * example, offering 64 and getting back 70 or -1 throws.
     */
    @Unique
    private long bulk$requesterDelivery(AEKey key, long amount, Actionable mode) {
        Objects.requireNonNull(key, "key");
        requireNonNegative(amount, "amount");
        if (!bulk$isFinalOutput(key)) {
            throw new IllegalArgumentException("key is not the job final output");
        }
        long accepted = link.insert(key, amount, mode);
        if (accepted < 0L || accepted > amount) {
            throw new IllegalStateException("AdvancedAE requester returned an invalid accepted amount: " + accepted);
        }
        return accepted;
    }

    /**
     * Zero passes here; callers handle it on their own.
     */
    @Unique
    private static void requireNonNegative(long value, String name) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
    }
}
