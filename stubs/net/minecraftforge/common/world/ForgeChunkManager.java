// Stand-in for the host's net.minecraftforge.common.world.ForgeChunkManager: mods' forced-chunk tickets,
// recorded per level by mod, owner (a UUID or an entity's UUID) and whether the chunk ticks. A new ticket
// loads the chunk if the host had unloaded it.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class ForgeChunkManager {
    private record Ticket(String modId, UUID owner, long chunk, boolean ticking) {
    }

    private static final Map<ServerLevel, Set<Ticket>> TICKETS = new HashMap<>();

    private ForgeChunkManager() {
    }

    /** Adds (add) or removes a ticket; true when that changed the recorded tickets. */
    public static synchronized boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Ticket ticket = new Ticket(modId, owner, ChunkPos.m_45589_(chunkX, chunkZ), ticking);
        Set<Ticket> tickets = TICKETS.computeIfAbsent(level, l -> new HashSet<>());
        if (add) level.loadChunk(chunkX, chunkZ);
        return add ? tickets.add(ticket) : tickets.remove(ticket);
    }

    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return forceChunk(level, modId, owner.m_20148_(), chunkX, chunkZ, add, ticking);
    }

    /** The host's side (for a test): whether any ticket forces the chunk. */
    public static synchronized boolean isForced(ServerLevel level, int chunkX, int chunkZ) {
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        return TICKETS.getOrDefault(level, Set.of()).stream().anyMatch(t -> t.chunk() == chunk);
    }
}
