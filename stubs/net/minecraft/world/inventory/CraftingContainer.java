// Stand-in for the host's net.minecraft.world.inventory.CraftingContainer: a crafting grid, slots row by row.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface CraftingContainer extends Container {
    /** getWidth() */
    int m_39347_();

    /** getHeight() */
    int m_39346_();

}
