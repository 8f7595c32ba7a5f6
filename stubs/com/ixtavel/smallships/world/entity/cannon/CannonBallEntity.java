// Stand-in for the ship mod's cannon shot in flight: it flies with drag and gravity, harms the first hull or
// living body in its way and ends on a block, in the water or when its flight time is over.
package com.ixtavel.smallships.world.entity.cannon;

import com.ixtavel.smallships.SmallShips;
import com.ixtavel.smallships.world.entity.ship.ShipEntity;
import com.ixtavel.smallships.world.item.CannonBallItem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CannonBallEntity extends Entity {
    public static final float DRAG = 0.99F, GRAVITY = 0.06F;

    private CannonBallItem.Type type = CannonBallItem.Type.BALL;
    @Nullable
    private Entity shooter;

    public CannonBallEntity(EntityType<? extends CannonBallEntity> type, Level level) {
        super(type, level);
    }

    public CannonBallEntity(Level level, CannonBallItem.Type type) {
        this(SmallShips.CANNON_BALL_ENTITY.get(), level);
        this.type = type;
    }

    /** Leaves the muzzle at the given speed, elevation (degrees, up positive) and yaw, and enters the level. */
    public void launch(@Nullable Entity shooter, Vec3 muzzle, float yaw, float elevation, float speed) {
        this.shooter = shooter;
        double e = Math.toRadians(elevation), y = Math.toRadians(yaw);
        m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        m_20334_(-Math.sin(y) * Math.cos(e) * speed, Math.sin(e) * speed, Math.cos(y) * Math.cos(e) * speed);
        m_9236_().m_7967_(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 from = m_20182_(), motion = m_20184_(), to = from.m_82549_(motion);
        Entity own = shooter == null ? null : shooter.m_20201_();
        AABB sweep = new AABB(from, to).m_82400_(2.0);
        for (ShipEntity ship : m_9236_().m_6443_(ShipEntity.class, sweep, s -> s != own && s.m_6084_())) {
            for (AABB box : ship.getHullBoxes()) {
                if (box.m_82371_(from, to).isPresent()) {
                    ship.hurtHull(type.hullDamage, type == CannonBallItem.Type.CHAINED);
                    m_146870_();
                    return;
                }
            }
        }
        for (LivingEntity body : m_9236_().m_6443_(LivingEntity.class, sweep, b -> b != shooter && b.m_6084_() && b.m_20201_() != own)) {
            if (body.m_20191_().m_82400_(0.3).m_82371_(from, to).isPresent()) {
                body.m_6469_(m_9236_() instanceof net.minecraft.server.level.ServerLevel level ? level.m_269111_().m_269264_() : null, type.bodyDamage);
                m_146870_();
                return;
            }
        }
        BlockPos at = BlockPos.m_274446_(to);
        if (m_9236_().m_8055_(at).m_280555_() || !m_9236_().m_6425_(at).m_76178_() || f_19797_ > type.life) {
            m_146870_();
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20334_(motion.f_82479_ * DRAG, motion.f_82480_ * DRAG - GRAVITY, motion.f_82481_ * DRAG);
    }
}
