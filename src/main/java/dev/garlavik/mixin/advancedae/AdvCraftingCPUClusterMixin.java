/*
 * Adds two guards to the advanced crafting CPU cluster: killCpu is skipped for a CPU whose
 * crafting logic reports quarantine, and destroy runs only once every active CPU's lifecycle
 * accepts teardown. The block entity mixin also calls the snapshot method to reach the cluster's
 * CPU lifecycles. Teardowns begun at destroy's HEAD are stacked and released at TAIL.
 */
package dev.garlavik.mixin.advancedae;

import dev.garlavik.internal.cpu.IAdvancedAeCpuOwnerBridge;
import dev.garlavik.internal.cpu.IAdvancedAeLifecycleBridge;
import dev.garlavik.internal.cpu.IBulkCpuLifecycle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes {@code killCpu} and {@code destroy()} quarantine-aware and cancellable.
 *
 *   - HEAD inject on {@code killCpu} cancels the call when the target CPU
 *     is currently quarantined.
 *   - HEAD inject on {@code destroy} begins teardown on every active CPU,
 *     with {@code destroy} as the continuation, and cancels the method if
 *     any CPU refuses. Acquired teardowns are released at TAIL.
 */
@Mixin(value = AdvCraftingCPUCluster.class, remap = false)
public abstract class AdvCraftingCPUClusterMixin
        implements IAdvancedAeLifecycleBridge, IAdvancedAeCpuOwnerBridge {
    @Shadow @Final private HashMap<UUID, AdvCraftingCPU> activeCpus;
    @Shadow private boolean isDestroyed;

    @Shadow public abstract void destroy();

    /**
     * Identity token telling each lifecycle that the teardown belongs to destroy.
     */
    @Unique private final Object bulk$destroyOperation = new Object();
    @Unique
    private final Deque<List<IBulkCpuLifecycle>> bulk$destroyStack =
            new ArrayDeque<>();

    @Inject(method = "killCpu(Ljava/util/UUID;Z)V", at = @At("HEAD"),
            cancellable = true)
    private void bulk$retainQuarantinedCpu(UUID id, boolean force,
                                           CallbackInfo callback) {
        // An unknown id yields null and the kill proceeds unchanged; only a present, quarantined
        // CPU is retained.
        AdvCraftingCPU cpu = this.activeCpus.get(id);
        if (cpu != null && ((IBulkCpuLifecycle) cpu.craftingLogic).bulk$isQuarantined()) {
            callback.cancel();
        }
    }

    @Override
    public List<IBulkCpuLifecycle> bulk$snapshotOwnedCpuLifecycles() {
        // Builds a fresh list on each call, so callers iterate a copy rather than the map; each
        // entry is the CPU's crafting logic cast to the lifecycle interface.
        var result = new ArrayList<IBulkCpuLifecycle>(this.activeCpus.size());
        for (AdvCraftingCPU cpu : this.activeCpus.values()) {
            result.add((IBulkCpuLifecycle) cpu.craftingLogic);
        }
        return result;
    }

    @Inject(method = "destroy()V", at = @At("HEAD"), cancellable = true)
    private void bulk$beginDestroy(CallbackInfo ci) {
        // Already destroyed: acquire nothing.
        if (this.isDestroyed) return;

        var owned = this.bulk$snapshotOwnedCpuLifecycles();
        ArrayList<IBulkCpuLifecycle> acquired = new ArrayList<>(owned.size());
        for (IBulkCpuLifecycle lifecycle : owned) {
            // The continuation is destroy itself, so a replay re-enters this HEAD guard and is
            // stopped by the isDestroyed check if destruction already finished.
            if (!lifecycle.bulk$beginTeardown(this.bulk$destroyOperation, this::destroy)) {
                bulk$release(acquired);
                ci.cancel();
                return;
            }
            acquired.add(lifecycle);
        }
        // Pushed only when every CPU accepted; a cancelled call skips TAIL, so refused attempts
        // leave the stack untouched.
        this.bulk$destroyStack.push(acquired);
    }

    @Inject(method = "destroy()V", at = @At("TAIL"))
    private void bulk$endDestroy(CallbackInfo ci) {
        bulk$release(this.bulk$destroyStack.pop());
    }

    @Unique
    private static void bulk$release(List<IBulkCpuLifecycle> acquired) {
        // Reverse order ends teardowns last-in first-out, mirroring acquisition.
        for (int index = acquired.size() - 1; index >= 0; index--) {
            acquired.get(index).bulk$endTeardown();
        }
    }
}
