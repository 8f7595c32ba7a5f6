/*
 * Handles a client request to turn automatic posts on or off for a claim, on the server side.
 * Requests for a claim in draft are refused. Otherwise the flag is stored, and switching it off
 * also clears the automatically made posts through GovernorAutoPosts.removeAll. An update then
 * goes to the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorAutoPosts;
import com.ixtavel.recruits.governor.GovernorPackets;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageGovernorSetAutoPosts implements Message<MessageGovernorSetAutoPosts> {

    private UUID claim;
    private boolean auto;

    public MessageGovernorSetAutoPosts() {}

    public MessageGovernorSetAutoPosts(UUID claim, boolean auto) {
        this.claim = claim;
        this.auto = auto;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        // A single check covers both a missing sender and a draft refusal.
        if (player == null || GovernorPackets.refuseInDraft(player, claim)) return;

        ClaimGovernorData data = GovernorPackets.access(player, claim, true);
        if (data == null) return;

        data.setAutoPosts(auto);
        // Posts are removed only when the flag is turned off. Turning it on just stores the flag.
        if (!auto) GovernorAutoPosts.removeAll(data);
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorSetAutoPosts fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        // The boolean follows the UUID, the same order toBytes writes them.
        auto = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.writeBoolean(auto);
    }
}
