// Stand-in for the host's net.minecraft.world.item.ArmorItem: an armour piece, worn in an armour slot; stacks to one.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem() {
        super(1);
    }
}
