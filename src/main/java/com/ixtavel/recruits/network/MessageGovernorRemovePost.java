/*
 * Handles a client request to delete one post from a claim's governor data, on the server side.
 * After the access check, it removes the post and makes each patrol drop points that no longer
 * resolve against the data. Patrols left with no current point are removed, and then an update
 * goes to the sender.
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

public class MessageGovernorRemovePost implements Message<MessageGovernorRemovePost> {

    private UUID claim;
    private UUID post;

    public MessageGovernorRemovePost() {}

    public MessageGovernorRemovePost(UUID claim, UUID post) {
        this.claim = claim;
        this.post = post;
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

        // The post must be removed before the patrol cleanup, so the cleanup can see that the
        // post's points are gone.
        data.removePost(post);
        data.patrols.forEach(patrol -> patrol.removeMissingPoints(data));
        // A patrol whose getCurrentPoint returns null after cleanup is deleted instead of being
        // kept empty.
        data.patrols.removeIf(patrol -> patrol.getCurrentPoint() == null);
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorRemovePost fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        post = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.m_130077_(post);
    }
}
