// Stand-in for the host's net.minecraft.world.item.Items: the vanilla items the code uses, registered under
// their vanilla ids, plus a block item for every other block that has one.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item f_41852_ = register("air", new BlockItem(Blocks.f_50016_));
    public static final Item AIR = f_41852_;
    public static final Item f_42616_ = register("emerald", new Item());
    public static final Item EMERALD = f_42616_;
    public static final Item f_42413_ = register("coal", new Item());
    public static final Item f_42414_ = register("charcoal", new Item());
    public static final Item f_42404_ = register("wheat_seeds", new BlockItem(Blocks.WHEAT));
    public static final Item f_42405_ = register("wheat", new Item());

    static {
        List<Block> noItem = List.of(Blocks.f_50016_, Blocks.WHEAT, Blocks.f_50093_);
        for (Block block : BuiltInRegistries.f_256975_) {
            if (!noItem.contains(block)) register(BuiltInRegistries.f_256975_.m_7981_(block).m_135815_(), new BlockItem(block));
        }
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }
}
