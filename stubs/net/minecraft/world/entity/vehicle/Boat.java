// Stand-in for the host's net.minecraft.world.entity.vehicle.Boat: a boat whose position updates are
// interpolated over a number of ticks toward a target.
package net.minecraft.world.entity.vehicle;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    /** Ticks of interpolation left. */
    private int f_38267_;
    /** The interpolation target: x, y, z, yaw, pitch. */
    private double f_38268_, f_38269_, f_38270_, f_38271_, f_38272_;

    public Boat(Level level) {
        super(level, 1.375F, 0.5625F);
    }

    /** A boat of a type (a mod's own boats), sized as the type says. */
    protected Boat(net.minecraft.world.entity.EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    /** A position update from the server: a teleport jumps there, otherwise it is reached over steps ticks. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        f_38268_ = x;
        f_38269_ = y;
        f_38270_ = z;
        f_38271_ = yRot;
        f_38272_ = xRot;
        f_38267_ = teleport ? 0 : steps;
        if (teleport) {
            m_6034_(x, y, z);
            setRot(yRot, xRot);
        }
    }

    /** One step of the interpolation: a 1/steps share of the way to the target; the yaw stays in -180..180. */
    public void tickLerp() {
        if (f_38267_ <= 0) return;
        double share = 1.0 / f_38267_;
        m_6034_(m_20185_() + (f_38268_ - m_20185_()) * share, m_20186_() + (f_38269_ - m_20186_()) * share,
            m_20189_() + (f_38270_ - m_20189_()) * share);
        setRot(Mth.m_14177_(m_146908_() + (float) (Mth.m_14177_((float) f_38271_ - m_146908_()) * share)),
            m_146909_() + (float) ((f_38272_ - m_146909_()) * share));
        f_38267_--;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickLerp();
    }
}
