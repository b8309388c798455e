// Stand-in for Minecraft's ByteArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Lacks Minecraft's SNBT toString, so printing gives the plain Object form.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    /** The backing array. */
    public byte[] m_128227_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
