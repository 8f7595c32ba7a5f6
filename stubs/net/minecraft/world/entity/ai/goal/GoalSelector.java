// Stand-in for the host's net.minecraft.world.entity.ai.goal.GoalSelector: a mob's goals by priority (lower
// runs first). Each tick it stops goals that cannot go on, starts usable goals whose flags are free or held
// by a goal they may replace, and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** addGoal(priority, goal) */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    /** One full step: stop, start, then tick every running goal. */
    public void m_25373_() {
        for (WrappedGoal w : goals) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        lockedFlags.values().removeIf(w -> !w.m_7620_());
        goals.stream().sorted((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_())).forEach(w -> {
            if (w.m_7620_() || !flagsFreeFor(w) || !w.m_8036_()) return;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal holder = lockedFlags.put(flag, w);
                if (holder != null && holder != w) holder.m_8041_();
            }
            w.m_8056_();
        });
        m_186081_(true);
    }

    private boolean flagsFreeFor(WrappedGoal w) {
        for (Goal.Flag flag : w.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.m_7620_() && !holder.m_25625_(w)) return false;
        }
        return true;
    }

    /** tickRunningGoals(all): the running goals, or only those that want every tick. */
    public void m_186081_(boolean all) {
        for (WrappedGoal w : goals) {
            if (w.m_7620_() && (all || w.m_183429_())) w.m_8037_();
        }
    }
}
