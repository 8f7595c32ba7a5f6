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
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.m_284310_().noCollision().replaceable()));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_()));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_()));
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_(), BlockStateProperties.MOISTURE));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.m_284310_()));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.m_284310_()));
    public static final Block MELON = register("melon", new Block(Properties.m_284310_()));
    public static final Block f_50091_ = register("crafting_table", new Block(Properties.m_284310_()));
    public static final Block f_50094_ = register("furnace", new Block(Properties.m_284310_()));
    public static final Block f_50620_ = register("blast_furnace", new Block(Properties.m_284310_()));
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
    public static final Block f_50409_ = register("cobblestone_slab", new Block(Properties.m_284310_()));
    public static final Block f_50411_ = register("stone_brick_slab", new Block(Properties.m_284310_()));
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.m_284310_().noCollision()));

    static {
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13029_, f_49992_, f_49993_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13061_, f_50069_);
        BuiltInRegistries.f_256975_.bind(BlockTags.f_13082_, LADDER);
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
                "bamboo", "crimson", "warped"}) {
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
