// Stand-in for AE2's AEFluidKey: a fluid with its tag, compared by value.
package appeng.api.stacks;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEFluidKey extends RegisteredKey<Fluid> {
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "f")) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            return fromTag(tag);
        }
    };

    private AEFluidKey(Fluid fluid, @Nullable CompoundTag tag) {
        super(ForgeRegistries.FLUIDS, fluid, tag);
    }

    public static AEFluidKey of(Fluid fluid) {
        return new AEFluidKey(fluid, null);
    }

    public static AEFluidKey of(Fluid fluid, @Nullable CompoundTag tag) {
        return new AEFluidKey(fluid, tag);
    }

    /** The fluid and tag of a stack, null for an empty one. */
    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : of(stack.getFluid(), stack.getTag());
    }

    public FluidStack toStack(int amount) {
        return new FluidStack(value, amount, tag);
    }

    @Nullable
    public static AEFluidKey fromTag(CompoundTag data) {
        return fromTag(ForgeRegistries.FLUIDS, data, AEFluidKey::new);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }
}
