/*
 * Adds bulk-job operations to AE2's executing crafting job. The operations read and trim the job's
 * task map, move amounts from the job's waitingFor inventory into a per-job output escrow, and
 * deliver final output to the requester through the crafting link. The escrow is a field of its
 * own. When the tag-reading constructor returns, the escrow is restored from the same tag, and
 * bulk$writeOutputEscrow writes it back. A materialization checks the waiting total first and only
 * then changes the escrow, the time tracker and waitingFor. A delivery first checks that the key
 * is the final output and that the requester's accepted count lies between zero and the amount
 * asked.
 */
package dev.garlavik.mixin.ae2;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ElapsedTimeTracker;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ListCraftingInventory;

import dev.garlavik.internal.bulk.BulkLongMath;
import dev.garlavik.internal.cpu.Ae2TaskView;
import dev.garlavik.internal.cpu.BulkJobEscrowPersistence;
import dev.garlavik.internal.cpu.BulkOutputEscrow;
import dev.garlavik.internal.cpu.IBulkJobBridge;
import dev.garlavik.internal.cpu.IBulkOutputEscrow;
import dev.garlavik.internal.cpu.IBulkTaskView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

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
   * Starts empty for a freshly built job. bulk$readOutputEscrow replaces the whole object, so a
   * reference taken before a read points at the discarded instance.
   */
  @Unique
  private BulkOutputEscrow bulk$outputEscrow = new BulkOutputEscrow();

  @Inject(
      method = "<init>(Lnet/minecraft/nbt/CompoundTag;Lappeng/crafting/execution/ExecutingCraftingJob$CraftingDifferenceListener;Lappeng/crafting/execution/CraftingCpuLogic;)V",
      at = @At("RETURN"),
      remap = false
  )
  private void bulk$restoreEscrowBeforeCpuLifecycle(CompoundTag data, @Coerce Object listener, CraftingCpuLogic cpu, CallbackInfo callback) {
    bulk$readOutputEscrow(data);
  }

  @Override
  public Iterable<IBulkTaskView> bulk$tasks() {
    // Returns a separate list, so iterating it cannot change the map itself. Each view is still
    // built from the live pattern key and progress value of its entry.
    ArrayList<IBulkTaskView> result = new ArrayList<>(tasks.size());
    for (Map.Entry<IPatternDetails, ?> entry : tasks.entrySet()) {
      result.add(new Ae2TaskView(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  @Override
  public void bulk$cleanCompletedTasks() {
    // Removes only the tasks whose view reports exactly zero remaining. Any other value, including
    // a negative one, keeps the entry.
    tasks.entrySet().removeIf(entry -> new Ae2TaskView(entry.getKey(), entry.getValue()).remaining() == 0L);
  }

  @Override
  public long bulk$getWaitingFor(AEKey key) {
    // A simulated extraction of up to Long.MAX_VALUE reports the full amount waited for without
    // changing waitingFor.
    return waitingFor.extract(Objects.requireNonNull(key, "key"), Long.MAX_VALUE, Actionable.SIMULATE);
  }

  @Override
  public void bulk$addWaitingFor(AEKey key, long amount) {
    Objects.requireNonNull(key, "key");
    requireNonNegative(amount, "amount");
    if (amount == 0L) {
      return;
    }
    // The sum is computed and thrown away. The call serves only as a guard that runs before the
    // insert changes anything.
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
    // For example, when the job waits for 64 of a key, a request for 100 fails here with no state
    // changed, while a request for 64 or less goes on.
    if (amount > bulk$getWaitingFor(key)) {
      throw new IllegalArgumentException("amount exceeds waiting ownership");
    }
    // Same guard as before: the escrow is only added to once its checked sum has been computed.
    BulkLongMath.checkedAdd(bulk$outputEscrow.get(key), amount);
    bulk$outputEscrow.add(key, amount);
    // Tell AE2's elapsed-time tracker that these items are no longer waited for.
    ((ElapsedTimeTrackerAccessor) timeTracker).bulk$decrementItems(
        amount, key.getType());
    // waitingFor is debited only after the escrow and the tracker have been updated. A short
    // extraction means waitingFor no longer holds what the simulated check saw a moment earlier.
    long extracted = waitingFor.extract(key, amount, Actionable.MODULATE);
    if (extracted != amount) {
      throw new IllegalStateException("AE2 waiting state changed during materialization");
    }
  }

  @Override
  public IBulkOutputEscrow bulk$outputEscrow() {
    return bulk$outputEscrow;
  }

  @Override
  public boolean bulk$isFinalOutput(AEKey key) {
    // True only when key matches the key of the final output stack.
    return Objects.requireNonNull(key, "key").matches(finalOutput);
  }

  @Override
  public AEKey bulk$getFinalOutputKey() {
    // Callers that need the key itself get an exception instead of a null when the job has no
    // final output.
    if (finalOutput == null) {
      throw new IllegalStateException("AE2 job has no final output");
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
    // Replaces remainingAmount with the difference computed by checkedSubtract.
    remainingAmount = BulkLongMath.checkedSubtract(remainingAmount, amount);
  }

  @Override
  public long bulk$simulateRequesterDelivery(AEKey key, long amount) {
    // Runs the same validation as a real delivery, but the link only reports what it would accept.
    return bulk$requesterDelivery(key, amount, Actionable.SIMULATE);
  }

  @Override
  public long bulk$deliverToRequester(AEKey key, long amount) {
    return bulk$requesterDelivery(key, amount, Actionable.MODULATE);
  }

  @Override
  public void bulk$readOutputEscrow(CompoundTag jobData) {
    // Replaces the escrow with whatever the persistence helper reads, instead of merging into the
    // current one.
    bulk$outputEscrow = BulkJobEscrowPersistence.read(jobData);
  }

  @Override
  public void bulk$writeOutputEscrow(CompoundTag jobData) {
    BulkJobEscrowPersistence.write(jobData, bulk$outputEscrow);
  }

  @Unique
  private long bulk$requesterDelivery(
      AEKey key,
      long amount,
      Actionable mode
  ) {
    Objects.requireNonNull(key, "key");
    requireNonNegative(amount, "amount");
    if (!bulk$isFinalOutput(key)) {
      throw new IllegalArgumentException("key is not the job final output");
    }
    // The link's answer is used only when it lies in the range 0 to amount. For example, asking
    // for 100 and getting 120 or -1 throws, while any value from 0 to 100 is returned.
    long accepted = link.insert(key, amount, mode);
    if (accepted < 0L || accepted > amount) {
      throw new IllegalStateException(
          "AE2 requester returned an invalid accepted amount: " + accepted
      );
    }
    return accepted;
  }

  @Unique
  private static void requireNonNegative(long value, String name) {
    // Zero passes this check; the waiting and escrow methods then treat zero as a no-op.
    if (value < 0L) {
      throw new IllegalArgumentException(name + " must be non-negative");
    }
  }
}
