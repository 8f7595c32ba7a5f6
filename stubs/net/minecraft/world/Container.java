// Stand-in for the host's net.minecraft.world.Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize() */
    int m_6643_();

    /** isEmpty() */
    boolean m_7983_();

    /** getItem(slot) */
    ItemStack m_8020_(int slot);

    /** removeItem(slot, amount) */
    ItemStack m_7407_(int slot, int amount);

    /** removeItemNoUpdate(slot) */
    ItemStack m_8016_(int slot);

    /** setItem(slot, stack) */
    void m_6836_(int slot, ItemStack stack);

    /** getMaxStackSize() */
    default int m_6893_() {
        return 64;
    }

    /** setChanged() */
    void m_6596_();

    /** stillValid(player) */
    boolean m_6542_(Player player);

    /** startOpen(player) */
    default void m_5856_(Player player) {
    }

    /** stopOpen(player) */
    default void m_5785_(Player player) {
    }

    /** canPlaceItem(slot, stack) */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    /** clearContent() */
    void m_6211_();
}
