// Stand-in for Minecraft's NumericTag: the numeric NBT tags' shared readers.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number value();

    public long m_7046_() {
        return value().longValue();
    }

    public int m_7047_() {
        return value().intValue();
    }

    public short m_7053_() {
        return value().shortValue();
    }

    public byte m_7063_() {
        return value().byteValue();
    }

    public float m_7057_() {
        return value().floatValue();
    }

    public double m_7061_() {
        return value().doubleValue();
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && value().equals(((NumericTag) other).value());
    }

    @Override
    public int hashCode() {
        return value().hashCode();
    }

    @Override
    public String toString() {
        // Plain number here; Minecraft writes SNBT with a suffix, as in 1b or 5L.
        return String.valueOf(value());
    }
}
