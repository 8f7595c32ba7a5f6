package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.network.CompanionOrders;
import com.ixtavel.recruits.network.MessageToClientGovernorData;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shared checks for governor packets, asked in one place so the rules stay consistent: the
 * manager has to exist and the player needs access to the claim.
 *
 * <p>Access is decided by {@link GovernorManager#getManageableClaim}; this only adds the planning
 * mode, in which the player edits a draft instead of the claim's record.</p>
 */
public final class GovernorPackets {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GovernorPackets() {
    }

    /**
     * Returns the governor record the edit applies to, or {@code null} when access is denied —
     * the caller then simply stops.
     */
    @Nullable
    public static ClaimGovernorData access(ServerPlayer player, @Nullable UUID claimUUID, boolean needsGovernor) {
        // A missing manager or player returns null without telling anyone.
        GovernorManager manager = GovernorManager.get();
        if (manager == null || player == null) {
            return null;
        }

        // planning mode first: the draft is edited instead of the claim's record
        GovernorRemoteOrders.Draft draft = CompanionOrders.governorDraft(player, claimUUID);
        // A draft skips both the access check and the needsGovernor check below.
        if (draft != null) {
            return draft.data;
        }

        RecruitsClaim claim = GovernorManager.getManageableClaim(player, claimUUID);
        if (claim == null) {
            player.m_213846_(Component.m_237115_("chat.recruits.governor.no_access"));
            return null;
        }
        // An accessible claim without a record gets an empty one, which needsGovernor then
        // refuses.
        ClaimGovernorData data = manager.getOrCreate(claim.getUUID());
        if (needsGovernor && !data.hasGovernor()) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.no_governor", claim.getName()));
            return null;
        }
        return data;
    }

    /**
     * Sends the GUI data for a claim: the player's draft in planning mode, otherwise the
     * claim's snapshot.
     */
    public static void sendUpdate(ServerPlayer player, UUID claimUUID) {
        // The draft wins, so the GUI shows planned values instead of live ones.
        if (sendDraft(player, claimUUID)) {
            return;
        }
        GovernorManager.sendSnapshot(player, claimUUID, false);
    }

    /**
     * Sends the player's current draft to the GUI. Returns {@code false} when there is no
     * draft for this claim.
     */
    public static boolean sendDraft(ServerPlayer player, @Nullable UUID claimUUID) {
        GovernorRemoteOrders.Draft draft = CompanionOrders.governorDraft(player, claimUUID);
        if (draft == null) {
            return false;
        }
        CompoundTag snapshot = GovernorRemoteOrders.snapshot(player, draft);
        // A null snapshot means the claim is gone; nothing is sent, but true is still returned, so
        // the caller sends no live snapshot either.
        if (snapshot != null) {
            Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new MessageToClientGovernorData(snapshot, false));
        }
        return true;
    }

    /**
     * Refuses an edit that is only allowed on site while the player is in planning mode.
     * Returns {@code true} when the edit was refused.
     */
    public static boolean refuseInDraft(ServerPlayer player, @Nullable UUID claimUUID) {
        // Outside planning mode nothing is said and the caller goes on.
        if (CompanionOrders.governorDraft(player, claimUUID) == null) {
            return false;
        }
        player.m_213846_(Component.m_237115_("chat.recruits.governor.only_on_site"));
        return true;
    }
}
