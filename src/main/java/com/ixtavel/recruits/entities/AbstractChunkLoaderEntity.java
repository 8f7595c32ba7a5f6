package com.ixtavel.recruits.entities;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * A recruit that keeps the 3x3 chunks around itself loaded while it is in the world.
 */
public abstract class AbstractChunkLoaderEntity extends AbstractRecruitEntity {

    @Nullable
    private ChunkPos forcedCenter;

    protected AbstractChunkLoaderEntity(EntityType<? extends AbstractChunkLoaderEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On entering another chunk the old square is released and the new one forced.
        if (this.m_9236_() instanceof ServerLevel level && this.m_6084_() && !this.m_146902_().equals(this.forcedCenter)) {
            force(level, this.forcedCenter, false);
            this.forcedCenter = this.m_146902_();
            force(level, this.forcedCenter, true);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        if (this.m_9236_() instanceof ServerLevel level) force(level, this.forcedCenter, false);
        this.forcedCenter = null;
        super.m_142687_(reason);
    }

    /** Non-ticking tickets of the recruits mod, with this entity as owner. */
    private void force(ServerLevel level, @Nullable ChunkPos center, boolean add) {
        if (center == null) return;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ForgeChunkManager.forceChunk(level, "recruits", this, center.f_45578_ + dx, center.f_45579_ + dz, add, false);
            }
        }
    }
}
