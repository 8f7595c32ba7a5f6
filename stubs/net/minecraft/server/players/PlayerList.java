// Stand-in for the host's net.minecraft.server.players.PlayerList: the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** getPlayer(uuid) */
    public ServerPlayer getPlayer(UUID uuid) { return m_11259_(uuid); }

    /** getPlayerCount() */
    public int m_11309_() {
        return players.size();
    }

    /** The server's view distance in chunks. */
    public int viewDistance = 10;

    /** getViewDistance() */
    public int m_11312_() {
        return viewDistance;
    }

    /** The profiles of the players that were ever online. */
    final GameProfileCache profileCache = new GameProfileCache();

    /** The host's side: a player joins (PlayerLoggedInEvent is posted) or leaves. */
    public void add(ServerPlayer player) {
        players.add(player);
        profileCache.add(player.m_36316_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The profile cache the server hands out. */
    public GameProfileCache profileCache() {
        return profileCache;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
