// Stand-in for the host's net.minecraft.nbt.Tag: one value of the binary NBT format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    // Type ids of the format: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array,
    // 8 string, 9 list, 10 compound, 11 int array, 12 long array (0 ends a compound).
    int TAG_COMPOUND = 10;

    byte id();

    /** Writes the payload (no type id, no name). */
    void write(DataOutput out) throws IOException;

    /** copy */
    Tag m_6426_();
}
