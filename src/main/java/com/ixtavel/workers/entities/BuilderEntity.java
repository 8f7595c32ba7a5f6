package com.ixtavel.workers.entities;

import com.ixtavel.workers.entities.ai.AreaWorkGoal;
import com.ixtavel.workers.entities.workarea.BuildArea;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that builds in build areas. A governor's builder is hired without areas: unless given
 * builds, he works the open builds of the governor's claim, nearest first.
 */
public class BuilderEntity extends AbstractWorkerEntity {

    private List<UUID> governorBuilds = List.of();

    public BuilderEntity(EntityType<? extends BuilderEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(5, new AreaWorkGoal(this, BuildArea.class));
    }

    @Override
    public List<UUID> getAssignedWorkAreas() {
        List<UUID> assigned = super.getAssignedWorkAreas();
        UUID claim = this.getGovernorClaim();
        if (!assigned.isEmpty() || claim == null) return assigned;
        if (this.f_19797_ % 20 == 0) {
            this.governorBuilds = this.findWorkAreas(BuildArea.class, 128).stream()
                    .filter(area -> claim.equals(area.governorClaim) && area.hasWork())
                    .sorted(Comparator.comparingDouble(area -> area.m_20280_(this))).map(BuildArea::m_20148_).toList();
        }
        return this.governorBuilds;
    }
}
