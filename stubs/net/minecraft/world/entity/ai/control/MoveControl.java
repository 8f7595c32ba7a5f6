// Stand-in for the host's net.minecraft.world.entity.ai.control.MoveControl: walks its mob toward a wanted
// position: each tick the mob turns to it and steps its movement speed times the modifier, straight on.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** setWantedPosition(x, y, z, speed) */
    public void m_6849_(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    /** tick() */
    public void m_8126_() {
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - mob.m_20185_(), dz = wantedZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = speedModifier * mob.m_21133_(Attributes.f_22279_);
        if (distance < 1.0E-4 || step <= 0) return;
        mob.setYRot((float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F);
        double share = Math.min(1.0, step / distance);
        mob.walk(dx * share, dz * share);
    }
}
