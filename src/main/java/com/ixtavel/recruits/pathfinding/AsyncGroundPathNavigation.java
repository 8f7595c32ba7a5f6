package com.ixtavel.recruits.pathfinding;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Ground navigation that searches its paths on the host's worker threads, so many walking recruits do not
 * hold up the server tick. A new path is an {@link AsyncPath} without nodes until the search is done.
 */
public class AsyncGroundPathNavigation extends GroundPathNavigation {

    private final Object searchLock = new Object();

    public AsyncGroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Nullable
    @Override
    public Path m_7864_(BlockPos target, int accuracy) {
        // A path to the same target that is still searched or walked is kept, so asking again every
        // tick does not throw away a search before it is done.
        if (this.path != null && !this.path.m_77392_() && target.equals(this.path.m_77406_())) return this.path;
        return new AsyncPath(target, CompletableFuture.supplyAsync(() -> {
            synchronized (this.searchLock) {
                return super.m_7864_(target, accuracy);
            }
        }, Util.m_183991_()));
    }

    @Override
    public void m_7638_() {
        // A path still being searched has no nodes to follow yet; once found, they are taken over
        // here, on the server thread.
        if (this.path instanceof AsyncPath async && !async.isProcessed()) return;
        super.m_7638_();
    }

    @Override
    protected void m_7636_() {
        if (this.path instanceof AsyncPath async && !async.isProcessed()) return;
        super.m_7636_();
    }
}
