// Stand-in for Minecraft's ByteTag: only the members this mod calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }
}
