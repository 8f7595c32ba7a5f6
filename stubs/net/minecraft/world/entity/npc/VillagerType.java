// Stand-in for the host's net.minecraft.world.entity.npc.VillagerType: the biome kind of a villager, by name.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    private final String name;

    public VillagerType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
