// Stand-in for Minecraft's IntTag: only the members this mod calls.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
    }
}
