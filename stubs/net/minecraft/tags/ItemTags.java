// Stand-in for the host's net.minecraft.tags.ItemTags: the vanilla item tags the code tests, by vanilla id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Builds every item tag key through create in the minecraft namespace, with three plain-name
 * aliases; this stub holds only a few of the host's many tags.
 */
public final class ItemTags {
    /** FLOWERS */
    public static final TagKey<Item> f_13149_ = create("flowers");
    /** COALS */
    public static final TagKey<Item> f_13160_ = create("coals");
    public static final TagKey<Item> COALS = f_13160_;
    /** ARROWS */
    public static final TagKey<Item> f_13161_ = create("arrows");
    /** PLANKS */
    public static final TagKey<Item> f_13168_ = create("planks");
    public static final TagKey<Item> PLANKS = f_13168_;
    /** WOODEN_STAIRS */
    public static final TagKey<Item> f_13174_ = create("wooden_stairs");
    /** WOODEN_SLABS */
    public static final TagKey<Item> f_13175_ = create("wooden_slabs");
    /** SAPLINGS */
    public static final TagKey<Item> f_13180_ = create("saplings");
    /** LOGS_THAT_BURN */
    public static final TagKey<Item> f_13181_ = create("logs_that_burn");
    /** LOGS */
    public static final TagKey<Item> f_13182_ = create("logs");
    public static final TagKey<Item> LOGS = f_13182_;

    /** FISHES */
    public static final TagKey<Item> f_13156_ = create("fishes");
    /** WOOL */
    public static final TagKey<Item> f_13167_ = create("wool");

    private static TagKey<Item> create(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", path));
    }
}
