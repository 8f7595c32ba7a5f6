// Stand-in for the host's net.minecraft.world.inventory.TransientCraftingContainer: a crafting grid that lives
// only as long as its menu.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final NonNullList<ItemStack> items;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.items = NonNullList.m_122780_(width * height, ItemStack.f_41583_);
        this.width = width;
        this.height = height;
    }

    public int m_39347_() { return width; }

    public int m_39346_() { return height; }

    public int m_6643_() { return items.size(); }

    public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }

    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }

    public ItemStack m_7407_(int slot, int amount) { return ContainerHelper.m_18969_(items, slot, amount); }

    public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }

    /**
     * Setting an item here never calls the menu's slotsChanged as Minecraft's does, because this
     * stub ignores the menu given to its constructor.
     */
    public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

    public void m_6596_() {}

    public boolean m_6542_(Player player) { return true; }

    public void m_6211_() { items.replaceAll(s -> ItemStack.f_41583_); }
}
