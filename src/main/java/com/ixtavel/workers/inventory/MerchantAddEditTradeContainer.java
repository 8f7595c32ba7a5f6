package com.ixtavel.workers.inventory;

import de.maxhenkel.workers.corelib.inventory.ContainerBase;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The menu for editing a merchant trade priced in items: the currency and the trade item, both set
 * as ghost items by MessageSetGhostItem, then the player's inventory. No screen opens it yet, so it
 * has no menu type.
 */
public class MerchantAddEditTradeContainer extends ContainerBase {
    public MerchantAddEditTradeContainer(int id, Inventory playerInventory, Container tradeSlots) {
        super(null, id, playerInventory, tradeSlots);
        m_38897_(new Slot(tradeSlots, 0, 44, 26));
        m_38897_(new Slot(tradeSlots, 1, 116, 26));
        addPlayerInventorySlots();
    }
}
