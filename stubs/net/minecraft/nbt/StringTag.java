// Stand-in for the host's net.minecraft.nbt.StringTag: a text value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String data) implements Tag {
    /** valueOf */
    public static StringTag m_129297_(String s) { return new StringTag(s); }
    public byte id() { return 8; }
    public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    public StringTag m_6426_() { return this; }
    /**
     * Quotes the text without escaping anything; the game's StringTag escapes quotes and
     * backslashes.
     */
    public String toString() { return '"' + data + '"'; }
}
