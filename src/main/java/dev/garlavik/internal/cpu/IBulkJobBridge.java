/*
 * Declares the job-side view used by bulk dispatch: the task list, waiting amounts per key, an
 * output escrow with NBT read and write, which output is final and how much of it remains, the
 * cancel and standalone flags, and delivery to the requester, simulated or real.
 */
package dev.garlavik.internal.cpu;

import appeng.api.stacks.AEKey;

import net.minecraft.nbt.CompoundTag;

public interface IBulkJobBridge {

    Iterable<IBulkTaskView> bulk$tasks();

    void bulk$cleanCompletedTasks();

    long bulk$getWaitingFor(AEKey what);

    void bulk$addWaitingFor(AEKey what, long amount);

    void bulk$materializeWaitingToEscrow(AEKey what, long stored);

    IBulkOutputEscrow bulk$outputEscrow();

    boolean bulk$isFinalOutput(AEKey what);

    AEKey bulk$getFinalOutputKey();

    boolean bulk$isStandalone();

    boolean bulk$isCanceled();

    long bulk$getRemainingFinalAmount();

    void bulk$decrementRemainingFinal(long delta);

    long bulk$simulateRequesterDelivery(AEKey what, long amount);

    long bulk$deliverToRequester(AEKey what, long amount);

    void bulk$readOutputEscrow(CompoundTag data);

    void bulk$writeOutputEscrow(CompoundTag data);
}
