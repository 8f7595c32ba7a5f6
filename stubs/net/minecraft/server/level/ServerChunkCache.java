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

    /** The host's side: the region tickets asked for, as "type chunkX chunkZ distance". */
    public final java.util.List<String> tickets = new java.util.ArrayList<>();

    /** addRegionTicket(type, chunk, distance, value): records the ticket and loads the chunk. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos chunk, int distance, T value) {
        tickets.add(type + " " + chunk.f_45578_ + " " + chunk.f_45579_ + " " + distance);
        level.loadChunk(chunk.f_45578_, chunk.f_45579_);
    }

    /** getChunkNow(x, z): the loaded chunk, null when it is not loaded. */
    public LevelChunk m_7131_(int x, int z) {
        return level.m_7232_(x, z) ? level.m_6325_(x, z) : null;
    }
}
