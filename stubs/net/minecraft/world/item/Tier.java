// Stand-in for the host's net.minecraft.world.item.Tier: a material tools are made of.
package net.minecraft.world.item;

public interface Tier {
}
