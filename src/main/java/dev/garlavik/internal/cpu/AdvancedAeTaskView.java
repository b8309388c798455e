/*
 * Presents one AdvancedAE task as an IBulkTaskView: the pattern is returned as given, while
 * remaining and decrement read and write the count through the progress object seen as a
 * TaskProgressAccessor.
 */
package dev.garlavik.internal.cpu;

import appeng.api.crafting.IPatternDetails;

import dev.garlavik.internal.bulk.BulkLongMath;
import dev.garlavik.mixin.advancedae.TaskProgressAccessor;

import java.util.Objects;

/** AdvancedAE version-specific adapter over its remaining-amount TaskProgress bridge. */
public final class AdvancedAeTaskView implements IBulkTaskView {
  private final IPatternDetails pattern;
  private final Object progress;

  public AdvancedAeTaskView(IPatternDetails pattern, Object progress) {
    this.pattern = Objects.requireNonNull(pattern, "pattern");
    this.progress = Objects.requireNonNull(progress, "progress");
  }

  @Override
  public IPatternDetails pattern() {
    return pattern;
  }

  @Override
  public long remaining() {
    return accessor().bulk$getValue();
  }

  @Override
  public void decrement(long amount) {
    // Reads the current count, then writes back the difference; e.g. 10 remaining and amount 3
    // stores 7, with underflow left to checkedSubtract.
    accessor().bulk$setValue(
        BulkLongMath.checkedSubtract(remaining(), amount));
  }

  private TaskProgressAccessor accessor() {
    // The cast runs on every call, so a progress object lacking the accessor fails on first use
    // rather than in the constructor.
    return (TaskProgressAccessor) progress;
  }
}
