// Stand-in for the host's net.minecraft.nbt.IntTag: an int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int data) implements NumericTag {
    public Number num() { return data; }
    public byte id() { return 3; }
    public void write(DataOutput out) throws IOException { out.writeInt(data); }
    public IntTag m_6426_() { return this; }
    public String toString() { return data + ""; }
}
