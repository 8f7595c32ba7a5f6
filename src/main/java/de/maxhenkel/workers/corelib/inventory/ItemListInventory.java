/*
 * Exposes a caller-supplied item list as a Container and edits it in place, so changes show in the
 * caller's list. Both callbacks are optional: a missing dirty callback makes change notification a
 * no-op, and a missing usability check lets every player use it.
 */
package de.maxhenkel.workers.corelib.inventory;

import java.util.function.Function;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemListInventory implements Container {
    protected NonNullList<ItemStack> items;
    private Runnable onMarkDirty;
    private Function<Player, Boolean> onIsUsableByPlayer;

    public ItemListInventory(NonNullList<ItemStack> items, Runnable onMarkDirty, Function<Player, Boolean> onIsUsableByPlayer) {
        this.items = items;
        this.onMarkDirty = onMarkDirty;
        this.onIsUsableByPlayer = onIsUsableByPlayer;
    }

    public ItemListInventory(NonNullList<ItemStack> items, Runnable onMarkDirty) {
        this(items, onMarkDirty, null);
    }

    public ItemListInventory(NonNullList<ItemStack> items) {
        this(items, null);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        ItemStack itemstack = ContainerHelper.m_18969_(items, index, count);
        if (!itemstack.m_41619_()) {
            m_6596_();
        }

        return itemstack;
    }

    @Override
    public ItemStack m_8016_(int index) {
        // Unlike the other removal method, this one does not run the dirty callback.
        return ContainerHelper.m_18966_(items, index);
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        items.set(index, stack);
        // The stack is stored first and then shrunk to the container's stack limit. Because it is
        // the same object, the stored entry is clamped too.
        if (stack.m_41613_() > this.m_6893_()) {
            stack.m_41764_(this.m_6893_());
        }

        m_6596_();
    }

    @Override
    public void m_6596_() {
        if (onMarkDirty != null) {
            onMarkDirty.run();
        }
    }

    @Override
    public boolean m_6542_(Player pPlayer) {
        if (onIsUsableByPlayer != null) {
            return onIsUsableByPlayer.apply(pPlayer);
        }
        return true;
    }

    public void m_6211_() {
        // Clears the list without running the dirty callback.
        items.clear();
    }
}
