// Stand-in for Minecraft's CompoundTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so getAllKeys and forEach run in put order; Minecraft's
     * CompoundTag holds a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** put */
    @Nullable
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    /** putByte */
    public void m_128344_(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    /** putByteArray */
    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    /** get */
    @Nullable
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** The type id under the key, 0 where there is none. */
    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    /** contains(key, type); type 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    /** contains(key) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    private NumericTag number(String key) {
        return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null;
    }

    /** getByte */
    public byte m_128445_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.m_7063_();
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.m_7047_();
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.m_7046_();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** getString */
    public String m_128461_(String key) {
        return m_128425_(key, TAG_STRING) ? ((StringTag) tags.get(key)).m_7916_() : "";
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        return m_128425_(key, TAG_BYTE_ARRAY) ? ((ByteArrayTag) tags.get(key)).m_128227_() : new byte[0];
    }

    /** getCompound: an empty compound, not kept, where there is none. */
    public CompoundTag m_128469_(String key) {
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    /** getList: an empty list where there is none or its elements have another type. */
    public ListTag m_128437_(String key, int elementType) {
        if (m_128425_(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == elementType) {
                return list;
            }
        }
        return new ListTag();
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** copy */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.m_6426_()));
        return copy;
    }

    /** merge: copies the other's entries in, merging nested compounds. */
    public CompoundTag m_128391_(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag nested && tags.get(key) instanceof CompoundTag own) {
                own.m_128391_(nested);
            } else {
                tags.put(key, value.m_6426_());
            }
        });
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Gives the map's {key=value} form here, unlike Minecraft, which prints SNBT as
        // {key:value}.
        return tags.toString();
    }
}
