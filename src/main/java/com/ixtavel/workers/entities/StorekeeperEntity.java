package com.ixtavel.workers.entities;

import com.ixtavel.workers.entities.ai.StorekeeperWorkGoal;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.StorageArea;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that keeps a storage sorted and unloads the vehicles parked at it. Its binding to the
 * storage (the storage's UUID and position) is saved with it.
 */
public class StorekeeperEntity extends AbstractWorkerEntity {

    /** The storage the keeper works now; set and cleared by its work goal. */
    @Nullable
    public StorageArea currentStorageArea;
    @Nullable
    public UUID storageUUID;
    @Nullable
    public BlockPos storagePos;

    public StorekeeperEntity(EntityType<? extends StorekeeperEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(5, new StorekeeperWorkGoal(this));
    }

    @Override
    @Nullable
    public AbstractWorkAreaEntity getCurrentWorkArea() {
        return this.currentStorageArea;
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        if (this.storageUUID != null) nbt.m_128362_("StorageUUID", this.storageUUID);
        if (this.storagePos != null) nbt.m_128365_("StoragePos", NbtUtils.m_129224_(this.storagePos));
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        this.storageUUID = nbt.m_128403_("StorageUUID") ? nbt.m_128342_("StorageUUID") : null;
        this.storagePos = nbt.m_128441_("StoragePos") ? NbtUtils.m_129239_(nbt.m_128469_("StoragePos")) : null;
    }
}
