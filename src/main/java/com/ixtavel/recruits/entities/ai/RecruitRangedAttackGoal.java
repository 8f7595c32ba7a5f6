package com.ixtavel.recruits.entities.ai;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.IRangedRecruit;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;

/**
 * Shoots at the recruit's target while it can shoot and may fight from afar: in range and in sight it
 * stands and looses an arrow of its own every 1.5 seconds, else it walks closer unless it rides. It
 * starts and stops as the melee goal does.
 */
public class RecruitRangedAttackGoal extends RecruitMeleeAttackGoal {
    private static final double RANGE_SQR = 32.0D * 32.0D;
    private static final int SHOT_TICKS = 30;
    private static final float ARROW_SPEED = 3.0F;
    /** What the host's arrow falls a tick. */
    private static final double ARROW_GRAVITY = 0.05D;

    public RecruitRangedAttackGoal(AbstractRecruitEntity recruit) {
        super(recruit);
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.recruit.m_5448_();
        return target != null && target.m_6084_() && this.recruit.getShouldRanged()
                && this.recruit instanceof IRangedRecruit ranged && ranged.canShootNow();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.recruit.m_5448_();
        if (target == null) return;
        this.recruit.m_21563_().m_24960_(target, 30.0F, 30.0F);
        boolean canHit = this.recruit.m_20280_(target) <= RANGE_SQR && this.recruit.m_21574_().m_148306_(target);
        if (canHit || this.recruit.m_20159_()) {
            this.recruit.m_21573_().m_26573_();
        } else if (--this.recalcPath <= 0) {
            this.recalcPath = 10;
            this.recruit.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), this.recruit.moveSpeed);
        }
        if (--this.cooldown <= 0 && canHit) {
            this.cooldown = SHOT_TICKS;
            shoot(target);
        }
    }

    /** Takes an arrow from the inventory and shoots it at the target's middle, aimed above by its fall on the way. */
    private void shoot(LivingEntity target) {
        SimpleContainer inventory = this.recruit.getInventory();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_204117_(ItemTags.f_13161_)) continue;
            stack.m_41774_(1);
            Arrow arrow = new Arrow(this.recruit.m_9236_(), this.recruit);
            double dx = target.m_20185_() - arrow.m_20185_();
            double dz = target.m_20189_() - arrow.m_20189_();
            double dy = target.m_20186_() + target.m_20206_() / 2.0D - arrow.m_20186_();
            double ticks = Math.sqrt(dx * dx + dz * dz) / ARROW_SPEED;
            arrow.m_6686_(dx, dy + ARROW_GRAVITY * ticks * ticks / 2.0D, dz, ARROW_SPEED, 0.0F);
            this.recruit.m_9236_().m_7967_(arrow);
            return;
        }
    }
}
