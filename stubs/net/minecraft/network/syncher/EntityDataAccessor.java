// Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor: the key of one entity data slot.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
