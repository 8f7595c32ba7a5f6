// Stand-in for Forge's net.minecraftforge.common.Tags: Forge's common item tags the code tests, by Forge id.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Holds only some of Forge's item tags plus one block tag; each key pairs the forge namespace with
 * the path, as Forge's own keys do.
 */
public final class Tags {
    public static final class Items {
        public static final TagKey<Item> ARMORS = tag("armors");
        public static final TagKey<Item> BONES = tag("bones");
        public static final TagKey<Item> COBBLESTONE = tag("cobblestone");
        public static final TagKey<Item> CROPS = tag("crops");
        public static final TagKey<Item> DUSTS = tag("dusts");
        public static final TagKey<Item> EGGS = tag("eggs");
        public static final TagKey<Item> ENDER_PEARLS = tag("ender_pearls");
        public static final TagKey<Item> FEATHERS = tag("feathers");
        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> GUNPOWDER = tag("gunpowder");
        public static final TagKey<Item> HEADS = tag("heads");
        public static final TagKey<Item> INGOTS = tag("ingots");
        public static final TagKey<Item> INGOTS_BRICK = tag("ingots/brick");
        public static final TagKey<Item> INGOTS_NETHER_BRICK = tag("ingots/nether_brick");
        public static final TagKey<Item> LEATHER = tag("leather");
        public static final TagKey<Item> MUSHROOMS = tag("mushrooms");
        public static final TagKey<Item> NUGGETS = tag("nuggets");
        public static final TagKey<Item> ORES = tag("ores");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");
        public static final TagKey<Item> RODS_BLAZE = tag("rods/blaze");
        public static final TagKey<Item> RODS_WOODEN = tag("rods/wooden");
        public static final TagKey<Item> SEEDS = tag("seeds");
        public static final TagKey<Item> SLIMEBALLS = tag("slimeballs");
        public static final TagKey<Item> STORAGE_BLOCKS = tag("storage_blocks");
        public static final TagKey<Item> STRING = tag("string");
        public static final TagKey<Item> TOOLS = tag("tools");

        private static TagKey<Item> tag(String path) {
            return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", path));
        }
    }

    public static final class Blocks {
        public static final TagKey<net.minecraft.world.level.block.Block> GRAVEL = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "gravel"));
    }
}
