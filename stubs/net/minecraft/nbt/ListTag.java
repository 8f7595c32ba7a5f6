// Stand-in for the host's net.minecraft.nbt.ListTag: a list of tags that all have the same type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    /** Type id of the elements; 0 while the list is empty. */
    byte type;

    public byte id() { return 9; }

    public byte elementType() { return list.isEmpty() ? 0 : type; }

    public int size() { return list.size(); }

    public Tag get(int i) { return list.get(i); }

    public Tag set(int i, Tag t) {
        check(t);
        return list.set(i, t);
    }

    public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    public Tag remove(int i) { return list.remove(i); }

    private void check(Tag t) {
        if (!list.isEmpty() && t.id() != type) throw new UnsupportedOperationException("tag type " + t.id() + " in a list of " + type);
        type = t.id();
    }

    /** getCompound(i): an empty compound when the element is no compound. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag getCompound(int i) { return m_128728_(i); }

    /** getString(i) */
    public String m_128778_(int i) {
        return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.data() : "";
    }

    /** getIntArray(i) */
    public int[] m_128767_(int i) {
        return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? a.data() : new int[0];
    }

    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
