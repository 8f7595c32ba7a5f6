/*
 * A field: the farmer tills the ground of its box and plants the seed. The field type follows
 * from the seed: stems grow fruit beside them, rice grows in water, every other seed is a crop on
 * farmland.
 */
package com.ixtavel.workers.entities.workarea;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

public class CropArea extends AbstractWorkAreaEntity {

    public enum FieldType { CROP, RICE, STEM }

    /** The kind of field, from the seed; null without a seed. */
    @Nullable
    public FieldType fieldType;
    private ItemStack seedStack = ItemStack.f_41583_;
    /** A seed the player chose; the governor leaves it alone. */
    private boolean playerSeed;

    public CropArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getSeedStack() {
        return seedStack;
    }

    public void setSeedStack(ItemStack seed) {
        this.seedStack = seed;
    }

    public boolean isPlayerSeed() {
        return playerSeed;
    }

    /** Works the field type out again from the seed. */
    public void updateType() {
        Block block = seedStack.m_41720_() instanceof BlockItem item ? item.m_40614_() : null;
        if (seedStack.m_41619_()) {
            fieldType = null;
        } else if (block instanceof StemBlock) {
            fieldType = FieldType.STEM;
        } else if (block != null && isRiceCrop(block.m_49966_())) {
            fieldType = FieldType.RICE;
        } else {
            fieldType = FieldType.CROP;
        }
    }

    public boolean isStem(BlockState state) {
        return state.m_60734_() instanceof StemBlock;
    }

    /** Rice from the cooking mod. */
    public boolean isRiceCrop(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id.m_135827_().equals("farmersdelight") && id.m_135815_().startsWith("rice");
    }

    public boolean isFarmland(BlockState state) {
        return state.m_60713_(Blocks.f_50093_);
    }

    /** Ground a hoe turns into farmland. */
    public boolean isTillAble(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_152481_);
    }

    @Override
    public Item getRenderItem() {
        return Items.f_42404_;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        seedStack = ItemStack.m_41712_(tag.m_128469_("Seed"));
        playerSeed = tag.m_128471_("PlayerSeed");
        updateType();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Seed", seedStack.m_41739_(new CompoundTag()));
        tag.m_128379_("PlayerSeed", playerSeed);
    }
}
