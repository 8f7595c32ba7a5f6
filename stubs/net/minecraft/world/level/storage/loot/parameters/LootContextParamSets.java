// Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the kinds of
// loot roll the code makes.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    /** FISHING */
    public static final LootContextParamSet f_81414_ = new LootContextParamSet("fishing");
    /** ENTITY */
    public static final LootContextParamSet f_81415_ = new LootContextParamSet("entity");
    /** CHEST */
    public static final LootContextParamSet f_81411_ = new LootContextParamSet("chest");
    /** BLOCK */
    public static final LootContextParamSet f_81421_ = new LootContextParamSet("block");
}
