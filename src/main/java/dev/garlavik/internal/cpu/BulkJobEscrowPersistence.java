/*
 * Reads and writes a BulkOutputEscrow under its own JOB_DATA_KEY entry inside a crafting job's
 * data, separate from the job's other keys.
 */
package dev.garlavik.internal.cpu;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Dedicated sidecar namespace for Bulk escrow inside crafting job data. */
public final class BulkJobEscrowPersistence {
  public static final String JOB_DATA_KEY = "applied_causality";

  private BulkJobEscrowPersistence() {}

  public static BulkOutputEscrow read(CompoundTag jobData) {
    Objects.requireNonNull(jobData, "jobData");
    BulkOutputEscrow result = new BulkOutputEscrow();
    // An entry under the key that fails the compound-type check throws; with no entry the result
    // is an empty escrow.
    if (jobData.m_128441_(JOB_DATA_KEY)
        && !jobData.m_128425_(JOB_DATA_KEY, Tag.TAG_COMPOUND)) {
      throw new IllegalArgumentException("Bulk job sidecar is not a compound");
    }
    if (jobData.m_128425_(JOB_DATA_KEY, Tag.TAG_COMPOUND)) {
      result.readFromNBT(jobData.m_128469_(JOB_DATA_KEY));
    }
    return result;
  }

  public static void write(CompoundTag jobData, IBulkOutputEscrow escrow) {
    Objects.requireNonNull(jobData, "jobData");
    Objects.requireNonNull(escrow, "escrow");
    // An empty escrow takes the branch that writes no escrow compound, so only non-empty escrows
    // add data.
    if (escrow.isEmpty()) jobData.m_128473_(JOB_DATA_KEY);
    else jobData.m_128365_(JOB_DATA_KEY, escrow.writeToNBT());
  }
}
