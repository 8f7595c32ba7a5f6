// Stand-in for the host's net.minecraft.world.item.ShovelItem: the shovel, a digger of the blocks mineable with it.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class ShovelItem extends DiggerItem {
    public ShovelItem(float speed, int durability) {
        super(BlockTags.f_144283_, speed, durability);
    }
}
