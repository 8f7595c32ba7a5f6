/*
 * Keeps the recruit blocking with its off-hand shield while it is told to block. The goal runs
 * only while blocking is ordered and a shield is in the off hand: starting raises it, each tick
 * raises it again if use has ended and turns the look along the given facing, and stopping lowers
 * it.
 */
package com.ixtavel.recruits.entities.ai;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

/**
 * Raises the shield in the off hand while the recruit is told to block, and keeps it facing the
 * direction it was given.
 */
public class UseShield extends Goal {
    private final AbstractRecruitEntity recruit;

    public UseShield(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
        // Only the look control is claimed, so movement goals can still run while the shield is
        // up.
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.recruit.getShouldBlock() && this.recruit.m_21206_().m_41720_() instanceof ShieldItem;
    }

    @Override
    public void m_8056_() {
        this.recruit.m_6672_(InteractionHand.OFF_HAND);
    }

    @Override
    public void m_8041_() {
        this.recruit.m_5810_();
    }

    @Override
    public boolean m_183429_() {
        // Updating every tick keeps the shield up and the facing current.
        return true;
    }

    @Override
    public void m_8037_() {
        // If use has ended, the shield is raised again without restarting the goal.
        if (!this.recruit.m_6117_()) this.recruit.m_6672_(InteractionHand.OFF_HAND);
        Vec3 facing = this.recruit.getShieldFacing();
        if (facing != null) {
            // The facing is an offset from the eyes, so the recruit looks at eyes plus facing; a
            // null facing leaves the look alone.
            Vec3 at = this.recruit.m_146892_().m_82549_(facing);
            this.recruit.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 30.0F, 30.0F);
        }
    }
}
