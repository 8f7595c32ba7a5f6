/*
 * Server half of a status query. The client names a commander by UUID; the server looks it up in
 * the sender's ServerLevel and replies to that sender alone with a MessageToClientCommanderStatus
 * carrying the commander brain's status(). A null sender, a non-ServerLevel level, an entity that
 * is not a CommanderEntity, or a missing brain all end the request with no reply.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.entities.CommanderEntity;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: the status screen asks what the commander is doing; answered with
 * {@link MessageToClientCommanderStatus}.
 */
public class MessageCommanderRequestStatus implements Message<MessageCommanderRequestStatus> {

    /**
     * UUID looked up through m_8791_ on the sender's ServerLevel.
     */
    private UUID commander;

    public MessageCommanderRequestStatus() {
    }

    public MessageCommanderRequestStatus(UUID commander) {
        this.commander = commander;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        // A commander that is not loaded, or has no brain, gets no answer.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(commander) instanceof CommanderEntity entity) || entity.getCommanderBrain() == null) return;
        // The reply goes only to the requesting player and repeats the commander UUID, which the
        // client passes on to CommanderStatusScreen.update along with the status tag.
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientCommanderStatus(commander, entity.getCommanderBrain().status()));
    }

    @Override
    public MessageCommanderRequestStatus fromBytes(FriendlyByteBuf buf) {
        this.commander = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(commander);
    }
}
