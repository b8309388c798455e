// Stand-in for AE2's GenericStack: a key with an amount, saved to NBT.
package appeng.api.stacks;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public record GenericStack(AEKey what, long amount) {
    public GenericStack {
        Objects.requireNonNull(what, "what");
    }

    public static CompoundTag writeTag(@Nullable GenericStack stack) {
        if (stack == null) {
            return new CompoundTag();
        }
        CompoundTag tag = stack.what.toTagGeneric();
        tag.m_128356_("#", stack.amount);
        return tag;
    }

    @Nullable
    public static GenericStack readTag(CompoundTag tag) {
        AEKey key = tag.isEmpty() ? null : AEKey.fromTagGeneric(tag);
        return key == null ? null : new GenericStack(key, tag.m_128454_("#"));
    }
}
