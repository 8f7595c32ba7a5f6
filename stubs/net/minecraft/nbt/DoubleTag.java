// Stand-in for the host's net.minecraft.nbt.DoubleTag: a double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Record equality compares the doubles as Double.compare does, so NaN equals NaN and 0.0 differs
 * from -0.0, unlike the host's ==.
 */
public record DoubleTag(double data) implements NumericTag {
    public Number num() { return data; }
    public byte id() { return 6; }
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    public DoubleTag m_6426_() { return this; }
    public String toString() { return data + "d"; }
}
