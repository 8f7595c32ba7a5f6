/*
 * Client-bound message that opens a MerchantMemoryScreen with memory entries sent by the server.
 * toBytes writes the UUID and a list written entry by entry through Entry.write, and fromBytes
 * reads them back with Entry::read. On arrival the client looks up the merchant by UUID within the
 * local player's box grown by 32 and opens the screen only if it is found.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.client.gui.MerchantMemoryScreen;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.world.MerchantMemory;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class MessageToClientMerchantMemory implements Message<MessageToClientMerchantMemory> {

    private UUID merchantUuid;
    /**
     * Entries in the order they were sent; the list is empty on an instance made by the no-arg
     * constructor until fromBytes runs.
     */
    private List<MerchantMemory.Entry> entries;

    public MessageToClientMerchantMemory() {
        this.entries = new ArrayList<>();
    }

    public MessageToClientMerchantMemory(UUID merchantUuid, List<MerchantMemory.Entry> entries) {
        this.merchantUuid = merchantUuid;
        this.entries = entries;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // Without a local player there is nothing to open the screen for.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // Only the UUID is matched here, since the server checked ownership before sending. A
        // merchant out of range on the client opens no screen.
        player.m_20193_().m_6443_(MerchantEntity.class, player.m_20191_().m_82400_(32),
                        merchant -> merchant.m_20148_().equals(merchantUuid))
                .stream().findAny().ifPresent(merchant -> {
                    // The player's current menu is closed before the new screen replaces it.
                    player.m_6915_();
                    Minecraft.m_91087_().m_91152_(new MerchantMemoryScreen(merchant, player, entries));
                });
    }

    @Override
    public MessageToClientMerchantMemory fromBytes(FriendlyByteBuf buf) {
        merchantUuid = buf.m_130259_();
        // Reads the length-prefixed list one entry at a time with Entry::read, which must mirror
        // Entry.write in toBytes.
        entries = buf.m_236845_(MerchantMemory.Entry::read);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(merchantUuid);
        buf.m_236828_(entries, (b, entry) -> entry.write(b));
    }
}
