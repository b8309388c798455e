/*
 * Declares what a crafting CPU exposes to bulk code: bracketing of a commit, the current job
 * (which may be null), its inventory, dirty marking, and simulated or real delivery out of escrow.
 */
package dev.garlavik.internal.cpu;

import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;

import org.jetbrains.annotations.Nullable;

public interface IBulkCpuBridge {

    void bulk$beginCommit();

    void bulk$endCommit(boolean outcomeKnown);

    @Nullable IBulkJobBridge bulk$getJob();

    ICraftingInventory bulk$getInventory();

    void bulk$markDirty();

    long bulk$simulateFinalDelivery(AEKey what, long amount);

    long bulk$deliverFinalFromEscrow(AEKey what, long amount);

    void bulk$acceptIntermediateFromEscrow(AEKey what, long amount);

    boolean bulk$tryFinishJob();
}
