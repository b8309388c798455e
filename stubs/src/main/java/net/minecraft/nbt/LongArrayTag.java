// Stand-in for Minecraft's LongArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Not a list of LongTag here, unlike Minecraft's CollectionTag-based LongArrayTag.
 */
public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    /** The backing array. */
    public long[] m_128851_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
