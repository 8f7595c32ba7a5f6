/*
 * Client-bound message that hands the server's villager price table to a player who logs in.
 * toBytes writes the currency's registry id, then the entry count and each item's id followed by
 * its entry through Entry.write; fromBytes reads them back with Entry::read. On arrival the client
 * takes the currency and keeps the table in WorkersClientManager, where the trade editor reads it.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.client.WorkersClientManager;
import com.ixtavel.workers.world.VillagerPriceTable;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class MessageToClientVillagerPrices implements Message<MessageToClientVillagerPrices> {

    private Item currency;
    private Map<Item, VillagerPriceTable.Entry> prices;

    public MessageToClientVillagerPrices() {
        this.prices = new HashMap<>();
    }

    public MessageToClientVillagerPrices(Item currency, Map<Item, VillagerPriceTable.Entry> prices) {
        this.currency = currency;
        this.prices = prices;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        VillagerPriceTable.setCurrency(currency);
        WorkersClientManager.villagerPrices = prices;
    }

    @Override
    public MessageToClientVillagerPrices fromBytes(FriendlyByteBuf buf) {
        currency = BuiltInRegistries.f_257033_.m_7745_(buf.m_130281_());
        int size = buf.m_130242_();
        for (int i = 0; i < size; i++) {
            prices.put(BuiltInRegistries.f_257033_.m_7745_(buf.m_130281_()), VillagerPriceTable.Entry.read(buf));
        }
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(BuiltInRegistries.f_257033_.m_7981_(currency));
        buf.m_130130_(prices.size());
        prices.forEach((item, entry) -> {
            buf.m_130085_(BuiltInRegistries.f_257033_.m_7981_(item));
            entry.write(buf);
        });
    }
}
