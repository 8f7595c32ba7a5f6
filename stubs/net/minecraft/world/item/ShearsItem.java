// Stand-in for the host's net.minecraft.world.item.ShearsItem: shears, which wear with each use.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem() {
        super(1);
        this.maxDamage = 238;
    }
}
