// Stand-in for the host's net.minecraft.nbt.LongTag: a long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long data) implements NumericTag {
    public Number num() { return data; }
    public byte id() { return 4; }
    public void write(DataOutput out) throws IOException { out.writeLong(data); }
    public LongTag m_6426_() { return this; }
    public String toString() { return data + "L"; }

    /** valueOf */
    public static LongTag m_128882_(long v) { return new LongTag(v); }
}
