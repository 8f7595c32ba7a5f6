// Stand-in for the host's net.minecraft.world.entity.ai.goal.Goal: a piece of a mob's AI that the goal
// selector starts when it can be used, ticks, and stops.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse() */
    public abstract boolean m_8036_();

    /** canContinueToUse() */
    public boolean m_8045_() {
        return m_8036_();
    }

    /** isInterruptable(): whether a goal of a better priority may take its flags. */
    public boolean m_6767_() {
        return true;
    }

    /** start() */
    public void m_8056_() {
    }

    /** stop() */
    public void m_8041_() {
    }

    /** requiresUpdateEveryTick(): otherwise the goal ticks every other tick. */
    public boolean m_183429_() {
        return false;
    }

    /** tick() */
    public void m_8037_() {
    }

    /** setFlags(flags) */
    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    /** getFlags() */
    public EnumSet<Flag> m_7684_() {
        return flags;
    }

    /** adjustedTickDelay(ticks): halved for a goal ticked every other tick. */
    protected int m_183277_(int ticks) {
        return m_183429_() ? ticks : m_186073_(ticks);
    }

    /** reducedTickDelay(ticks): the ticks in goal-selector steps of two, rounded up. */
    protected static int m_186073_(int ticks) {
        return (ticks + 1) / 2;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
