// Stand-in for Forge's FluidStack: an amount of one fluid with its tag.
package net.minecraftforge.fluids;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack((Fluid) null, 0);

    @Nullable
    private final Fluid fluid;
    private final int amount;
    @Nullable
    private final CompoundTag tag;

    public FluidStack(@Nullable Fluid fluid, int amount) {
        this(fluid, amount, null);
    }

    public FluidStack(@Nullable Fluid fluid, int amount, @Nullable CompoundTag tag) {
        this.fluid = fluid;
        this.amount = amount;
        this.tag = tag == null || tag.isEmpty() ? null : tag.m_6426_();
    }

    /** The same fluid and tag with another amount. */
    public FluidStack(FluidStack stack, int amount) {
        this(stack.fluid, amount, stack.tag);
    }

    public boolean isEmpty() {
        return fluid == null || amount <= 0;
    }

    /** The fluid, null for an empty stack made without one. */
    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public FluidStack copy() {
        return new FluidStack(this, amount);
    }

    /** Same fluid and same tag, whatever the amounts. */
    public boolean isFluidEqual(FluidStack other) {
        return other != null && fluid == other.fluid && Objects.equals(tag, other.tag);
    }

    @Override
    public String toString() {
        return getAmount() + " " + (fluid == null ? "empty" : ForgeRegistries.FLUIDS.getKey(fluid));
    }
}
