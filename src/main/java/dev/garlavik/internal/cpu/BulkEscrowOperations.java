/*
 * Moves amounts out of an IBulkOutputEscrow: deliver offers one key and removes only what the
 * destination reports accepting, transferAll hands every entry to a destination that cannot
 * refuse, and canFinish tells whether nothing remains to produce or deliver.
 */
package dev.garlavik.internal.cpu;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.Objects;

/** Exact-capacity and fail-free transitions for bulk output escrow ownership. */
public final class BulkEscrowOperations {
  /** Destination that reports how much of the offered amount it accepted. */
  @FunctionalInterface
  public interface ExactDestination {
    long insert(AEKey key, long amount);
  }

  /** Destination that always takes the full amount. */
  @FunctionalInterface
  public interface FailFreeDestination {
    void insert(AEKey key, long amount);
  }

  private BulkEscrowOperations() {}

  public static long deliver(IBulkOutputEscrow escrow, AEKey key, long offered,
      ExactDestination destination) {
    Objects.requireNonNull(escrow, "escrow");
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(destination, "destination");
    requireAvailable(escrow, key, offered);
    // A zero offer returns before the destination is called.
    if (offered == 0) return 0;
    long accepted = destination.insert(key, offered);
    // Example: escrow holds 10, offered 6, destination accepts 4, so the escrow keeps 6 and 4 is
    // returned; an accepted value below 0 or above 6 throws with the escrow unchanged.
    if (accepted < 0 || accepted > offered)
      throw new IllegalStateException("Destination returned an invalid accepted amount: " + accepted);
    escrow.remove(key, accepted);
    return accepted;
  }

  public static void transferAll(
      IBulkOutputEscrow escrow, FailFreeDestination destination) {
    Objects.requireNonNull(escrow, "escrow");
    Objects.requireNonNull(destination, "destination");
    for (GenericStack entry : escrow.entries()) {
      // The subtraction happens before the handoff so no outbound path can duplicate entitlement.
      escrow.remove(entry.what(), entry.amount());
      destination.insert(entry.what(), entry.amount());
    }
  }

  public static boolean canFinish(
      long remainingFinalAmount, IBulkOutputEscrow escrow) {
    if (remainingFinalAmount < 0)
      throw new IllegalArgumentException("remainingFinalAmount must be non-negative");
    // Finishing needs both a zero remaining final amount and an empty escrow; a negative count
    // throws instead.
    return remainingFinalAmount == 0 && escrow.isEmpty();
  }

  private static void requireAvailable(
      IBulkOutputEscrow escrow, AEKey key, long amount) {
    if (amount < 0)
      throw new IllegalArgumentException("amount must be non-negative");
    if (amount > escrow.get(key))
      throw new IllegalArgumentException("amount exceeds escrow ownership");
  }
}
