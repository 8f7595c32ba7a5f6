// Stand-in for the host's net.minecraft.world.entity.player.Inventory: a player's 36 main slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items: the main slots, hotbar first. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    private int timesChanged;

    /** setChanged() */
    public void m_6596_() {
        timesChanged++;
    }

    /** How often the inventory was marked changed. */
    public int getTimesChanged() {
        return timesChanged;
    }
}
