package dev.garlavik.internal.cpu;

import java.util.List;

/**
 * AdvancedAeBridgeRuntimeVerifier requires this on the AdvancedAE CPU cluster.
 */
public interface IAdvancedAeCpuOwnerBridge {
  /** Snapshot of the CPU lifecycles owned by this object. */
  List<IBulkCpuLifecycle> bulk$snapshotOwnedCpuLifecycles();
}
