// Stand-in for the host's net.minecraft.nbt.NumericTag: a tag holding a number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number num();

    /** getAsLong */
    default long m_7046_() { return num().longValue(); }
}
