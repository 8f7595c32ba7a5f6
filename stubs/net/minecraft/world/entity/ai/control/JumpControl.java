// Stand-in for the host's net.minecraft.world.entity.ai.control.JumpControl: a jump asked for this tick. (Mobs
// here step up a block in the way by themselves, so the jump has no further effect.)
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    protected boolean jump;

    public JumpControl(Mob mob) {
    }

    /** jump() */
    public void m_24901_() {
        jump = true;
    }

    /** tick() */
    public void m_8124_() {
        jump = false;
    }
}
