// Stand-in for the host's net.minecraft.world.level.ChunkPos: a 16x16 column of blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** x, z: chunk coordinates */
    public final int f_45578_, f_45579_;
    public final int x, z;

    public ChunkPos(int x, int z) {
        this.f_45578_ = this.x = x;
        this.f_45579_ = this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public ChunkPos(long packed) { this(m_45592_(packed), m_45602_(packed)); }

    /** asLong(x, z): x in the low 32 bits, z in the high */
    public static long m_45589_(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
    /** asLong(BlockPos): of the chunk the block lies in */
    public static long m_151388_(BlockPos pos) { return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /** getX(long) */
    public static int m_45592_(long packed) { return (int) packed; }
    /** getZ(long) */
    public static int m_45602_(long packed) { return (int) (packed >>> 32); }

    /** toLong */
    public long m_45588_() { return m_45589_(x, z); }
    /** getMinBlockX */
    public int m_45604_() { return x << 4; }
    /** getMinBlockZ */
    public int m_45605_() { return z << 4; }
    /** getMaxBlockX */
    public int m_45608_() { return (x << 4) + 15; }
    /** getMaxBlockZ */
    public int m_45609_() { return (z << 4) + 15; }
    /** getMiddleBlockX */
    public int m_151390_() { return (x << 4) + 8; }
    /** getMiddleBlockZ */
    public int m_151393_() { return (z << 4) + 8; }
    /** getMiddleBlockPosition(y) */
    public BlockPos m_151394_(int y) { return new BlockPos(m_151390_(), y, m_151393_()); }

    public static long asLong(int x, int z) { return m_45589_(x, z); }
    public long toLong() { return m_45588_(); }
    public int getMinBlockX() { return m_45604_(); }
    public int getMinBlockZ() { return m_45605_(); }
    public int getMaxBlockX() { return m_45608_(); }
    public int getMaxBlockZ() { return m_45609_(); }
    public int getMiddleBlockX() { return m_151390_(); }
    public int getMiddleBlockZ() { return m_151393_(); }

    public boolean equals(Object o) { return o instanceof ChunkPos c && x == c.x && z == c.z; }
    /**
     * Hashes the packed long, while vanilla mixes x and z with its own multiply-add formula, so
     * hash values differ from the game's even though equality agrees.
     */
    public int hashCode() { return Long.hashCode(m_45588_()); }
    public String toString() { return "[" + x + ", " + z + "]"; }
}
