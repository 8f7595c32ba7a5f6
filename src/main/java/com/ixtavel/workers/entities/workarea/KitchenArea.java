/*
 * A kitchen: the cook smelts food in the furnaces of its box and keeps ingredients and meals in
 * its containers, or in a storage when useStorage is on. The box is rescanned on the first tick
 * and every SCAN_INTERVAL ticks.
 */
package com.ixtavel.workers.entities.workarea;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public class KitchenArea extends AbstractWorkAreaEntity {

    private static final int SCAN_INTERVAL = 200;

    public Map<BlockPos, AbstractFurnaceBlockEntity> furnaceMap = new LinkedHashMap<>();
    public Map<BlockPos, Container> containerMap = new LinkedHashMap<>();
    private boolean useStorage = true;

    public KitchenArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().m_5776_() && (f_19797_ == 1 || f_19797_ % SCAN_INTERVAL == 0)) {
            collectContainers(containerMap, furnaceMap);
        }
    }

    public boolean getUseStorage() {
        return useStorage;
    }

    @Override
    public Item getRenderItem() {
        return Items.f_42413_;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        useStorage = !tag.m_128441_("useStorage") || tag.m_128471_("useStorage");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("useStorage", useStorage);
    }
}
