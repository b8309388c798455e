// Stand-in for AE2's AEFluidKey: a fluid with its tag, compared by value.
package appeng.api.stacks;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEFluidKey extends AEKey {
    public static final long AMOUNT_BUCKET = 1000;

    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "f"), 8000) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            return fromTag(tag);
        }
    };

    private final Fluid fluid;
    @Nullable
    private final CompoundTag tag;

    private AEFluidKey(Fluid fluid, @Nullable CompoundTag tag) {
        this.fluid = fluid;
        this.tag = tag;
    }

    public static AEFluidKey of(Fluid fluid) {
        return new AEFluidKey(fluid, null);
    }

    public static AEFluidKey of(Fluid fluid, @Nullable CompoundTag tag) {
        return new AEFluidKey(fluid, tag == null || tag.isEmpty() ? null : tag.m_6426_());
    }

    /** The fluid and tag of a stack, null for an empty one. */
    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : of(stack.getFluid(), stack.getTag());
    }

    public FluidStack toStack(int amount) {
        return new FluidStack(fluid, amount, tag);
    }

    @Nullable
    public static AEFluidKey fromTag(CompoundTag data) {
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("id"));
        Fluid fluid = id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
        if (fluid == null) {
            return null;
        }
        return of(fluid, data.m_128425_("tag", 10) ? data.m_128469_("tag") : null);
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public ResourceLocation getId() {
        return Objects.requireNonNull(ForgeRegistries.FLUIDS.getKey(fluid), "unregistered fluid");
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag data = new CompoundTag();
        data.m_128359_("id", getId().toString());
        if (tag != null) {
            data.m_128365_("tag", tag.m_6426_());
        }
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AEFluidKey key && fluid == key.fluid && Objects.equals(tag, key.tag);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(fluid) + Objects.hashCode(tag);
    }
}
