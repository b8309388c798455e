/*
 * Mixin invoker exposing ElapsedTimeTracker's decrementItems, taking a long amount and key type,
 * for the bulk delivery code.
 */
package dev.garlavik.mixin.advancedae;

import appeng.api.stacks.AEKeyType;

import net.pedroksl.advanced_ae.common.logic.ElapsedTimeTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ElapsedTimeTracker.class, remap = false)
public interface ElapsedTimeTrackerAccessor {
    @Invoker(value = "decrementItems", remap = false)
    void bulk$decrementItems(long amount, AEKeyType keyType);
}
