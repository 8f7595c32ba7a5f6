package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Promotes a recruit to the governor of the claim it stands on: validation and setup.
 */
public final class GovernorPromotion {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GovernorPromotion() {
    }

    /**
     * Checks whether the promotion is permitted. Returns the claim on success, otherwise tells
     * the player why and returns {@code null}.
     */
    @Nullable
    public static RecruitsClaim validate(AbstractRecruitEntity recruit, ServerPlayer player) {
        GovernorManager manager = GovernorManager.get();
        // Without a manager the promotion is refused silently.
        if (manager == null) {
            return null;
        }

        // only own recruits outside a garrison can be promoted
        if (!player.m_20148_().equals(recruit.getOwnerUUID()) || recruit.isGarrison()) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_not_own",
                    recruit.m_7755_().getString()));
            return null;
        }

        // Another dimension is reported with the same no-claim message.
        if (recruit.m_20193_().m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237115_("chat.recruits.governor.promote_no_claim"));
            return null;
        }

        RecruitsClaim claim = GovernorManager.getClaimAt(recruit.m_20193_(), recruit.m_20183_());
        if (claim == null) {
            player.m_213846_(Component.m_237115_("chat.recruits.governor.promote_no_claim"));
            return null;
        }

        if (!GovernorManager.isClaimOwner(claim, player.m_20148_())) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_not_owner", claim.getName()));
            return null;
        }

        // the claim needs an owning faction that the player belongs to
        if (claim.getOwnerFaction() == null || !GovernorManager.isFactionMember(claim.getOwnerFactionStringID(), player.m_20148_())) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_not_in_faction", claim.getName()));
            return null;
        }

        // A claim that was never governed gets an empty record here.
        ClaimGovernorData existing = manager.getOrCreate(claim.getUUID());
        if (existing.hasGovernor()) {
            // only a dead governor frees the office; an unloaded one still holds it
            ServerLevel level = (ServerLevel) recruit.m_20193_();
            // A governor not found in this level falls to the refusal branch and keeps the office.
            Entity entity = level.m_8791_(existing.getGovernorId());
            if (entity != null && !entity.m_6084_()) {
                // This is cleared during validation, so the dead governor's office is freed even
                // if setup never runs.
                existing.clearGovernor();
            } else {
                player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_has_governor",
                        claim.getName(), existing.getGovernorName()));
                return null;
            }
        }

        return claim;
    }

    /**
     * Performs the promotion on a validated claim: the governor replaces the recruit and takes
     * the claim's office, with the recruit's position as home.
     */
    public static void setup(GovernorEntity governor, AbstractRecruitEntity recruit, RecruitsClaim claim, ServerPlayer player) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null) {
            return;
        }

        ServerLevel level = (ServerLevel) recruit.m_20193_();
        UUID groupUUID = recruit.getGroup();

        // the governor belongs to no group and does not take orders
        governor.setGroupUUID(null);
        governor.setGovernedClaim(claim.getUUID());
        // The home and hold positions are read from the recruit before it is removed.
        governor.setHomePos(recruit.m_20183_());
        governor.setListen(false);
        governor.setAggroState(0);

        governor.setHoldPos(recruit.m_20182_());
        governor.setFollowState(3);

        // replace the recruit in the world with the governor
        recruit.m_146870_();
        level.m_7967_(governor);

        ClaimGovernorData data = manager.getOrCreate(claim.getUUID());
        // This overwrites whatever governor the record holds, relying on validate just before.
        // Unlike appoint, it records no governor level and does not reset the controller.
        data.setGovernor(governor.m_20148_(), player.m_20148_(), governor.m_7755_().getString());

        if (groupUUID != null) {
            // The recruit's id is removed from its old group, because the governor joins none.
            RecruitEvents.recruitsGroupsManager.removeMember(groupUUID, recruit.m_20148_(), level);
            RecruitEvents.recruitsGroupsManager.broadCastGroupsToPlayer(player);
        }
        
        player.m_213846_(Component.m_237110_("chat.recruits.governor.promoted",
                governor.m_7755_().getString(), claim.getName()));
    }
}
