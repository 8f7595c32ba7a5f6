/*
 * Tells the client to open a PatrolLeaderScreen for a leader entity. The leader is identified by
 * an int that the client world resolves with m_6815_. The screen opens only if the client has a
 * world and the result is an AbstractLeaderEntity.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.gui.PatrolLeaderScreen;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;

import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** S→C: opens a leader's orders screen for its owner. */
public class MessageToClientOpenLeaderScreen implements Message<MessageToClientOpenLeaderScreen> {

    /**
     * An int rather than a UUID, resolved in the client level through m_6815_.
     */
    private int leader;

    public MessageToClientOpenLeaderScreen() {
    }

    public MessageToClientOpenLeaderScreen(int leader) {
        this.leader = leader;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        Minecraft minecraft = Minecraft.m_91087_();
        // If the client has no world or the leader is not known on the client, nothing opens.
        if (minecraft.f_91073_ != null && minecraft.f_91073_.m_6815_(leader) instanceof AbstractLeaderEntity entity) {
            // The screen is given the leader entity and minecraft.f_91074_.
            minecraft.m_91152_(new PatrolLeaderScreen(entity, minecraft.f_91074_));
        }
    }

    @Override
    public MessageToClientOpenLeaderScreen fromBytes(FriendlyByteBuf buf) {
        this.leader = buf.readInt();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(leader);
    }
}
