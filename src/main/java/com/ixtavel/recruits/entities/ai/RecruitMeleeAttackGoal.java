package com.ixtavel.recruits.entities.ai;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.IRangedRecruit;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Takes the recruit to its target and strikes it once in reach, a blow a second. A recruit that can
 * shoot leaves the target to its ranged goal, and a rider to its vehicle.
 */
public class RecruitMeleeAttackGoal extends Goal {
    private static final int BLOW_TICKS = 20;

    protected final AbstractRecruitEntity recruit;
    protected int cooldown;
    protected int recalcPath;

    public RecruitMeleeAttackGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.recruit.m_5448_();
        return target != null && target.m_6084_() && !this.recruit.m_20159_()
                && !(this.recruit instanceof IRangedRecruit ranged && ranged.canShootNow());
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        this.recalcPath = 0;
    }

    @Override
    public void m_8041_() {
        this.recruit.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.recruit.m_5448_();
        if (target == null) return;
        this.recruit.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // The reach is twice the recruit's width, squared, plus the target's width.
        double reach = 4.0D * this.recruit.m_20205_() * this.recruit.m_20205_() + target.m_20205_();
        boolean inReach = this.recruit.m_20280_(target) <= reach;
        if (!inReach && --this.recalcPath <= 0) {
            this.recalcPath = 10;
            this.recruit.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), this.recruit.moveSpeed);
        }
        if (--this.cooldown <= 0 && inReach) {
            this.cooldown = BLOW_TICKS;
            this.recruit.m_6674_(InteractionHand.MAIN_HAND);
            this.recruit.m_7327_(target);
        }
    }
}
