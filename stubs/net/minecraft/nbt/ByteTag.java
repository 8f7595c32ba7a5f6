// Stand-in for the host's net.minecraft.nbt.ByteTag: a byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte data) implements NumericTag {
    public Number num() { return data; }
    public byte id() { return 1; }
    public void write(DataOutput out) throws IOException { out.writeByte(data); }
    public ByteTag m_6426_() { return this; }
    public String toString() { return data + "b"; }
}
