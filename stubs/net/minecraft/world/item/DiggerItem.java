// Stand-in for the host's net.minecraft.world.item.DiggerItem: a tool that mines the blocks of its tag fast
// and gets their drops; it wears with each use.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;
    private final float speed;

    public DiggerItem(TagKey<Block> blocks, float speed, int durability) {
        this.blocks = blocks;
        this.speed = speed;
        this.maxDamage = durability;
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        return state.m_204336_(blocks) ? speed : 1.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.m_204336_(blocks);
    }
}
