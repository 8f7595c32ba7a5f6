/*
 * Handles a client request to set a claim's quest mode, on the server side. After the access
 * check, the mode value is passed to setQuestMode as received and an update goes to the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorPackets;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** C→S: set the claim-wide quest policy. */
public class MessageGovernorSetQuestMode implements Message<MessageGovernorSetQuestMode> {

    private UUID claim;
    /**
     * Carried as a bare int, with no conversion in this class.
     */
    private int mode;

    public MessageGovernorSetQuestMode() {}

    public MessageGovernorSetQuestMode(UUID claim, int mode) {
        this.claim = claim;
        this.mode = mode;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;

        ClaimGovernorData data = GovernorPackets.access(player, claim, true);
        if (data == null) return;

        // No range check happens in this handler.
        data.setQuestMode(mode);
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorSetQuestMode fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        // The read call must mirror the write call in toBytes, so both ends encode mode the same
        // way.
        mode = buf.m_130242_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.m_130130_(mode);
    }
}
