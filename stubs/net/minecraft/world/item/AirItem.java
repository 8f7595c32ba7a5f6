// Stand-in for the host's net.minecraft.world.item.AirItem: the item of air, which stands for no item.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class AirItem extends Item {
    private final Block block;

    public AirItem(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
