// Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: the kind of a
// loot roll (fishing, an entity's death, a broken block).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
    private final String name;

    public LootContextParamSet(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
