// Stand-in for Minecraft's DoubleTag: only the members this mod calls.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }
}
