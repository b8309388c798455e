/*
 * Runs the crafting block entity's two cluster-replacement methods only after every CPU lifecycle
 * of the current cluster accepts teardown. At HEAD, each CPU gets an operation token and a replay
 * continuation. One refusal releases the CPUs already taken and cancels the call. Accepted lists
 * are stacked at HEAD and released at TAIL.
 */
package dev.garlavik.mixin.advancedae;

import dev.garlavik.internal.cpu.IAdvancedAeCpuOwnerBridge;
import dev.garlavik.internal.cpu.IAdvancedAeLifecycleBridge;
import dev.garlavik.internal.cpu.IBulkCpuLifecycle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards AdvancedAE's two cluster replacement entrypoints, {@code breakCluster}
 * and {@code updateStatus}. Every CPU owned by the current cluster participates.
 */
@Mixin(value = AdvCraftingBlockEntity.class, remap = false)
public abstract class AdvCraftingBlockEntityMixin implements IAdvancedAeLifecycleBridge {
    @Shadow
    private AdvCraftingCPUCluster cluster;

    /**
     * Identity token passed to each CPU for a breakCluster teardown, distinct from the status
     * token so lifecycles can tell the two operations apart.
     */
    @Unique
    private final Object bulk$breakOperation = new Object();

    @Unique
    private final Object bulk$statusOperation = new Object();

    /**
     * One entry per guarded call in progress; HEAD pushes and TAIL pops, so a nested guarded call
     * releases its own CPUs, not the outer call's.
     */
    @Unique
    private final Deque<List<IBulkCpuLifecycle>> bulk$lifecycleStack = new ArrayDeque<>();

    @Shadow
    public abstract void breakCluster();

    @Shadow
    public abstract void updateStatus(AdvCraftingCPUCluster replacement);

    @Inject(method = "breakCluster()V", at = @At("HEAD"), cancellable = true)
    private void bulk$beginBreak(CallbackInfo callback) {
        // Captured so a later replay runs only against the same cluster; if the field was replaced
        // meanwhile, the continuation does nothing.
        AdvCraftingCPUCluster original = cluster;
        bulk$beginLifecycle(bulk$breakOperation, () -> {
            if (cluster == original) {
                breakCluster();
            }
        }, callback);
    }

    @Inject(
            method = "updateStatus(Lnet/pedroksl/advanced_ae/common/cluster/AdvCraftingCPUCluster;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void bulk$beginStatus(AdvCraftingCPUCluster replacement, CallbackInfo callback) {
        AdvCraftingCPUCluster original = cluster;
        bulk$beginLifecycle(bulk$statusOperation, () -> {
            if (cluster == original) {
                updateStatus(replacement);
            }
        }, callback);
    }

    @Unique
    private void bulk$beginLifecycle(Object operation, Runnable continuation, CallbackInfo callback) {
        // The empty list keeps the stack balanced for the TAIL pop, which still runs because the
        // call is not cancelled.
        if (cluster == null) {
            bulk$lifecycleStack.push(List.of());
            return;
        }

        List<IBulkCpuLifecycle> ownedCpus = ((IAdvancedAeCpuOwnerBridge) cluster).bulk$snapshotOwnedCpuLifecycles();
        ArrayList<IBulkCpuLifecycle> acquired = new ArrayList<>(ownedCpus.size());
        for (IBulkCpuLifecycle lifecycle : ownedCpus) {
            // With two CPUs where the second refuses, the first is released and the call
            // cancelled; nothing is pushed, and a cancelled HEAD skips TAIL.
            if (!lifecycle.bulk$beginTeardown(operation, continuation)) {
                bulk$release(acquired);
                callback.cancel();
                return;
            }
            acquired.add(lifecycle);
        }
        bulk$lifecycleStack.push(acquired);
    }

    @Inject(
            method = {"breakCluster()V", "updateStatus(Lnet/pedroksl/advanced_ae/common/cluster/AdvCraftingCPUCluster;)V"},
            at = @At("TAIL"))
    private void bulk$endLifecycle(CallbackInfo callback) {
        bulk$release(bulk$lifecycleStack.pop());
    }

    @Unique
    private static void bulk$release(List<IBulkCpuLifecycle> acquired) {
        // Releases in reverse acquisition order, last begun first ended.
        for (int index = acquired.size() - 1; index >= 0; index--) {
            acquired.get(index).bulk$endTeardown();
        }
    }
}
