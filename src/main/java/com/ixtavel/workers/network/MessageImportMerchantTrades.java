/*
 * Server handler that imports trades from a client-sent NBT list into a creative merchant found by
 * UUID within 32 blocks of the player. apply checks permission, builds a new trade list from the
 * kept existing trades plus the imported ones, stores it on the merchant and reports the counts in
 * chat. Each imported trade goes through prepare, which resets its identity and source. prepare
 * then either moves a villager-style trade onto the price table currency or requires the trade's
 * own currency item.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageImportMerchantTrades implements Message<MessageImportMerchantTrades> {

    /**
     * Cap on trades added per import; existing trades kept from the merchant do not count toward
     * it.
     */
    private static final int MAX_TRADES = 64;

    private UUID merchantUuid;
    private CompoundTag nbt;
    private boolean replace;

    public MessageImportMerchantTrades() {}

    public MessageImportMerchantTrades(UUID merchantUuid, CompoundTag nbt, boolean replace) {
        this.merchantUuid = merchantUuid;
        this.nbt = nbt;
        this.replace = replace;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null || nbt == null) return;

        //search merchant
        player.m_20193_().m_6443_(MerchantEntity.class, player.m_20191_().m_82400_(32D), v -> v.m_20148_().equals(merchantUuid))
                .stream().findAny().ifPresent(merchant -> apply(player, merchant));
    }

    private void apply(ServerPlayer player, MerchantEntity merchant) {
        if (!merchant.isCreative()) return;

        // Ownership needs both an owned merchant and a matching owner UUID; failing that, m_7500_
        // on the player must be true.
        boolean owner = merchant.isOwned() && player.m_20148_().equals(merchant.getOwnerUUID());
        if (!owner && !player.m_7500_()) return;

        List<WorkersMerchantTrade> trades = new ArrayList<>();
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            // With replace set, only governor trades survive from the old list; all others are
            // dropped before the import is appended.
            if (replace && !trade.isGovernorTrade()) continue;
            trades.add(trade);
        }

        int added = 0;
        int skipped = 0;

        for (WorkersMerchantTrade trade : WorkersMerchantTrade.listFromNbt(nbt)) {
            // Example: 70 valid entries add 64 and count the other 6 as skipped, along with any
            // entry prepare refuses.
            if (added >= MAX_TRADES || !prepare(trade)) {
                skipped++;
                continue;
            }
            trades.add(trade);
            added++;
        }

        merchant.setTrades(trades);

        // The line turns red when nothing was added.
        player.m_213846_(Component.m_264642_("chat.workers.merchant_import.done", "%s trades imported, %s skipped", added, skipped)
                .m_130940_(added > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static boolean prepare(WorkersMerchantTrade trade) {
        if (trade.tradeItem == null || trade.tradeItem.m_41619_()) return false;

        // A fresh UUID, zeroed counter and PLAYER source overwrite whatever the payload carried,
        // so imported trades never reuse the sender's identity or progress.
        trade.uuid = UUID.randomUUID();
        trade.currentTrades = 0;
        trade.source = WorkersMerchantTrade.Source.PLAYER;
        trade.sourceKey = null;

        if (trade.isVillagerTrade) {
            // A villager trade whose trade item is the currency itself is refused.
            if (trade.tradeItem.m_150930_(VillagerPriceTable.getCurrency())) return false;

            trade.currencyItem = VillagerPriceTable.getCurrencyStack();
            trade.allowDamagedCurrency = false;
            trade.useStorage = true;
            // Villager trades are forced to one item each, priced in the price table currency with
            // storage use on and damaged currency refused.
            trade.tradeItem = trade.tradeItem.m_255036_(1);
        } else {
            // Other trades must already name a non-empty currency item.
            if (trade.currencyItem == null || trade.currencyItem.m_41619_()) return false;
        }

        return true;
    }

    @Override
    public MessageImportMerchantTrades fromBytes(FriendlyByteBuf buf) {
        merchantUuid = buf.m_130259_();
        nbt = buf.m_130260_();
        replace = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(merchantUuid);
        buf.m_130079_(nbt);
        buf.writeBoolean(replace);
    }
}
