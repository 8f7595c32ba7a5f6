// Stand-in for the host's net.minecraft.core.NonNullList: a list that holds no nulls; one made
// with a size is fixed at that size and clear() resets it to its default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E def;

    protected NonNullList(List<E> list, E def) {
        this.list = list;
        this.def = def;
    }

    /** create: empty and growable */
    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), null); }

    /** withSize: n copies of the default */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int n, E def) {
        Object[] a = new Object[n];
        Arrays.fill(a, Objects.requireNonNull(def));
        return new NonNullList<>(Arrays.asList((E[]) a), def);
    }

    public E get(int i) { return list.get(i); }
    public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
    public E remove(int i) { return list.remove(i); }
    public int size() { return list.size(); }

    public void clear() {
        if (def == null) list.clear();
        else for (int i = 0; i < size(); i++) set(i, def);
    }
}
