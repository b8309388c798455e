// Stand-in for Minecraft's IntArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Not a list of IntTag here, unlike Minecraft's CollectionTag-based IntArrayTag.
 */
public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** The backing array. */
    public int[] m_128648_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
