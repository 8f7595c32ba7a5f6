// Stand-in for the host's net.minecraft.world.item.TridentItem: a trident; stacks to one.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem() {
        super(1);
    }
}
