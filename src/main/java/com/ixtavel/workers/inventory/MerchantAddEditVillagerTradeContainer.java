package com.ixtavel.workers.inventory;

import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.init.ModMenuTypes;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import de.maxhenkel.workers.corelib.inventory.ContainerBase;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu for editing a merchant trade priced by the villager table: one ghost slot for the trade
 * item, then the player's inventory. Nothing moves into or out of the ghost slot by clicks; only
 * MessageSetGhostItem sets it, from an item id.
 */
public class MerchantAddEditVillagerTradeContainer extends ContainerBase {
    private final MerchantEntity merchant;
    private final WorkersMerchantTrade trade;
    private final SimpleContainer tradeItem;

    public MerchantAddEditVillagerTradeContainer(int id, MerchantEntity merchant, WorkersMerchantTrade trade, Inventory playerInventory) {
        this(id, merchant, trade, playerInventory, new SimpleContainer(1));
    }

    private MerchantAddEditVillagerTradeContainer(int id, MerchantEntity merchant, WorkersMerchantTrade trade, Inventory playerInventory, SimpleContainer tradeItem) {
        super(ModMenuTypes.MERCHANT_ADD_EDIT_VILLAGER_TRADE_CONTAINER_TYPE.get(), id, playerInventory, tradeItem);
        this.merchant = merchant;
        this.trade = trade;
        this.tradeItem = tradeItem;
        if (trade.tradeItem != null) tradeItem.m_6836_(0, trade.tradeItem.m_41777_());
        m_38897_(new Slot(tradeItem, 0, 152, 26) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(Player player) {
                return false;
            }
        });
        addPlayerInventorySlots();
    }

    public MerchantEntity getMerchantEntity() {
        return merchant;
    }

    public WorkersMerchantTrade getTrade() {
        return trade;
    }

    public ItemStack getTradeItem() {
        return tradeItem.m_8020_(0);
    }

    /** The panel is 223 high, so the inventory sits 57 lower than on a standard one. */
    @Override
    public int getInvOffset() {
        return 57;
    }

    @Override
    public boolean m_6875_(Player player) {
        return merchant.m_6084_();
    }
}
