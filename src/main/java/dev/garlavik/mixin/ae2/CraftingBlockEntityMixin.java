/*
 * Wraps the crafting block entity's breakCluster and updateStatus so the cluster's crafting logic
 * can hold off a teardown. At each HEAD, the logic receives an operation token and a continuation
 * that repeats the call, and the call is cancelled if bulk$beginTeardown returns false. Otherwise
 * the logic, or null when there is no cluster, is pushed onto a stack. The matching TAIL pops it
 * and calls bulk$endTeardown, so nested calls pair begin and end in last-in-first-out order.
 */
package dev.garlavik.mixin.ae2;

import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.internal.cpu.IBulkCpuLifecycle;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingBlockEntity.class, remap = false)
public abstract class CraftingBlockEntityMixin {

    @Shadow(remap = false)
    private CraftingCPUCluster cluster;

    /**
     * Separate token objects let the logic tell a break from a status update by identity.
     */
    @Unique
    private final Object bulk$breakOperation = new Object();

    @Unique
    private final Object bulk$statusOperation = new Object();

    @Unique
    private final List<IBulkCpuLifecycle> bulk$lifecycleStack = new ArrayList<>();

    @Shadow(remap = false)
    public abstract void breakCluster();

    @Shadow(remap = false)
    public abstract void updateStatus(CraftingCPUCluster replacement);

    @Inject(method = "breakCluster()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$beginBreak(CallbackInfo callback) {
        // Captures the current cluster, so a deferred continuation breaks only if the entity still
        // belongs to that same cluster.
        CraftingCPUCluster original = this.cluster;
        bulk$beginLifecycle(bulk$breakOperation, () -> {
            if (this.cluster == original) {
                this.breakCluster();
            }
        }, callback);
    }

    @Inject(method = "updateStatus(Lappeng/me/cluster/implementations/CraftingCPUCluster;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$beginStatus(CraftingCPUCluster replacement, CallbackInfo callback) {
        bulk$beginLifecycle(bulk$statusOperation, () -> this.updateStatus(replacement), callback);
    }

    @Unique
    private void bulk$beginLifecycle(Object operation, Runnable continuation, CallbackInfo callback) {
        // With no cluster, null is pushed so that the TAIL pop still has an entry to remove.
        IBulkCpuLifecycle lifecycle = this.cluster == null ? null : (IBulkCpuLifecycle) this.cluster.craftingLogic;
        if (lifecycle != null && !lifecycle.bulk$beginTeardown(operation, continuation)) {
            // A call cancelled at HEAD never reaches TAIL, so nothing is pushed for it and the
            // stack stays balanced.
            callback.cancel();
            return;
        }
        this.bulk$lifecycleStack.add(lifecycle);
    }

    @Inject(method = {
            "breakCluster()V",
            "updateStatus(Lappeng/me/cluster/implementations/CraftingCPUCluster;)V"
    }, at = @At("TAIL"), remap = false)
    private void bulk$endLifecycle(CallbackInfo callback) {
        // Pops the most recent entry, which belongs to the same call even when calls nest.
        IBulkCpuLifecycle lifecycle = this.bulk$lifecycleStack.remove(this.bulk$lifecycleStack.size() - 1);
        if (lifecycle != null) {
            lifecycle.bulk$endTeardown();
        }
    }
}
