// Stand-in for the host's net.minecraft.server.players.GameProfileCache: the profiles of players seen on
// this server, by UUID.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    /** get(uuid) */
    public Optional<GameProfile> m_11002_(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    /** The host's side: a player was seen. */
    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }
}
