// Stand-in for the host's net.minecraft.world.item.ShieldItem: a shield; stacks to one.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem() {
        super(1);
    }
}
