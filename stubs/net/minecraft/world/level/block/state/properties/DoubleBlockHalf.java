// Stand-in for the host's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: the two blocks of
// a two-high block such as a door.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
