/*
 * Handles a client request to release one garrisoned recruit, on the server side. It looks the
 * recruit up by UUID in the sender's level and checks that the recruit is an
 * AbstractRecruitEntity, passes m_6084_, is in a garrison and is owned by the sender. It then
 * hands the recruit to GovernorGarrison.releaseFromGarrison and confirms in chat only if that call
 * returns true.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.governor.GovernorGarrison;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: release one assigned recruit back to your followers.
 */
public class MessageGovernorReleaseRecruit implements Message<MessageGovernorReleaseRecruit> {

    private UUID recruit;

    public MessageGovernorReleaseRecruit() {}

    public MessageGovernorReleaseRecruit(UUID recruit) {
        this.recruit = recruit;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;
        // The pattern match rejects unknown UUIDs and entities of any other type in a single test.
        if (!(player.m_284548_().m_8791_(recruit) instanceof AbstractRecruitEntity entity) || !entity.m_6084_()) return;
        // Recruits that are not in a garrison, or that belong to another owner, are ignored
        // silently.
        if (!entity.isGarrison() || !player.m_20148_().equals(entity.getOwnerUUID())) return;

        // No message is sent when the release call returns false.
        if (GovernorGarrison.releaseFromGarrison(player.m_284548_(), entity, player))
            player.m_213846_(Component.m_237110_("chat.recruits.governor.released", entity.m_7755_().getString()));
    }

    @Override
    public MessageGovernorReleaseRecruit fromBytes(FriendlyByteBuf buf) {
        recruit = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(recruit);
    }
}
