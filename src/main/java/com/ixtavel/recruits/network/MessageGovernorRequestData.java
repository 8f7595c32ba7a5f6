/*
 * Handles a client request for a claim's governor view, on the server side. A claim with a draft
 * is answered by sendDraft and handled no further. Otherwise the claim must be one the sender can
 * manage. If the claim has a governor, its modules are updated first, and then a snapshot of the
 * claim goes to the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPackets;
import com.ixtavel.recruits.world.RecruitsClaim;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: player opened the manage screen (or asked to refresh) — push a fresh snapshot.
 */
public class MessageGovernorRequestData implements Message<MessageGovernorRequestData> {

    private UUID claim;

    public MessageGovernorRequestData() {}

    public MessageGovernorRequestData(UUID claim) {
        this.claim = claim;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;

        // A draft gets the draft view instead of the claim's UI.
        if (GovernorPackets.sendDraft(player, claim)) return;

        // A null result means the sender may not manage this claim, or it cannot be found. Either
        // way nothing is sent.
        RecruitsClaim recruitsClaim = GovernorManager.getManageableClaim(player, claim);
        if (recruitsClaim == null) return;
        GovernorManager manager = GovernorManager.get();
        // The manager may be absent, so data stays null and the module update is skipped. The
        // snapshot is still sent.
        ClaimGovernorData data = manager == null ? null : manager.getData(recruitsClaim.getUUID());

        // Refresh modules before sending the snapshot.
        if (data != null && data.hasGovernor())
            GovernorManager.updateModules(player.f_8924_.m_129783_(), recruitsClaim, data, 100L);

        // Uses the claim's own UUID from the looked-up claim, not the raw id from the packet.
        GovernorManager.sendSnapshot(player, recruitsClaim.getUUID(), false);
    }

    @Override
    public MessageGovernorRequestData fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
    }
}
