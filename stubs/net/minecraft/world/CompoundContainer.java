// Stand-in for the host's net.minecraft.world.CompoundContainer: two containers seen as one, as a
// double chest.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Here startOpen, stopOpen, canPlaceItem and getMaxStackSize keep the interface defaults: nothing,
 * true and 64. The game's CompoundContainer passes each of these on to its halves.
 */
public class CompoundContainer implements Container {
    private final Container first, second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    /** contains(container): one of the two halves. */
    public boolean m_18927_(Container container) {
        return first == container || second == container;
    }

    private Container of(int slot) { return slot < first.m_6643_() ? first : second; }
    private int local(int slot) { return slot < first.m_6643_() ? slot : slot - first.m_6643_(); }

    public int m_6643_() { return first.m_6643_() + second.m_6643_(); }
    public boolean m_7983_() { return first.m_7983_() && second.m_7983_(); }
    public ItemStack m_8020_(int slot) { return of(slot).m_8020_(local(slot)); }
    public ItemStack m_7407_(int slot, int amount) { return of(slot).m_7407_(local(slot), amount); }
    public ItemStack m_8016_(int slot) { return of(slot).m_8016_(local(slot)); }
    public void m_6836_(int slot, ItemStack stack) { of(slot).m_6836_(local(slot), stack); }
    public void m_6596_() { first.m_6596_(); second.m_6596_(); }
    public boolean m_6542_(Player player) { return first.m_6542_(player) && second.m_6542_(player); }
    public void m_6211_() { first.m_6211_(); second.m_6211_(); }
}
