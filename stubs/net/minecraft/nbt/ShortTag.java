// Stand-in for the host's net.minecraft.nbt.ShortTag: a short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short data) implements NumericTag {
    public Number num() { return data; }
    public byte id() { return 2; }
    public void write(DataOutput out) throws IOException { out.writeShort(data); }
    public ShortTag m_6426_() { return this; }
    public String toString() { return data + "s"; }
}
