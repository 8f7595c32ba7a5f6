// Stand-in for the host's net.minecraft.world.item.HorseArmorItem: armour worn by a horse; stacks to one.
package net.minecraft.world.item;

public class HorseArmorItem extends Item {
    public HorseArmorItem() {
        super(1);
    }
}
