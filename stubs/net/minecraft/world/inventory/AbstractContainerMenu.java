// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: the base of open menus, with
// their slots and the stack the player carries on the cursor. A click on a slot picks up or places as a
// left click does; broadcastChanges sends the slot contents to the same menu open on the client.
package net.minecraft.world.inventory;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;

public abstract class AbstractContainerMenu {
    /** containerId */
    public final int f_38840_;
    /** slots, under both names (one list) */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final List<Slot> slots = f_38839_;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    /** The host's side: the client's copy of this server menu, which broadcastChanges updates; null if none. */
    @Nullable
    public AbstractContainerMenu remote;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = slot.index = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** clicked(slot, button, PICKUP, player): an empty hand takes the slot's stack, a full one places or swaps */
    public void m_150399_(int index, int button, ClickType type, Player player) {
        Slot slot = m_38853_(index);
        if (!slot.m_6659_()) return;
        ItemStack in = slot.m_7993_();
        if (in.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                slot.m_5852_(carried);
                carried = ItemStack.f_41583_;
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                carried = in;
                slot.m_5852_(ItemStack.f_41583_);
            } else if (slot.m_5857_(carried)) {
                slot.m_5852_(carried);
                carried = in;
            }
        }
    }

    /** broadcastChanges: the client's copy gets the slot contents when it next handles packets */
    public void m_38946_() {
        AbstractContainerMenu to = remote;
        if (to == null) return;
        List<ItemStack> items = f_38839_.stream().map(s -> s.m_7993_().m_41777_()).toList();
        ItemStack hand = carried.m_41777_();
        SimpleChannel.toClient(() -> {
            for (int i = 0; i < items.size(); i++) to.m_38853_(i).m_5852_(items.get(i));
            to.carried = hand;
        });
    }

    /** clickMenuButton(player, id): true when the menu takes the button */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** quickMoveStack(player, slot) */
    public abstract ItemStack m_7648_(Player player, int slot);

    /** stillValid(player) */
    public abstract boolean m_6875_(Player player);
}
