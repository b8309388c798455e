/*
 * Lets the crafting CPU cluster's logic defer destroy. At HEAD of a cluster not yet destroyed,
 * bulk$beginTeardown receives a destroy token and destroy itself as the continuation, and the call
 * is cancelled if it returns false. At TAIL the logic is told the teardown ended.
 */
package dev.garlavik.mixin.ae2;

import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.internal.cpu.IBulkCpuLifecycle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingCPUCluster.class, remap = false)
public abstract class CraftingCPUClusterMixin {

    @Shadow(remap = false)
    @Final
    public CraftingCpuLogic craftingLogic;

    @Shadow(remap = false)
    private boolean isDestroyed;

    /**
     * Its identity tells the logic that the teardown comes from destroy and not from another
     * operation.
     */
    @Unique
    private final Object bulk$destroyOperation = new Object();

    @Shadow(remap = false)
    public abstract void destroy();

    @Inject(method = "destroy()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bulk$beginDestroy(CallbackInfo callback) {
        if (!this.isDestroyed
                && !((IBulkCpuLifecycle) this.craftingLogic).bulk$beginTeardown(
                        this.bulk$destroyOperation, this::destroy)) {
            callback.cancel();
        }
    }

    /**
     * Runs only when destroy was not cancelled at HEAD.
     */
    @Inject(method = "destroy()V", at = @At("TAIL"), remap = false)
    private void bulk$endDestroy(CallbackInfo callback) {
        ((IBulkCpuLifecycle) this.craftingLogic).bulk$endTeardown();
    }
}
