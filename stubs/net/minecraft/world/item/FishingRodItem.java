// Stand-in for the host's net.minecraft.world.item.FishingRodItem: a fishing rod, which wears with each catch.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem() {
        super(1);
        this.maxDamage = 64;
    }
}
