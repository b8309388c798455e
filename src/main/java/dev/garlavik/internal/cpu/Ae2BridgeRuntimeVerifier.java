/*
 * Confirms that AE2's CPU logic, crafting job, elapsed-time tracker and task progress classes
 * implement the expected bridge and accessor interfaces, throwing IllegalStateException naming the
 * missing pair otherwise. Three targets are class literals; the nested TaskProgress is looked up
 * by its binary name, and a failed lookup is rethrown as IllegalStateException.
 */
package dev.garlavik.internal.cpu;

import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ElapsedTimeTracker;
import appeng.crafting.execution.ExecutingCraftingJob;

import dev.garlavik.mixin.ae2.ElapsedTimeTrackerAccessor;
import dev.garlavik.mixin.ae2.TaskProgressAccessor;

/** Fails early when the AE2 bridge mixins were not applied. */
public final class Ae2BridgeRuntimeVerifier {
  private Ae2BridgeRuntimeVerifier() {}

  public static void verify() {
    requireBridge(CraftingCpuLogic.class, IBulkCpuBridge.class);
    requireBridge(ExecutingCraftingJob.class, IBulkJobBridge.class);
    requireBridge(ElapsedTimeTracker.class, ElapsedTimeTrackerAccessor.class);
    try {
      requireBridge(Class.forName("appeng.crafting.execution.ExecutingCraftingJob$TaskProgress"),
          TaskProgressAccessor.class);
    } catch (ClassNotFoundException exception) {
      throw new IllegalStateException("AE2 TaskProgress class is unavailable", exception);
    }
  }

  private static void requireBridge(Class<?> target, Class<?> bridge) {
    // The check passes only if target implements or extends bridge.
    if (!bridge.isAssignableFrom(target))
      throw new IllegalStateException(bridge.getSimpleName() + " was not applied to " + target.getName());
  }
}
