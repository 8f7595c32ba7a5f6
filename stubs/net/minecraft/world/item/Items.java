// Stand-in for the host's net.minecraft.world.item.Items: the vanilla items the code uses, registered under
// their vanilla ids, plus a block item for every other block that has one.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.Tags;

public final class Items {
    public static final Item f_41852_ = register("air", new AirItem(Blocks.f_50016_));
    public static final Item AIR = f_41852_;
    public static final Item f_42616_ = register("emerald", new Item());
    public static final Item EMERALD = f_42616_;
    public static final Item f_42413_ = register("coal", new Item());
    public static final Item f_42414_ = register("charcoal", new Item());
    public static final Item f_42404_ = register("wheat_seeds", new BlockItem(Blocks.WHEAT));
    public static final Item f_42405_ = register("wheat", new Item());
    public static final Item f_42516_ = register("paper", new Item());
    public static final Item f_42009_ = register("chest", new BlockItem(Blocks.CHEST));
    public static final Item f_42127_ = register("barrier", new Item());
    /**
     * Swords here are plain items that stack to 64 and never wear, whereas Minecraft's swords
     * stack to one and lose durability.
     */
    public static final Item f_42383_ = register("iron_sword", new Item());
    public static final Item f_42425_ = register("crossbow", new ProjectileWeaponItem());
    public static final Item f_42412_ = register("arrow", new Item());
    public static final Item f_42388_ = register("diamond_sword", new Item());
    public static final Item f_42430_ = register("golden_sword", new Item());
    /**
     * This shield has no durability and never wears, while Minecraft's shield does.
     */
    public static final Item f_42740_ = register("shield", new ShieldItem());
    public static final Item f_42777_ = register("bell", new BlockItem(Blocks.BELL));
    public static final Item f_42655_ = register("lead", new Item());
    /** BONE_MEAL */
    public static final Item f_42499_ = register("bone_meal", new Item());
    /** PUMPKIN */
    public static final Item f_42046_ = register("pumpkin", new BlockItem(Blocks.PUMPKIN));
    /** MELON */
    public static final Item f_42028_ = register("melon", new BlockItem(Blocks.MELON));

    public static final Item f_42594_ = register("cobblestone", new BlockItem(Blocks.f_50652_));
    public static final Item f_42329_ = register("dirt", new BlockItem(Blocks.f_50493_));
    public static final Item f_41832_ = register("gravel", new BlockItem(Blocks.f_49994_));
    /**
     * These stone items are plain items here and place no block, though Minecraft registers them
     * as block items.
     */
    public static final Item f_151035_ = register("cobbled_deepslate", new Item());
    public static final Item f_151050_ = register("raw_iron", new Item());
    public static final Item f_151051_ = register("raw_copper", new Item());
    public static final Item f_151053_ = register("raw_gold", new Item());
    public static final Item f_42451_ = register("redstone", new Item());
    public static final Item f_42534_ = register("lapis_lazuli", new Item());
    public static final Item f_42484_ = register("flint", new Item());
    public static final Item f_42170_ = register("andesite", new Item());
    public static final Item f_42064_ = register("diorite", new Item());
    public static final Item f_41958_ = register("granite", new Item());
    public static final Item f_151048_ = register("deepslate", new Item());
    public static final Item f_42619_ = register("carrot", new Item());
    public static final Item f_42620_ = register("potato", new Item());
    public static final Item f_42732_ = register("beetroot", new Item());
    public static final Item f_42733_ = register("beetroot_seeds", new BlockItem(Blocks.f_50444_));
    public static final Item f_42575_ = register("melon_slice", new Item());
    public static final Item f_42577_ = register("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM));
    public static final Item f_42578_ = register("melon_seeds", new BlockItem(Blocks.MELON_STEM));
    public static final Item f_271133_ = register("torchflower_seeds", new Item());
    public static final Item f_271471_ = register("torchflower", new Item());
    public static final Item f_42454_ = register("leather", new Item());
    public static final Item f_42579_ = register("beef", new Item());
    public static final Item f_42485_ = register("porkchop", new Item());
    public static final Item f_42581_ = register("chicken", new Item());
    public static final Item f_42658_ = register("mutton", new Item());
    public static final Item f_42521_ = register("egg", new Item());
    /** CRAFTING_TABLE, OAK_PLANKS, OAK_LOG */
    public static final Item f_41960_ = register("crafting_table", new BlockItem(Blocks.f_50091_));
    public static final Item f_42647_ = register("oak_planks", new BlockItem(Blocks.f_50705_));
    public static final Item f_41837_ = register("oak_log", new BlockItem(Blocks.f_49999_));
    /** SWEET_BERRIES, BUCKET, MILK_BUCKET */
    public static final Item f_42780_ = register("sweet_berries", new BlockItem(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "sweet_berry_bush"))));
    public static final Item f_42446_ = register("bucket", new Item(16));
    public static final Item f_42455_ = register("milk_bucket", new Item(1));
    public static final Item f_42402_ = register("feather", new Item());
    public static final Item f_42410_ = register("apple", new Item());
    public static final Item f_42588_ = register("nether_wart", new Item());
    public static final Item COBBLESTONE = f_42594_;
    /** Items of the governor's market, specialities and template guide. */
    public static final Item f_42416_ = register("iron_ingot", new Item());
    public static final Item f_42417_ = register("gold_ingot", new Item());
    public static final Item f_151052_ = register("copper_ingot", new Item());
    public static final Item f_42398_ = register("stick", new Item());
    public static final Item f_42406_ = register("bread", new Item(new net.minecraft.world.food.FoodProperties(List.of())));
    public static final Item f_42526_ = register("cod", new Item(new net.minecraft.world.food.FoodProperties(List.of())));
    /**
     * Fences, bars, walls, anvil, bed and campfire are plain items here, not block items, and the
     * bed stacks to 64 instead of one.
     */
    public static final Item f_42030_ = register("oak_fence_gate", new Item());
    public static final Item f_42025_ = register("iron_bars", new Item());
    public static final Item f_42038_ = register("oak_fence", new Item());
    public static final Item f_42066_ = register("cobblestone_wall", new Item());
    public static final Item f_42340_ = register("anvil", new Item());
    public static final Item f_42503_ = register("white_bed", new Item());
    public static final Item f_42342_ = register("oak_door", new BlockItem(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "oak_door"))));
    public static final Item f_42570_ = register("campfire", new Item());
    public static final Item f_151032_ = register("dirt_path", new BlockItem(Blocks.f_152481_));
    public static final Item f_41963_ = register("ladder", new BlockItem(Blocks.LADDER));
    public static final Item f_41962_ = register("furnace", new BlockItem(Blocks.f_50094_));

    static {
        List<Block> noItem = List.of(Blocks.f_50016_, Blocks.WHEAT, Blocks.f_50093_, Blocks.WATER, Blocks.PUMPKIN, Blocks.MELON);
        for (Block block : BuiltInRegistries.f_256975_) {
            // Any other block whose item is still air gets a block item named after it, whereas in
            // Minecraft such blocks keep air.
            if (!noItem.contains(block) && block.m_5456_() == f_41852_) register(BuiltInRegistries.f_256975_.m_7981_(block).m_135815_(), new BlockItem(block));
        }
        // The vanilla and Forge tags these items are in.
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13160_, f_42413_, f_42414_);
        // Tag members are fixed in code here, while Minecraft reads tag contents from data packs.
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13161_, f_42412_);
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13168_, f_42647_);
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13182_, f_41837_);
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13181_, f_41837_);
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13180_, BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "oak_sapling")));
        for (String colour : List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) {
            // Wool here is a plain item that places no block.
            BuiltInRegistries.f_257033_.bind(ItemTags.f_13167_, register(colour + "_wool", new Item()));
        }
        BuiltInRegistries.f_257033_.bind(Tags.Items.SEEDS, f_42404_);
        BuiltInRegistries.f_257033_.bind(Tags.Items.CROPS, f_42405_);
        BuiltInRegistries.f_257033_.bind(Tags.Items.COBBLESTONE, f_42594_);
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }
}
