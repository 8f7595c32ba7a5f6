// Stand-in for the host's net.minecraft.world.level.block.Blocks: the vanilla blocks the code uses, registered
// under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air()));
    public static final Block AIR = f_50016_;
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60999_()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.m_284310_().noCollision().replaceable()));
    /**
     * A plain block here, so a random tick does nothing; the game's grass block spreads onto dirt
     * and has a snowy property.
     */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_()));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60999_()));
    /**
     * Plain block with only moisture: nothing here wets or dries it on a random tick, as the
     * game's farmland does.
     */
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_(), BlockStateProperties.MOISTURE));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.m_284310_()));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.m_284310_()));
    public static final Block MELON = register("melon", new Block(Properties.m_284310_()));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(PUMPKIN, Properties.m_284310_()));
    public static final Block MELON_STEM = register("melon_stem", new StemBlock(MELON, Properties.m_284310_()));
    public static final Block f_50091_ = register("crafting_table", new CraftingTableBlock(Properties.m_284310_()));
    public static final Block f_50094_ = register("furnace", new FurnaceBlock(Properties.m_284310_()));
    public static final Block f_50620_ = register("blast_furnace", new BlastFurnaceBlock(Properties.m_284310_()));
    /**
     * Plain block here, so the smoker keeps no block entity, unlike the game's, which has one like
     * the furnace.
     */
    public static final Block f_50619_ = register("smoker", new Block(Properties.m_284310_()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.m_284310_()));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.m_284310_()));
    public static final Block BELL = register("bell", new BellBlock(Properties.m_284310_()));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(Properties.m_284310_()));
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.m_284310_()));
    public static final Block f_49992_ = register("sand", new FallingBlock(Properties.m_284310_()));
    public static final Block f_49993_ = register("red_sand", new FallingBlock(Properties.m_284310_()));
    public static final Block f_49994_ = register("gravel", new FallingBlock(Properties.m_284310_()));
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_()));
    public static final Block f_50394_ = register("red_sandstone", new Block(Properties.m_284310_()));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_()));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_()));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(Properties.m_284310_()));
    public static final Block f_50470_ = register("smooth_stone", new Block(Properties.m_284310_()));
    public static final Block f_50387_ = register("polished_andesite", new Block(Properties.m_284310_()));
    /**
     * Slabs are plain blocks here with one state each, lacking the game's slab type and
     * waterlogged properties.
     */
    public static final Block f_50409_ = register("cobblestone_slab", new Block(Properties.m_284310_()));
    public static final Block f_50411_ = register("stone_brick_slab", new Block(Properties.m_284310_()));
    /**
     * Given no collision here, unlike the game, where a ladder has a thin collision box against
     * its wall.
     */
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.m_284310_().noCollision()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(Properties.m_284310_()));

    /** CRACKED_STONE_BRICKS */
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(Properties.m_284310_()));
    /** SMOOTH_SANDSTONE */
    public static final Block f_50471_ = register("smooth_sandstone", new Block(Properties.m_284310_()));
    /** PACKED_MUD */
    public static final Block f_220843_ = register("packed_mud", new Block(Properties.m_284310_()));
    /** MUD_BRICKS */
    public static final Block f_220844_ = register("mud_bricks", new Block(Properties.m_284310_()));
    /** MUD */
    public static final Block f_220864_ = register("mud", new Block(Properties.m_284310_()));
    /** HAY_BLOCK */
    public static final Block f_50335_ = register("hay_block", new Block(Properties.m_284310_()));
    /** BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, MUSHROOM_STEM */
    public static final Block f_50180_ = register("brown_mushroom_block", new Block(Properties.m_284310_()));
    /**
     * Mushroom blocks are plain here, without the game's six side properties.
     */
    public static final Block f_50181_ = register("red_mushroom_block", new Block(Properties.m_284310_()));
    public static final Block f_50182_ = register("mushroom_stem", new Block(Properties.m_284310_()));
    /** BEE_NEST */
    public static final Block f_50717_ = register("bee_nest", new Block(Properties.m_284310_()));
    /** COCOA */
    public static final Block f_50262_ = register("cocoa", new Block(Properties.m_284310_().noCollision()));
    /** MANGROVE_ROOTS, MUDDY_MANGROVE_ROOTS */
    public static final Block f_220833_ = register("mangrove_roots", new Block(Properties.m_284310_()));
    public static final Block f_220834_ = register("muddy_mangrove_roots", new Block(Properties.m_284310_()));
    /** MOSS_CARPET */
    public static final Block f_152544_ = register("moss_carpet", new Block(Properties.m_284310_().noCollision()));
    /** LILY_PAD */
    public static final Block f_50196_ = register("lily_pad", new BushBlock(Properties.m_284310_()));
    /** SNOW (the layer), SNOW_BLOCK */
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().noCollision().replaceable()));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_()));
    /** CLAY */
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_()));
    /** TUFF, CALCITE, DRIPSTONE_BLOCK */
    public static final Block f_152497_ = register("tuff", new Block(Properties.m_284310_()));
    public static final Block f_152499_ = register("calcite", new Block(Properties.m_284310_()));
    public static final Block f_152537_ = register("dripstone_block", new Block(Properties.m_284310_()));
    /** PUMPKIN, MELON, BELL */
    public static final Block f_50133_ = PUMPKIN;
    public static final Block f_50186_ = MELON;
    public static final Block f_50680_ = BELL;
    /** OAK_LOG, OAK_LEAVES */
    public static final Block f_49999_ = register("oak_log", new Block(Properties.m_284310_()));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_()));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_()));
    /** BEETROOTS */
    public static final Block f_50444_ = register("beetroots", new CropBlock(Properties.m_284310_()));
    /** ICE */
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_()));

    static {
        Block sapling = register("oak_sapling", new SaplingBlock(f_49999_, f_50050_, Properties.m_284310_()));
        register("sweet_berry_bush", new SweetBerryBushBlock(Properties.m_284310_()));
        // Tag members are bound in code to just the blocks named; in the game, block tags are
        // loaded from data pack tag files.
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13104_, sapling);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_144280_, f_49999_, f_50705_, f_50091_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_144282_, f_50069_, f_50652_, f_50094_, f_50620_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_144283_, f_50440_, f_50493_, f_49992_, f_49993_, f_49994_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_144274_, f_50493_, f_50440_, f_220864_, f_220834_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13106_, f_49999_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13035_, f_50050_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13047_, f_50126_);
        BuiltInRegistries.f_256975_.bind(net.minecraftforge.common.Tags.Blocks.GRAVEL, f_49994_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13029_, f_49992_, f_49993_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13061_, f_50069_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13082_, LADDER);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13102_, OAK_TRAPDOOR);
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
                "bamboo", "crimson", "warped"}) {
            // Registered without fields, so these doors are reached only through the registry,
            // unlike the game, which gives each one a field.
            register(wood + "_door", new DoorBlock(Properties.m_284310_()));
        }
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
                "bamboo", "crimson", "warped"}) {
            register(wood + "_fence_gate", new FenceGateBlock(Properties.m_284310_()));
        }
        for (String colour : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            register(colour + "_bed", new BedBlock(Properties.m_284310_()));
        }
    }

    private static <T extends Block> T register(String id, T block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
    }
}
