/*
 * When AdvancedAE is loaded and compatible, confirms that its CPU logic, crafting job,
 * elapsed-time tracker, task progress, cluster and block entity classes implement the expected
 * bridge and accessor interfaces, throwing IllegalStateException on the first one that does not.
 * Every AdvancedAE class and accessor is resolved by name through Class.forName, so this class
 * holds no direct reference to them, and a missing class is rethrown as IllegalStateException
 * wrapping the ClassNotFoundException.
 */
package dev.garlavik.internal.cpu;

import dev.garlavik.internal.compat.AdvancedAeCompatibility;

public final class AdvancedAeBridgeRuntimeVerifier {
  private static final String LOGIC = "net.pedroksl.advanced_ae.common.logic.AdvCraftingCPULogic";
  private static final String JOB = "net.pedroksl.advanced_ae.common.logic.ExecutingCraftingJob";
  private static final String ELAPSED =
      "net.pedroksl.advanced_ae.common.logic.ElapsedTimeTracker";
  private static final String TASK =
      JOB + "$TaskProgress";
  private static final String CLUSTER =
      "net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster";
  private static final String BLOCK_ENTITY =
      "net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity";

  private AdvancedAeBridgeRuntimeVerifier() {}

  public static void verifyIfLoaded() {
    // Without a compatible AdvancedAE the method returns before any name lookup, so none of these
    // classes has to exist.
    if (!AdvancedAeCompatibility.isLoadedAndCompatible()) return;
    try {
      requireBridge(
          Class.forName(LOGIC), IBulkCpuBridge.class);
      requireBridge(
          Class.forName(JOB), IBulkJobBridge.class);
      requireBridge(
          Class.forName(ELAPSED),
          Class.forName(
              "dev.garlavik.mixin.advancedae.ElapsedTimeTrackerAccessor"));
      requireBridge(
          Class.forName(TASK),
          Class.forName(
              "dev.garlavik.mixin.advancedae.TaskProgressAccessor"));
      requireBridge(
          Class.forName(CLUSTER), IAdvancedAeLifecycleBridge.class);
      // The cluster is checked twice because it must carry both the lifecycle bridge and the
      // CPU-owner bridge.
      requireBridge(
          Class.forName(CLUSTER), IAdvancedAeCpuOwnerBridge.class);
      requireBridge(
          Class.forName(BLOCK_ENTITY), IAdvancedAeLifecycleBridge.class);
    } catch (ClassNotFoundException exception) {
      throw new IllegalStateException(
          "AdvancedAE 1.3.5 compatibility target is unavailable", exception);
    }
  }

  /**
   * isAssignableFrom is true only when target implements or extends bridge, which is how an
   * applied bridge interface shows up at runtime.
   */
  private static void requireBridge(Class<?> target, Class<?> bridge) {
    if (!bridge.isAssignableFrom(target))
      throw new IllegalStateException(
          bridge.getSimpleName() + " was not applied to " + target.getName());
  }
}
