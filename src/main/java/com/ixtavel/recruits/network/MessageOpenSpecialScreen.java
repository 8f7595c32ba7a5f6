/*
 * Asks the server to open a recruit's own screen for the sender. The message carries the sender's
 * UUID as well as the recruit's, and the server acts only if that UUID matches the actual sender.
 * The recruit must be a living AbstractRecruitEntity in the sender's level, and openSpecialGUI is
 * then called with the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to open a recruit's own screen for the sending player; the recruit decides who
 * may see it.
 */
public class MessageOpenSpecialScreen implements Message<MessageOpenSpecialScreen> {

    private UUID player;
    private UUID entity;

    public MessageOpenSpecialScreen() {
        this.player = new UUID(0L, 0L);
    }

    public MessageOpenSpecialScreen(Player player, UUID entity) {
        this.player = player.m_20148_();
        this.entity = entity;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer sender = context.getSender();
        // A message naming a different player's UUID is ignored, so nobody can open a screen on
        // another player's behalf.
        if (sender == null || !sender.m_20148_().equals(player)) return;
        // A recruit that is dead, not loaded, or not an AbstractRecruitEntity is ignored.
        if (sender.m_284548_().m_8791_(entity) instanceof AbstractRecruitEntity recruit && recruit.m_6084_()) {
            recruit.openSpecialGUI(sender);
        }
    }

    @Override
    public MessageOpenSpecialScreen fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.entity = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130077_(entity);
    }
}
