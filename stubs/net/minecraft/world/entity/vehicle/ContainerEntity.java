// Stand-in for the host's net.minecraft.world.entity.vehicle.ContainerEntity: an entity that is a container,
// as a chest boat or a chest minecart.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.Container;

public interface ContainerEntity extends Container {
}
