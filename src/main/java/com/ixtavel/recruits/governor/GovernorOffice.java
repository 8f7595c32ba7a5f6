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
 * Appoints governors to claims and removes them from office.
 *
 * <p>At most one governor serves a claim at a time; {@link #isFree} decides whether another may
 * be appointed, and a dead governor frees the office the next time anyone asks.</p>
 */
public final class GovernorOffice {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GovernorOffice() {
    }

    // ==================================================================================
    //  Promotion
    // ==================================================================================

    /**
     * Checks whether a recruit may be promoted to a governor and tells the player when not.
     */
    public static boolean canPromote(AbstractRecruitEntity recruit, ServerPlayer player) {
        // Without a manager the promotion is refused silently, with no chat message.
        if (GovernorManager.get() == null) return false;

        // Only the player's own recruit may be promoted, and never one in a garrison.
        if (!player.m_20148_().equals(recruit.getOwnerUUID()) || recruit.isGarrison()) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_not_own",
                    recruit.m_7755_().getString()));
            return false;
        }
        return true;
    }

    /**
     * Replaces the recruit with the governor entity and appoints it when it stands on a free claim
     * of the player.
     */
    public static void setupPromoted(GovernorEntity governor, AbstractRecruitEntity recruit, ServerPlayer player) {
        ServerLevel level = (ServerLevel) recruit.m_20193_();
        UUID previousGroupUUID = recruit.getGroup();

        // The governor starts with no group, claim, home or aggro from the recruit; appoint sets
        // claim and home below only if an office is given.
        governor.setGroupUUID(null);
        governor.setGovernedClaim(null);
        governor.setHomePos(null);
        governor.setAggroState(0);

        // The recruit leaves the world before the governor is added.
        recruit.m_146870_();

        level.m_7967_(governor);
        governor.setHoldPos(governor.m_20182_());
        governor.setFollowState(3);

        // The recruit's id is removed from its old group, because the governor joins none.
        if (previousGroupUUID != null) {
            RecruitEvents.recruitsGroupsManager.removeMember(previousGroupUUID, recruit.m_20148_(), level);
            RecruitEvents.recruitsGroupsManager.broadCastGroupsToPlayer(player);
        }
        
        // The claim is looked up at the governor's position after it has been added to the level.
        RecruitsClaim claim = GovernorManager.getClaimAt(level, governor.m_20183_());

        if (claim != null && GovernorManager.isClaimOwner(claim, player.m_20148_()) && isFree(level, claim, governor)) {
            // only an own claim with a free seat gives an office; otherwise the governor stays without one
            appoint(governor, claim, player);
        } else {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promoted_no_office",
                    governor.m_7755_().getString()));
        }
    }

    /**
     * Puts a governor into the office of a claim.
     */
    public static boolean appoint(GovernorEntity governor, RecruitsClaim claim, ServerPlayer player) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null) return false;

        if (!player.m_20148_().equals(governor.getOwnerUUID())) return false;

        // Offices exist only in the Level.f_46428_ dimension; a governor anywhere else is refused.
        if (governor.m_20193_().m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.appoint_dimension",
                    governor.m_7755_().getString()));
            return false;
        }

        if (!GovernorManager.isClaimOwner(claim, player.m_20148_())) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_not_owner",
                    claim.getName()));
            return false;
        }

        // A claim without an owning faction is refused even when the player owns it.
        if (claim.getOwnerFaction() == null || !GovernorManager.isFactionMember(claim.getOwnerFactionStringID(), player.m_20148_())) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_not_in_faction",
                    claim.getName()));
            return false;
        }

        ServerLevel level = (ServerLevel) governor.m_20193_();

        // isFree may clear a dead governor's record as a side effect, even when this call still
        // fails.
        if (!isFree(level, claim, governor)) {
            // The record is fetched here only to name the governor who holds the office.
            ClaimGovernorData data = manager.getOrCreate(claim.getUUID());
            player.m_213846_(Component.m_237110_("chat.recruits.governor.promote_has_governor",
                    claim.getName(), data.getGovernorName()));
            return false;
        }

        // changing claims: leave the old office first — otherwise two claims point to one governor
        if (governor.getGovernedClaim() != null && !governor.getGovernedClaim().equals(claim.getUUID())) {
            leaveOffice(governor);
        }

        // This is reached only after isFree, so any governor in the record is this one or has just
        // been cleared, and setGovernor overwrites it.
        ClaimGovernorData data = manager.getOrCreate(claim.getUUID());
        data.setGovernor(governor.m_20148_(), player.m_20148_(), governor.m_7755_().getString());
        data.setGovernorLevel(governor.getXpLevel());

        governor.setGovernedClaim(claim.getUUID());
        // A new governor's place is the claim, not wherever he happened to stand;
        // if he isn't inside, he has no home position yet
        governor.setHomePos(GovernorManager.isInClaim(claim, governor.m_20183_()) ? governor.m_20183_() : null);
        governor.setListen(false);
        governor.controller.reset();

        // This uses the same test as the home position, so a governor outside the claim is told to
        // travel there.
        boolean present = GovernorManager.isInClaim(claim, governor.m_20183_());
        player.m_213846_(Component.m_237110_(
                present ? "chat.recruits.governor.promoted" : "chat.recruits.governor.appointed_travel",
                governor.m_7755_().getString(), claim.getName()));
        return true;
    }

    /**
     * Removes a governor from his office and lets him follow orders again.
     */
    public static void removeFromOffice(GovernorEntity governor, @Nullable ServerPlayer player) {
        // The claim is read before leaveOffice clears it, so the message can still name it; "?" is
        // used when the claim is gone.
        UUID claimUUID = governor.getGovernedClaim();
        RecruitsClaim claim = GovernorManager.getClaim(claimUUID);

        leaveOffice(governor);
        governor.setRuling(false);
        governor.setListen(true);
        governor.setFollowState(2);

        if (player != null) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.removed_from_office",
                    governor.m_7755_().getString(), claim != null ? claim.getName() : "?"));
        }
    }

    /**
     * Takes a governor out of his office: free the record, release the posts, forget the place.
     */
    private static void leaveOffice(GovernorEntity governor) {
        GovernorManager manager = GovernorManager.get();
        UUID claimUUID = governor.getGovernedClaim();

        // The record is cleared only while it still names this governor, so another governor's
        // office is never touched. The entity's own fields below are reset in every case.
        if (manager != null && claimUUID != null) {
            ClaimGovernorData data = manager.getData(claimUUID);
            if (data != null && governor.m_20148_().equals(data.getGovernorId())) {
                data.clearGovernor();
                // the posts stay, but nobody is assigned to them anymore
                for (GovernorPost post : data.getPosts()) {
                    post.setAssigned(null);
                }
            }
        }

        governor.setGovernedClaim(null);
        governor.setHomePos(null);
        governor.controller.reset();
    }

    /**
     * Can this governor be appointed to the claim? A dead previous governor no longer holds the
     * office and is cleared; one that is alive or not loaded still holds it.
     */
    private static boolean isFree(ServerLevel level, RecruitsClaim claim, GovernorEntity governor) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null) return false;

        // A claim that was never governed gets an empty record here.
        ClaimGovernorData data = manager.getOrCreate(claim.getUUID());
        // The governor who already holds this office counts as free, so he can be appointed again.
        if (!data.hasGovernor() || governor.m_20148_().equals(data.getGovernorId())) {
            return true;
        }

        // A governor who cannot be found in this level keeps the office; only one found dead frees
        // it.
        Entity existing = level.m_8791_(data.getGovernorId());
        if (existing != null && !existing.m_6084_()) {
            // ghost record: the governor is dead, the office is free again
            data.clearGovernor();
            return true;
        }
        return false;
    }
}
