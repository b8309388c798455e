/*
 * Exposes one task's pattern and remaining count, and lets callers decrement that count.
 */
package dev.garlavik.internal.cpu;

import appeng.api.crafting.IPatternDetails;

public interface IBulkTaskView {

    IPatternDetails pattern();

    long remaining();

    void decrement(long delta);
}
