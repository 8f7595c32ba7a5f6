// Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParam: the key of one
// value a loot roll is given, such as the origin or the tool.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

public class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
