// Stand-in for Minecraft's LongTag: only the members this mod calls.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }
}
