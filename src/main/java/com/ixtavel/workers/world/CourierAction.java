package com.ixtavel.workers.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/**
 * What a courier does at a stop of its route: at the waypoint, it loads the goods from the areas of
 * the source type there, or delivers them into those areas.
 */
public class CourierAction {

    /** The kinds of work areas a courier loads at or delivers to; sent by ordinal, so keep the order. */
    public enum SourceType {
        STORAGE, MARKET, KITCHEN, WORKSHOP
    }

    public BlockPos waypoint;
    public SourceType sourceType;
    /** True to load the goods into the courier, false to deliver them. */
    public boolean load;
    /** The item moved, and at most this many of it. */
    public ItemStack goods;

    public CourierAction(BlockPos waypoint, SourceType sourceType, boolean load, ItemStack goods) {
        this.waypoint = waypoint;
        this.sourceType = sourceType;
        this.load = load;
        this.goods = goods;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Waypoint", NbtUtils.m_129224_(waypoint));
        tag.m_128359_("SourceType", sourceType.name());
        tag.m_128379_("Load", load);
        tag.m_128365_("Goods", goods.m_41739_(new CompoundTag()));
        return tag;
    }

    public static CourierAction load(CompoundTag tag) {
        return new CourierAction(NbtUtils.m_129239_(tag.m_128469_("Waypoint")), SourceType.valueOf(tag.m_128461_("SourceType")),
                tag.m_128471_("Load"), ItemStack.m_41712_(tag.m_128469_("Goods")));
    }
}
