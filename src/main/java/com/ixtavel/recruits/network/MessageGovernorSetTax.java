/*
 * Sets a claim's tax level from the client. The server first asks GovernorPackets.access whether
 * the sender may edit this claim, passing true, and gets the claim's ClaimGovernorData or null. It
 * then stores the level and calls GovernorPackets.sendUpdate so the player receives the changed
 * data. fromBytes and toBytes keep the claim-then-level order.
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

/** C→S: set the claim's tax level (0 to 3). */
public class MessageGovernorSetTax implements Message<MessageGovernorSetTax> {

    private UUID claim;
    private int level;

    public MessageGovernorSetTax() {}

    public MessageGovernorSetTax(UUID claim, int level) {
        this.claim = claim;
        this.level = level;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;

        // A null result drops the message before any data is touched.
        ClaimGovernorData data = GovernorPackets.access(player, claim, true);
        if (data == null) return;

        // The level is passed to setTaxLevel exactly as received; sendUpdate runs only after the
        // change has been made.
        data.setTaxLevel(level);
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorSetTax fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        level = buf.m_130242_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.m_130130_(level);
    }
}
