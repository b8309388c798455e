/*
 * Exposes the tracker's private decrementItems, which takes an amount and key type, for calls from
 * outside the tracker.
 */
package dev.garlavik.mixin.ae2;

import appeng.api.stacks.AEKeyType;
import appeng.crafting.execution.ElapsedTimeTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ElapsedTimeTracker.class, remap = false)
public interface ElapsedTimeTrackerAccessor {
	@Invoker(value = "decrementItems", remap = false)
	void bulk$decrementItems(long amount, AEKeyType keyType);
}
