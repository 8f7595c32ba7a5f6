// Stand-in for the host's net.minecraftforge.registries.tags.ITag: the values in one tag of a Forge registry.
package net.minecraftforge.registries.tags;

public interface ITag<V> extends Iterable<V> {
}
