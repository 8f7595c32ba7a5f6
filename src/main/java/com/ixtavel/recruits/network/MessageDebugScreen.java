/*
 * Asks the server to open the debug screen of one recruit near the sending player. The request is
 * ignored unless the id packed in the message equals the sender's own id. After that, the handler
 * collects recruits within 16 blocks of the player's bounding box that carry the requested id and
 * pass the v.m_6084_() and player.m_7500_() checks, and calls openDebugScreen on each.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageDebugScreen implements Message<MessageDebugScreen> {

    private UUID uuid;
    private UUID recruit;

    public MessageDebugScreen() {
        this.uuid = new UUID(0L, 0L);
    }

    public MessageDebugScreen(Player player, UUID recruit) {
        this.uuid = player.m_20148_();
        this.recruit = recruit;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context contex) {
        ServerPlayer player = Objects.requireNonNull(contex.getSender());
        // A message whose embedded id is not the sender's is dropped, so one player cannot open
        // the screen for another.
        if (!player.m_20148_().equals(uuid)) {
            return;
        }
        // The list is empty when no recruit with that id is in the inflated box or when either
        // check fails, and then nothing opens.
        List<AbstractRecruitEntity> recruits = player.m_20193_().m_6443_(AbstractRecruitEntity.class, player.m_20191_().m_82400_(16D), v -> v.m_20148_().equals(recruit) && v.m_6084_() && player.m_7500_());
        recruits.forEach(recruit -> recruit.openDebugScreen(player));
    }

    @Override
    public MessageDebugScreen fromBytes(FriendlyByteBuf buf) {
        // Reads both ids in the same order as toBytes.
        this.uuid = buf.m_130259_();
        this.recruit = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
        buf.m_130077_(recruit);
    }
}
