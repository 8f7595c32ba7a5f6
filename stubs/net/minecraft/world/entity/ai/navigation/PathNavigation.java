// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation: finds a path for its mob and
// walks it node by node through the mob's move control. Paths here are straight lines of one node per block
// from the mob's block to the target's; each tick the mob is sent to the centre of the next node, and a node
// within half a block (horizontally) is passed.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** createPath(x, y, z, accuracy) */
    @Nullable
    public final Path m_26524_(double x, double y, double z, int accuracy) {
        return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    /** createPath(target, accuracy): the straight line to the target block; the last node is the target
     * block itself, since a straight path has no use for stopping accuracy blocks short. */
    @Nullable
    public Path m_7864_(BlockPos target, int accuracy) {
        BlockPos from = mob.m_20183_();
        int dx = target.m_123341_() - from.m_123341_(), dy = target.m_123342_() - from.m_123342_(), dz = target.m_123343_() - from.m_123343_();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1.0 : (double) i / steps;
            nodes.add(new Node(from.m_123341_() + (int) Math.round(dx * t), from.m_123342_() + (int) Math.round(dy * t),
                    from.m_123343_() + (int) Math.round(dz * t)));
        }
        return new Path(nodes, target, true);
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    /** moveTo(path, speed): false for no path (the old one is dropped). */
    public boolean m_26536_(@Nullable Path path, double speed) {
        this.path = path;
        speedModifier = speed;
        if (path == null) return false;
        m_7636_();
        return true;
    }

    /** getPath() */
    @Nullable
    public Path m_26570_() {
        return path;
    }

    /** isDone(): no path, or its end reached. */
    public boolean m_26571_() {
        return path == null || path.m_77392_();
    }

    /** isInProgress() */
    public boolean m_26572_() {
        return !m_26571_();
    }

    /** stop() */
    public void m_26573_() {
        path = null;
    }

    /** tick() */
    public void m_7638_() {
        if (m_26571_()) return;
        m_7636_();
        if (m_26571_()) return;
        Node next = path.m_77401_();
        mob.m_21566_().m_6849_(next.f_77271_ + 0.5, next.f_77272_, next.f_77273_ + 0.5, speedModifier);
    }

    /** followThePath(): passes the nodes reached. */
    protected void m_7636_() {
        while (!path.m_77392_()) {
            Node next = path.m_77401_();
            double dx = next.f_77271_ + 0.5 - mob.m_20185_(), dz = next.f_77273_ + 0.5 - mob.m_20189_();
            if (dx * dx + dz * dz > 0.25 || Math.abs(next.f_77272_ - mob.m_20186_()) > 1.5) return;
            path.m_77374_();
        }
    }
}
