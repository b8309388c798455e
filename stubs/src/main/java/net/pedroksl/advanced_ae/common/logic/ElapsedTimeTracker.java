// Stand-in for Advanced AE's ElapsedTimeTracker: counts the items a job expects and those still awaited, saved with the job.
package net.pedroksl.advanced_ae.common.logic;

import appeng.api.stacks.AEKeyType;
import net.minecraft.nbt.CompoundTag;

/**
 * Counts items only; unlike the real tracker, this stub never measures or saves the job's elapsed
 * time.
 */
public class ElapsedTimeTracker {
    private long startItemCount;
    private long remainingItemCount;

    public ElapsedTimeTracker() {
    }

    public ElapsedTimeTracker(CompoundTag data) {
        this.startItemCount = data.m_128454_("startItemCount");
        this.remainingItemCount = data.m_128454_("remainingItemCount");
    }

    public CompoundTag writeToNBT() {
        CompoundTag data = new CompoundTag();
        data.m_128356_("startItemCount", startItemCount);
        data.m_128356_("remainingItemCount", remainingItemCount);
        return data;
    }

    void addMaxItems(long itemDiff, AEKeyType keyType) {
        startItemCount += itemDiff;
        remainingItemCount += itemDiff;
    }

    void decrementItems(long itemDiff, AEKeyType keyType) {
        remainingItemCount -= itemDiff;
    }
}
