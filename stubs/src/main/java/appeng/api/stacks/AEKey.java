// Stand-in for AE2's AEKey: a resource compared by value, saved to NBT with its type.
package appeng.api.stacks;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    private static final String TYPE_TAG = "#c";

    public abstract AEKeyType getType();

    public abstract ResourceLocation getId();

    /** The key's own data, without its type. */
    public abstract CompoundTag toTag();

    public final CompoundTag toTagGeneric() {
        CompoundTag tag = toTag();
        tag.m_128359_(TYPE_TAG, getType().getId().toString());
        return tag;
    }

    /** Reads a key saved by toTagGeneric, null where its type or content is unknown. */
    @Nullable
    public static AEKey fromTagGeneric(CompoundTag tag) {
        ResourceLocation typeId = ResourceLocation.m_135820_(tag.m_128461_(TYPE_TAG));
        AEKeyType type = typeId == null ? null : AEKeyType.fromId(typeId);
        return type == null ? null : type.loadKeyFromTag(tag);
    }

    /** True where the stack holds this key. */
    public final boolean matches(@Nullable GenericStack stack) {
        return stack != null && stack.what().equals(this);
    }

    @Override
    public String toString() {
        return getId().toString();
    }
}
