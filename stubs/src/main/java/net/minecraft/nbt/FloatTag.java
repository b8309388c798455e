// Stand-in for Minecraft's FloatTag: only the members this mod calls.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }
}
