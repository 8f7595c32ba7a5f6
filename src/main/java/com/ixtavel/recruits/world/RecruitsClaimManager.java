package com.ixtavel.recruits.world;

import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.network.MessageToClientUpdateClaims;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;

/** The claims of the overworld, kept in the overworld's saved data. */
public class RecruitsClaimManager extends SavedData {

    private static final String DATA_NAME = "recruits_claims";

    private final Map<UUID, RecruitsClaim> claims = new LinkedHashMap<>();
    /** The overworld the manager was got from, whose players get the claims; null for a loaded copy. */
    @Nullable
    private ServerLevel level;

    public static RecruitsClaimManager get(ServerLevel overworld) {
        RecruitsClaimManager manager = overworld.m_8895_().m_164861_(RecruitsClaimManager::load, RecruitsClaimManager::new, DATA_NAME);
        manager.level = overworld;
        return manager;
    }

    public static RecruitsClaimManager load(CompoundTag nbt) {
        RecruitsClaimManager manager = new RecruitsClaimManager();
        // 10 = compound tag; claims that fail to load are dropped.
        ListTag list = nbt.m_128437_("claims", 10);
        for (int i = 0; i < list.size(); i++) {
            RecruitsClaim claim = RecruitsClaim.fromNBT(list.m_128728_(i));
            if (claim != null) manager.claims.put(claim.getUUID(), claim);
        }
        return manager;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (RecruitsClaim claim : claims.values()) list.add(claim.toNBT());
        nbt.m_128365_("claims", list);
        return nbt;
    }

    @Nullable
    public RecruitsClaim getClaim(UUID uuid) {
        return claims.get(uuid);
    }

    /** The claim holding the chunk; the first one added wins. */
    @Nullable
    public RecruitsClaim getClaim(ChunkPos pos) {
        for (RecruitsClaim claim : claims.values()) {
            if (claim.containsChunk(pos)) return claim;
        }
        return null;
    }

    public Collection<RecruitsClaim> getAllClaims() {
        return claims.values();
    }

    /** Adds the claim, or replaces the one with its uuid. */
    public void addOrUpdateClaim(RecruitsClaim claim) {
        claims.put(claim.getUUID(), claim);
        m_77762_();
        broadcastClaimsToAll();
    }

    public void broadcastClaimsToAll() {
        if (level != null) level.m_7654_().m_6846_().m_11314_().forEach(this::broadcastClaimsToPlayer);
    }

    /** The player's client gets all claims, with the factions' relations and the currency. */
    public void broadcastClaimsToPlayer(ServerPlayer player) {
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientUpdateClaims(this, FactionEvents.recruitsDiplomacyManager, FactionEvents.getCurrency()));
    }
}
