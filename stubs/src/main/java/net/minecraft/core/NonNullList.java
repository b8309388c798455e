// Stand-in for Minecraft's NonNullList: a list that refuses null elements.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Unlike Minecraft's NonNullList, this keeps no default element, so clear empties the list rather
 * than refilling it.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> elements = new ArrayList<>();

    /** Host: a list holding these elements. */
    public static <E> NonNullList<E> copyOf(Collection<? extends E> elements) {
        NonNullList<E> list = new NonNullList<>();
        list.addAll(elements);
        return list;
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public E set(int index, E element) {
        return elements.set(index, Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, E element) {
        elements.add(index, Objects.requireNonNull(element));
    }

    @Override
    public E remove(int index) {
        return elements.remove(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
