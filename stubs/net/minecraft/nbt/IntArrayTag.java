// Stand-in for the host's net.minecraft.nbt.IntArrayTag: an array of int values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public record IntArrayTag(int[] data) implements Tag {
    public IntArrayTag(List<? extends Number> list) { this(list.stream().mapToInt(Number::intValue).toArray()); }
    public byte id() { return 11; }
    public int size() { return data.length; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
    public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    public int hashCode() { return Arrays.hashCode(data); }
    public String toString() { return Arrays.toString(data); }
}
