package com.ixtavel.recruits.api.governor;

import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPackets;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** API for external mods to access the governor of a claim. */
public final class GovernorAccess {

    private GovernorAccess() {
    }

    /**
     * Live state of the given claim, or null if there is no such claim or
     * the player is not allowed to access its governor data.
     */
    @Nullable
    public static GovernorContext forPlayer(ServerPlayer player, @Nullable UUID claimId, ResourceLocation moduleId) {
        // Both the access check and the claim lookup must succeed. Unlike forClaim, this path does
        // not require hasGovernor().
        ClaimGovernorData data = GovernorPackets.access(player, claimId, true);
        RecruitsClaim claim = GovernorManager.getClaim(claimId);
        if (data == null || claim == null) return null;
        // The context is built on the level returned by m_129783_() on the player's server, not on
        // the player's own level.
        return create(player.f_8924_.m_129783_(), claim, data, moduleId);
    }

    /**
     * Live state without player checks. Returns null when the claim is not governed.
     */
    @Nullable
    public static GovernorContext forClaim(ServerLevel overworld, @Nullable UUID claimId, ResourceLocation moduleId) {
        GovernorManager manager = GovernorManager.get();
        RecruitsClaim claim = GovernorManager.getClaim(claimId);
        if (manager == null || claim == null) return null;
        // Data is looked up by the claim's own UUID. Claims whose data has no governor give null.
        ClaimGovernorData data = manager.getData(claim.getUUID());
        if (data == null || !data.hasGovernor()) return null;
        return create(overworld, claim, data, moduleId);
    }

    /** Sends the claim's governor state to the player. */
    public static void sendUpdate(ServerPlayer player, UUID claimId) {
        GovernorPackets.sendUpdate(player, claimId);
    }

    private static GovernorContext create(ServerLevel overworld, RecruitsClaim claim,
                                          ClaimGovernorData data, ResourceLocation moduleId) {
        GovernorEntity governor = null;
        // The entity is used only if the ID is set, it resolves in this level to a GovernorEntity,
        // and it passes m_6084_(). Otherwise both governor and controller stay null.
        if (data.getGovernorId() != null
                && overworld.m_8791_(data.getGovernorId()) instanceof GovernorEntity g && g.m_6084_()) {
            governor = g;
        }
        // The controller comes from the entity, so it is null exactly when the governor is.
        return new GovernorContext(overworld, claim, data, moduleId, governor,
                governor != null ? governor.controller : null);
    }
}
