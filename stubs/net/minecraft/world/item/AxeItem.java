// Stand-in for the host's net.minecraft.world.item.AxeItem: the axe, a digger of the blocks mineable with it.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    public AxeItem(float speed, int durability) {
        super(BlockTags.f_144280_, speed, durability);
    }
}
