package com.ixtavel.workers.world;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An item a worker waits for: count of it, required when the work cannot go on without it.
 * Compared by identity, so two equal needs stay apart.
 */
public class NeededItem {
    public boolean required;
    public int count;
    private final Item item;

    public NeededItem(Item item, int count, boolean required) {
        this.item = item;
        this.count = count;
        this.required = required;
    }

    /** What the need is matched by: its item. */
    public Object getMatchKey() {
        return this.item;
    }

    public boolean matches(ItemStack stack) {
        return stack.m_150930_(this.item);
    }
}
