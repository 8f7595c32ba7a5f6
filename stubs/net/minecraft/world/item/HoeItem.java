// Stand-in for the host's net.minecraft.world.item.HoeItem: the hoe, known here only by its type.
package net.minecraft.world.item;

public class HoeItem extends Item {
}
