/*
 * Declares a store of long amounts per key, with add and remove by delta, a count of distinct
 * keys, a snapshot as generic stacks, and an NBT round trip.
 */
package dev.garlavik.internal.cpu;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

public interface IBulkOutputEscrow {

    long get(AEKey what);

    boolean isEmpty();

    int distinctKeyCount();

    List<GenericStack> entries();

    void add(AEKey what, long delta);

    void remove(AEKey what, long delta);

    CompoundTag writeToNBT();

    void readFromNBT(CompoundTag data);
}
