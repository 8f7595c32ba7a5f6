// Stand-in for the host's net.minecraft.world.level.dimension.DimensionType: the properties of a dimension;
// here only whether it has a ceiling (as the nether does).
package net.minecraft.world.level.dimension;

/** f_63856_: hasCeiling */
public record DimensionType(boolean f_63856_) {
}
