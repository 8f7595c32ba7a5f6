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
    public static final Item f_41852_ = register("air", new BlockItem(Blocks.f_50016_));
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
    public static final Item f_42383_ = register("iron_sword", new Item());
    public static final Item f_42425_ = register("crossbow", new ProjectileWeaponItem());
    public static final Item f_42388_ = register("diamond_sword", new Item());
    public static final Item f_42430_ = register("golden_sword", new Item());
    public static final Item f_42740_ = register("shield", new ShieldItem());
    public static final Item f_42777_ = register("bell", new BlockItem(Blocks.BELL));
    public static final Item f_42655_ = register("lead", new Item());
    /** BONE_MEAL */
    public static final Item f_42499_ = register("bone_meal", new Item());
    /** PUMPKIN */
    public static final Item f_42046_ = register("pumpkin", new BlockItem(Blocks.PUMPKIN));
    /** MELON */
    public static final Item f_42028_ = register("melon", new BlockItem(Blocks.MELON));

    static {
        List<Block> noItem = List.of(Blocks.f_50016_, Blocks.WHEAT, Blocks.f_50093_, Blocks.WATER, Blocks.PUMPKIN, Blocks.MELON);
        for (Block block : BuiltInRegistries.f_256975_) {
            if (!noItem.contains(block) && block.m_5456_() == f_41852_) register(BuiltInRegistries.f_256975_.m_7981_(block).m_135815_(), new BlockItem(block));
        }
        // The vanilla and Forge tags these items are in.
        BuiltInRegistries.f_257033_.bind(ItemTags.f_13160_, f_42413_, f_42414_);
        BuiltInRegistries.f_257033_.bind(Tags.Items.SEEDS, f_42404_);
        BuiltInRegistries.f_257033_.bind(Tags.Items.CROPS, f_42405_);
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }
}
