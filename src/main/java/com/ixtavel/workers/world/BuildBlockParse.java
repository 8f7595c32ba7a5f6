package com.ixtavel.workers.world;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Which item a builder needs for a block of a template.
 */
public class BuildBlockParse {

    /** The stack a builder brings to place the block: one of its item; empty for a block without one. */
    public static ItemStack parseBlock(Block block, Level level) {
        Item item = block.m_5456_();
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** The block's own item, taken first when the builder has it; null for a block without one. */
    @Nullable
    public static Item getFinishedItem(Block block, Level level) {
        Item item = block.m_5456_();
        return item == Items.f_41852_ ? null : item;
    }
}
