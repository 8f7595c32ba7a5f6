// Stand-in for the host's net.minecraft.nbt.LongArrayTag: an array of long values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public record LongArrayTag(long[] data) implements Tag {
    public LongArrayTag(List<? extends Number> list) { this(list.stream().mapToLong(Number::longValue).toArray()); }
    public byte id() { return 12; }
    public int size() { return data.length; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    public int hashCode() { return Arrays.hashCode(data); }
    public String toString() { return Arrays.toString(data); }
}
