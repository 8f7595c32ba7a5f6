// Stand-in for Forge's net.minecraftforge.common.IPlantable: marks a block that is planted, such as a crop.
package net.minecraftforge.common;

public interface IPlantable {
}
