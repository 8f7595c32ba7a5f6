// Stand-in for the host's net.minecraft.nbt.ByteArrayTag: an array of byte values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record ByteArrayTag(byte[] data) implements Tag {
    public byte id() { return 7; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }
    public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * This prints the bytes as in [1, 2], whereas the host's tag prints its SNBT form, [B;1B,2B].
     */
    public String toString() { return Arrays.toString(data); }
}
