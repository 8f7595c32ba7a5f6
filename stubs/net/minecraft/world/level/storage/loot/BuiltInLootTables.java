// Stand-in for the host's net.minecraft.world.level.storage.loot.BuiltInLootTables: the ids of the vanilla loot
// tables the code rolls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    /** FISHING */
    public static final ResourceLocation f_78720_ = new ResourceLocation("minecraft", "gameplay/fishing");
}
