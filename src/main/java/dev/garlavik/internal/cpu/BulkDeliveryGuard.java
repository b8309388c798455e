/*
 * Tracks whether a delivery commit or settlement is in progress and holds CPU teardowns and
 * cancellations back until both have ended, then runs them in the order first requested. A commit
 * ending with an unknown outcome, a throwing settlement or a throwing cancellation sets failed,
 * after which each entry point that calls requireKnownOutcome throws. beginCommit must be paired
 * with endCommit, and a true beginTeardown with endTeardown. writeToNBT emits a marker compound
 * while the guard is busy, and readFromNBT sets failed for a marker that is not version 1 with a
 * zero uncertain flag.
 */
package dev.garlavik.internal.cpu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Pure transactional state machine behind the CPU delivery guard. */
public final class BulkDeliveryGuard {
  private static final String DATA_KEY = "applied_causality_transaction";

  private boolean committing;
  private boolean settling;
  private boolean cancelRequested;
  private boolean failed;
  private boolean draining;
  /**
   * Teardowns that beginTeardown let proceed and that have not yet ended; draining waits for this
   * to be 0.
   */
  private int teardownDepth;
  /**
   * Deferred continuations keyed by operation; a repeated key replaces its continuation but keeps
   * its first place in the run order.
   */
  private final Map<Object, Runnable> teardowns = new LinkedHashMap<>();

  public void writeToNBT(CompoundTag data, boolean finishingJob) {
    // Idle case: nothing blocks reentry, the job is not finishing and no teardown is open, so no
    // state compound is built.
    if (!blocksReentry() && !finishingJob && teardownDepth == 0) {
      data.m_128473_(DATA_KEY);
      return;
    }
    CompoundTag state = new CompoundTag();
    state.m_128405_("dataVersion", 1);
    state.m_128379_("uncertain", true);
    data.m_128365_(DATA_KEY, state);
  }

  public void readFromNBT(CompoundTag data) {
    if (!data.m_128441_(DATA_KEY))
      return;
    CompoundTag state = data.m_128469_(DATA_KEY);
    // Uses |= so loading never clears an earlier failure; a wrong tag type, a version other than 1
    // or a nonzero uncertain value each quarantines the guard.
    failed |= !data.m_128425_(DATA_KEY, Tag.TAG_COMPOUND)
        || !state.m_128425_("dataVersion", Tag.TAG_INT)
        || state.m_128451_("dataVersion") != 1
        || !state.m_128425_("uncertain", Tag.TAG_BYTE)
        || state.m_128445_("uncertain") != 0;
  }

  /**
   * Returns true when the teardown may proceed. A false return has deferred the continuation until
   * {@link #endTeardown()} or {@link #drainTeardowns()}.
   */
  public boolean beginTeardown(Object operation, Runnable continuation, boolean finishingJob) {
    requireKnownOutcome();
    // During a commit, settlement or job finish the continuation is queued instead of run, and the
    // caller must not tear down now.
    if (committing || settling || finishingJob) {
      teardowns.put(Objects.requireNonNull(operation), Objects.requireNonNull(continuation));
      return false;
    }
    teardownDepth++;
    return true;
  }

  public void endTeardown() {
    if (teardownDepth <= 0)
      throw new IllegalStateException("unbalanced CPU teardown");
    teardownDepth--;
    drainTeardowns();
  }

  /** Runs every deferred teardown exactly once unless a commit, settlement or teardown is active. */
  public void drainTeardowns() {
    requireKnownOutcome();
    // A call made from inside a running continuation sees draining and returns at once; the outer
    // loop then picks up anything it queued.
    if (committing || settling || draining || teardownDepth != 0)
      return;
    draining = true;
    try {
      while (!teardowns.isEmpty()) {
        Iterator<Runnable> iterator = teardowns.values().iterator();
        Runnable continuation = iterator.next();
        // Removing before running means a continuation that throws is not run again; the finally
        // still clears draining.
        iterator.remove();
        continuation.run();
      }
    } finally {
      draining = false;
    }
  }

  public boolean blocksReentry() {
    return committing || settling || failed;
  }

  public boolean isQuarantined() {
    return failed;
  }

  public void beginCommit() {
    requireKnownOutcome();
    if (committing || settling) throw new IllegalStateException("nested Bulk commit");
    committing = true;
  }

  public void endCommit(boolean outcomeKnown, Runnable cancel) {
    Objects.requireNonNull(cancel, "cancel");
    if (!committing) throw new IllegalStateException("unbalanced Bulk commit");
    committing = false;
    // On an unknown outcome the pending cancellation and queued teardowns stay unrun and the guard
    // quarantines itself.
    if (!outcomeKnown || failed) {
      failed = true;
      return;
    }
    runDeferredCancellation(cancel);
    drainTeardowns();
  }

  /**
   * Records a cancellation to run once the active commit or settlement ends; returns false when
   * neither is active.
   */
  public boolean deferCancellation() {
    requireKnownOutcome();
    if (!committing && !settling) return false;
    cancelRequested = true;
    return true;
  }

  public long settle(LongSupplier settlement, Runnable cancel) {
    return settle(settlement, cancel, false);
  }

  public void returnInventory(Runnable transfer, Runnable cancel, boolean finishingJob) {
    Objects.requireNonNull(transfer, "transfer");
    settle(() -> {
      transfer.run();
      return 0L;
    }, cancel, finishingJob);
  }

  private long settle(LongSupplier settlement, Runnable cancel, boolean finishingJob) {
    Objects.requireNonNull(settlement, "settlement");
    Objects.requireNonNull(cancel, "cancel");
    requireKnownOutcome();
    // A nested settle returns 0 without running its settlement.
    if (settling) return 0;
    settling = true;
    long accepted;
    try {
      accepted = settlement.getAsLong();
    } catch (RuntimeException | Error exception) {
      failed = true;
      throw exception;
    } finally {
      settling = false;
    }
    // With a commit still open, endCommit later runs the cancellation and drain; during a job
    // finish both stay pending.
    if (!committing && !finishingJob) {
      runDeferredCancellation(cancel);
      drainTeardowns();
    }
    return accepted;
  }

  private void runDeferredCancellation(Runnable cancel) {
    if (!cancelRequested) return;
    // Cleared before running, so a throwing cancel is not retried; it quarantines the guard
    // instead.
    cancelRequested = false;
    try {
      cancel.run();
    } catch (RuntimeException | Error exception) {
      failed = true;
      throw exception;
    }
  }

  private void requireKnownOutcome() {
    if (failed)
      throw new IllegalStateException(
          "Bulk commit or delivery failed; ownership outcome is unknown");
  }
}
