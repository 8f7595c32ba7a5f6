// Stand-in for the host's net.minecraft.world.entity.ai.control.LookControl: turns its mob's head (and pitch)
// toward a point, by at most the given degrees a tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Turns the mob's head yaw and pitch toward the last point set, by at most the set degrees per
 * tick, and only on the tick after a setLookAt call, since tick clears the request.
 */
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected double wantedX, wantedY, wantedZ;
    private boolean looking;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt(vec) */
    public void m_24964_(Vec3 at) {
        m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    /** setLookAt(entity) */
    public void m_148051_(Entity entity) {
        m_24960_(entity, 10.0F, 40.0F);
    }

    /** setLookAt(entity, yMaxRot, xMaxRot): at its eyes. */
    public void m_24960_(Entity entity, float yMaxRot, float xMaxRot) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRot, xMaxRot);
    }

    /** setLookAt(x, y, z) */
    public void m_24946_(double x, double y, double z) {
        m_24950_(x, y, z, 10.0F, mob.m_8132_());
    }

    /** setLookAt(x, y, z, yMaxRot, xMaxRot) */
    public void m_24950_(double x, double y, double z, float yMaxRot, float xMaxRot) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMaxRot;
        xMaxRotAngle = xMaxRot;
        looking = true;
    }

    /** tick() */
    public void m_8128_() {
        if (!looking) return;
        looking = false;
        double dx = wantedX - mob.m_20185_(), dy = wantedY - mob.m_20188_(), dz = wantedZ - mob.m_20189_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180F / Math.PI));
        mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
        mob.setXRot(rotateTowards(mob.m_146909_(), pitch, xMaxRotAngle));
    }

    private static float rotateTowards(float from, float to, float max) {
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -max, max);
    }
}
