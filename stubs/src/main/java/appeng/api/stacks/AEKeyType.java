// Stand-in for AE2's AEKeyType: a kind of key, found by its id when a key is read back from NBT.
package appeng.api.stacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKeyType {
    private static final Map<ResourceLocation, AEKeyType> TYPES = new ConcurrentHashMap<>();

    private final ResourceLocation id;

    protected AEKeyType(ResourceLocation id) {
        this.id = id;
        TYPES.put(id, this);
    }

    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    public static AEKeyType fluids() {
        return AEFluidKey.TYPE;
    }

    @Nullable
    public static AEKeyType fromId(ResourceLocation id) {
        items();
        fluids();
        return TYPES.get(id);
    }

    public ResourceLocation getId() {
        return id;
    }

    /** Reads a key of this type, null where the data names nothing known. */
    @Nullable
    public abstract AEKey loadKeyFromTag(CompoundTag tag);

    @Override
    public String toString() {
        return id.toString();
    }
}
