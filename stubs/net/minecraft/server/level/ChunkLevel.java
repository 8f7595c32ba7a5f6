// Stand-in for the host's net.minecraft.server.level.ChunkLevel: the ticket level of a chunk; the lower, the
// more loaded. 33 is a full chunk, above it the chunk is out of the loaded range.
package net.minecraft.server.level;

public class ChunkLevel {
    /** fullStatus(level) */
    public static FullChunkStatus m_287264_(int level) {
        if (level <= 31) return FullChunkStatus.ENTITY_TICKING;
        if (level == 32) return FullChunkStatus.BLOCK_TICKING;
        return level == 33 ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
    }
}
