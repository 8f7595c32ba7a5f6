// Stand-in for the host's net.minecraft.world.level.block.state.properties.BedPart: the two blocks of a bed.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
