/*
 * Adapts one AE2 task to IBulkTaskView, keeping the pattern as given and reading or writing the
 * remaining count through the progress object seen as a TaskProgressAccessor.
 */
package dev.garlavik.internal.cpu;

import appeng.api.crafting.IPatternDetails;

import dev.garlavik.internal.bulk.BulkLongMath;
import dev.garlavik.mixin.ae2.TaskProgressAccessor;

import java.util.Objects;

/** AE2 version-specific adapter over the remaining-amount bridge field. */
public final class Ae2TaskView implements IBulkTaskView {
  private final IPatternDetails pattern;
  private final Object progress;

  public Ae2TaskView(IPatternDetails pattern, Object progress) {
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
    // Read then write, not one atomic step: e.g. remaining 5 and amount 2 stores 3, with underflow
    // left to checkedSubtract.
    accessor().bulk$setValue(
        BulkLongMath.checkedSubtract(remaining(), amount));
  }

  private TaskProgressAccessor accessor() {
    // Cast on each call, so a wrong progress type surfaces on first use, not at construction.
    return (TaskProgressAccessor) progress;
  }
}
