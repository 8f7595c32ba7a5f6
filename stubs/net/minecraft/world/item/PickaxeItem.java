// Stand-in for the host's net.minecraft.world.item.PickaxeItem: the pickaxe, a digger of the blocks mineable with it.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(float speed, int durability) {
        super(BlockTags.f_144282_, speed, durability);
    }
}
