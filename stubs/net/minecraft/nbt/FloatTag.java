// Stand-in for the host's net.minecraft.nbt.FloatTag: a float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Record equality compares the floats as Float.compare does, so NaN equals NaN and 0.0f differs
 * from -0.0f, unlike the host's ==.
 */
public record FloatTag(float data) implements NumericTag {
    public Number num() { return data; }
    public byte id() { return 5; }
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    public FloatTag m_6426_() { return this; }
    public String toString() { return data + "f"; }
}
