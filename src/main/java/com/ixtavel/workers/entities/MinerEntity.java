package com.ixtavel.workers.entities;

import com.ixtavel.workers.entities.ai.AreaWorkGoal;
import com.ixtavel.workers.entities.workarea.MiningArea;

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

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(5, new AreaWorkGoal(this, MiningArea.class));
    }

    /** Which drops a miner keeps: all it digs out. */
    public static boolean isPickup(ItemStack stack) {
        return !stack.m_41619_();
    }
}
