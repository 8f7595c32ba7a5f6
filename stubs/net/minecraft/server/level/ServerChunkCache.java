// Stand-in for the host's net.minecraft.server.level.ServerChunkCache: the chunks of a server level; every
// chunk counts as loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    /** chunkMap */
    public final ChunkMap f_8325_ = new ChunkMap();
    private final ChunkGenerator generator = new ChunkGenerator();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getGenerator() */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** getChunkNow(x, z): the loaded chunk, null when it is not loaded. */
    public LevelChunk m_7131_(int x, int z) {
        return level.m_6325_(x, z);
    }
}
