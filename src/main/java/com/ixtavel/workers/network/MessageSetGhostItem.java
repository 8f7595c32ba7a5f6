/*
 * Server handler that writes an item stack into a slot of the sender's open trade edit menu. The
 * client sends a slot index, an item registry id and a count. The server resolves the item,
 * rejects invalid cases, builds a new stack and stores it in the container behind the slot, then
 * broadcasts the menu changes. The stack is made from the id alone, so no item is taken from the
 * player.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.inventory.MerchantAddEditTradeContainer;
import com.ixtavel.workers.inventory.MerchantAddEditVillagerTradeContainer;
import com.ixtavel.workers.world.VillagerPriceTable;

import de.maxhenkel.workers.corelib.net.Message;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** Places a ghost item into a non-inventory slot of the merchant trade edit menus. In villager mode
 * the currency item is rejected and the count is always one. */
public class MessageSetGhostItem implements Message<MessageSetGhostItem> {

    /**
     * Index into the open menu's slot list; it is checked against the list size on arrival.
     */
    private int slotIndex;
    private ResourceLocation item;
    private int count;

    public MessageSetGhostItem() {
    }

    public MessageSetGhostItem(int slotIndex, Item item, int count) {
        this.slotIndex = slotIndex;
        // Only the registry id crosses the wire, and the server resolves it back to an item.
        this.item = BuiltInRegistries.f_257033_.m_7981_(item);
        this.count = count;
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

        AbstractContainerMenu container = player.f_36096_;
        // Only these two menu types are accepted. Any other open menu, for example after the edit
        // menu was closed, makes the message do nothing.
        boolean villager = container instanceof MerchantAddEditVillagerTradeContainer;
        if (!villager && !(container instanceof MerchantAddEditTradeContainer)) {
            return;
        }
        // Rejects an index below 0 or past the last slot, so a bad index from the client cannot
        // reach m_38853_.
        if (slotIndex < 0 || slotIndex >= container.f_38839_.size()) {
            return;
        }

        Slot slot = container.m_38853_(slotIndex);
        // Slots backed by the player's own inventory are refused, so only the menu's own
        // containers can be filled this way.
        if (slot.f_40218_ == player.m_150109_()) {
            return;
        }

        // An id the registry doesn't know resolves to its default item, which the next check
        // rejects.
        Item toSet = BuiltInRegistries.f_257033_.m_7745_(item);
        if (toSet == Items.f_41852_) {
            return;
        }
        if (villager && toSet == VillagerPriceTable.getCurrency()) {
            return; // the currency is not allowed as a villager trade item
        }

        // villager trades always use a single item
        int maxStackSize = villager ? 1 : Mth.m_14045_(count, 1, new ItemStack(toSet).m_41741_());
        ItemStack ghostStack = new ItemStack(toSet, maxStackSize);
        // The stack is stored at the slot's own index within its container, which can differ from
        // slotIndex in the menu.
        slot.f_40218_.m_6836_(slot.m_150661_(), ghostStack);

        // Broadcasting the menu changes sends the new stack back to the client.
        container.m_38946_();
    }

    @Override
    public MessageSetGhostItem fromBytes(FriendlyByteBuf buf) {
        // Reads the two var-ints around the id in the order toBytes writes them.
        slotIndex = buf.m_130242_();
        item = buf.m_130281_();
        count = buf.m_130242_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(slotIndex);
        buf.m_130085_(item);
        buf.m_130130_(count);
    }
}
