/*
 * Declares a quarantine query and paired begin and end calls for a CPU teardown.
 */
package dev.garlavik.internal.cpu;

public interface IBulkCpuLifecycle {
    boolean bulk$isQuarantined();

    boolean bulk$beginTeardown(Object owner, Runnable quiescenceCallback);

    void bulk$endTeardown();
}
