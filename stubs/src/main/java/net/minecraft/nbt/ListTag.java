// Stand-in for Minecraft's ListTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();
    private byte elementType = TAG_END;

    @Override
    public Tag get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int index, Tag tag) {
        // An EndTag is accepted here and leaves the type unset; Minecraft refuses end tags.
        if (elementType == TAG_END) {
            elementType = tag.m_7060_();
        } else if (elementType != tag.m_7060_()) {
            throw new UnsupportedOperationException("list of " + elementType + " cannot hold " + tag.m_7060_());
        }
        elements.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // No type check here; Minecraft's set throws UnsupportedOperationException for another
        // type.
        return elements.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = elements.remove(index);
        if (elements.isEmpty()) {
            elementType = TAG_END;
        }
        return removed;
    }

    /** getCompound(index) */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The element type id. */
    public byte m_7264_() {
        return elementType;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag element : elements) {
            copy.add(element.m_6426_());
        }
        return copy;
    }
}
