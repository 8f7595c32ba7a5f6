// Stand-in for the host's net.minecraft.world.item.SwordItem: a weapon that wears with each hit.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(int durability) {
        this.maxDamage = durability;
    }
}
