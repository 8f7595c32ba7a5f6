/*
 * Server handler for an owner's request to view a merchant's memory. It looks up the merchant by
 * UUID within the sender's box grown by 32, requires the sender's UUID as owner, and replies only
 * to the sender with a MessageToClientMerchantMemory. An unknown UUID, another owner or a merchant
 * out of range gets no reply.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.MerchantEntity;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class MessageRequestMerchantMemory implements Message<MessageRequestMerchantMemory> {

    private UUID merchantUuid;

    public MessageRequestMerchantMemory() {
    }

    public MessageRequestMerchantMemory(UUID merchantUuid) {
        this.merchantUuid = merchantUuid;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        // The entries go into a new ArrayList, so the message holds its own list instead of the
        // merchant's live collection.
        player.m_20193_().m_6443_(MerchantEntity.class, player.m_20191_().m_82400_(32),
                        merchant -> merchant.m_20148_().equals(merchantUuid) &&
                                player.m_20148_().equals(merchant.getOwnerUUID()))
                .stream().findAny().ifPresent(merchant -> WorkersMain.SIMPLE_CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new MessageToClientMerchantMemory(merchant.m_20148_(),
                                new ArrayList<>(merchant.getMemory().getEntries()))));
    }

    /**
     * Reads the single UUID that toBytes writes.
     */
    @Override
    public MessageRequestMerchantMemory fromBytes(FriendlyByteBuf buf) {
        merchantUuid = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(merchantUuid);
    }
}
