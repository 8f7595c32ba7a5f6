// Stand-in for the host's net.minecraft.world.item.TieredItem: a tool or weapon made of a tier of material, such as iron; stacks to one.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem() {
        super(1);
    }
}
