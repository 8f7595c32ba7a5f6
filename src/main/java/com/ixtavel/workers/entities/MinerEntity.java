package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A worker that digs in mining areas.
 */
public class MinerEntity extends AbstractWorkerEntity {

    public MinerEntity(EntityType<? extends MinerEntity> entityType, Level world) {
        super(entityType, world);
    }

    /** Which drops a miner keeps: all it digs out. */
    public static boolean isPickup(ItemStack stack) {
        return !stack.m_41619_();
    }
}
