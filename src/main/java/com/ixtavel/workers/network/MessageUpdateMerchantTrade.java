/*
 * Client-to-server change to one trade of a merchant: the trade replaces the stored one with the
 * same UUID or is added, or, with remove set, the stored one goes. Only the merchant's owner
 * within 32 blocks may do it, and governor trades are left alone.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageUpdateMerchantTrade implements Message<MessageUpdateMerchantTrade> {

    private UUID merchantUuid;
    /**
     * Held as NBT from the constructor on, so toBytes can write it directly; apply turns it back
     * into a trade on the server.
     */
    private CompoundTag trade;
    private boolean remove;

    public MessageUpdateMerchantTrade() {
    }

    public MessageUpdateMerchantTrade(UUID merchantUuid, WorkersMerchantTrade trade, boolean remove) {
        this.merchantUuid = merchantUuid;
        this.trade = trade.toNbt();
        this.remove = remove;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;
        // Both checks must pass: a merchant with another owner, or with none, fails the equals
        // test, so nothing changes.
        player.m_20193_().m_6443_(MerchantEntity.class, player.m_20191_().m_82400_(32D),
                        merchant -> merchant.m_20148_().equals(merchantUuid) && player.m_20148_().equals(merchant.getOwnerUUID()))
                .stream().findAny().ifPresent(this::apply);
    }

    private void apply(MerchantEntity merchant) {
        WorkersMerchantTrade sent = WorkersMerchantTrade.fromNbt(trade);
        // Works on a copy, and setTrades receives the whole new list only once a change is made.
        List<WorkersMerchantTrade> trades = new ArrayList<>(merchant.getTrades());
        for (int i = 0; i < trades.size(); i++) {
            WorkersMerchantTrade stored = trades.get(i);
            if (!stored.uuid.equals(sent.uuid)) continue;
            // A governor trade is neither replaced nor removed, even when the sent trade carries
            // its UUID.
            if (stored.isGovernorTrade()) return;
            // Removing by index is fine here because the loop returns right after.
            if (remove) trades.remove(i);
            else trades.set(i, sent);
            merchant.setTrades(trades);
            return;
        }
        // Removing a UUID the merchant lacks changes nothing.
        if (remove) return;
        // Only new trades are marked PLAYER; a replacement at the match above keeps whatever
        // source the client sent.
        sent.source = WorkersMerchantTrade.Source.PLAYER;
        trades.add(sent);
        merchant.setTrades(trades);
    }

    @Override
    public MessageUpdateMerchantTrade fromBytes(FriendlyByteBuf buf) {
        // Read in the same order toBytes writes: UUID, compound, flag.
        merchantUuid = buf.m_130259_();
        trade = buf.m_130260_();
        remove = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(merchantUuid);
        buf.m_130079_(trade);
        buf.writeBoolean(remove);
    }
}
