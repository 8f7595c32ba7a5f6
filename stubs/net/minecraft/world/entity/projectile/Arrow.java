// Stand-in for the host's net.minecraft.world.entity.projectile.Arrow: an arrow a living entity shoots. Each
// server tick it flies by its motion and gravity pulls it down (no drag); the first living entity in its way,
// other than its shooter, takes damage by the arrow's speed and the arrow is gone; a block in its way, or 1200
// ticks, end it as well.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Arrow extends Projectile {
    private static final double GRAVITY = 0.05;
    private int life;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow at the shooter's eyes, shot by it. */
    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.f_20548_, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (++life > 1200) {
            m_146870_();
            return;
        }
        Vec3 from = m_20182_(), motion = m_20184_(), to = from.m_82549_(motion);
        LivingEntity hit = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(1.0),
                e -> e != m_19749_() && e.m_6084_())) {
            Vec3 at = e.m_20191_().m_82400_(0.3).m_82371_(from, to).orElse(null);
            if (at != null && at.m_82557_(from) < nearest) {
                nearest = at.m_82557_(from);
                hit = e;
            }
        }
        double length = motion.m_82553_();
        for (double d = 0; d < length; d += 0.25) {
            if (hit != null && d * d >= nearest) break;
            if (level.m_8055_(BlockPos.m_274446_(from.m_82549_(motion.m_82490_(d / length)))).m_280555_()) {
                m_146870_();
                return;
            }
        }
        if (hit != null) {
            hit.m_6469_(level.m_269111_().m_269418_(this, m_19749_()), (float) Math.ceil(length * 2.0));
            m_146870_();
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20334_(motion.f_82479_, motion.f_82480_ - GRAVITY, motion.f_82481_);
    }
}
