/*
 * Server handler that sets the far-trader flag on a merchant the sender owns. The merchant is
 * found by UUID within the sender's box grown by 32. No reply is sent; the client learns of the
 * change only through whatever syncs the merchant.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.entities.MerchantEntity;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** Owner sets whether a merchant is a far trader. */
public class MessageSetFarTrader implements Message<MessageSetFarTrader> {

    private UUID merchantUuid;
    private boolean farTrader;

    public MessageSetFarTrader() {
    }

    public MessageSetFarTrader(UUID merchantUuid, boolean farTrader) {
        this.merchantUuid = merchantUuid;
        this.farTrader = farTrader;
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
        // An unknown UUID, a merchant owned by someone else or one out of range leaves the flag
        // unchanged without any error.
        player.m_20193_().m_6443_(MerchantEntity.class, player.m_20191_().m_82400_(32),
                        merchant -> merchant.m_20148_().equals(merchantUuid) &&
                                player.m_20148_().equals(merchant.getOwnerUUID()))
                .stream().findAny().ifPresent(merchant -> merchant.setFarTrader(farTrader));
    }

    /**
     * Reads in the order toBytes writes, the UUID and then the boolean.
     */
    @Override
    public MessageSetFarTrader fromBytes(FriendlyByteBuf buf) {
        merchantUuid = buf.m_130259_();
        farTrader = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(merchantUuid);
        buf.writeBoolean(farTrader);
    }
}
