package com.ixtavel.recruits.pathfinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A path whose nodes are still being searched off the server thread. Until the search is done it
 * has no nodes; the nodes are taken over on the thread that asks {@link #isProcessed()}.
 */
public class AsyncPath extends Path {

    private final List<Node> nodes;
    private final CompletableFuture<Path> search;
    private boolean processed;
    private boolean reached;

    AsyncPath(BlockPos target, CompletableFuture<Path> search) {
        this(new ArrayList<>(), target, search);
    }

    private AsyncPath(List<Node> nodes, BlockPos target, CompletableFuture<Path> search) {
        super(nodes, target, false);
        this.nodes = nodes;
        // A failed search gives an empty path.
        this.search = search.exceptionally(failure -> null);
    }

    /** isDone: a path still being searched is not done. */
    @Override
    public boolean m_77392_() {
        return isProcessed() && super.m_77392_();
    }

    /** canReach: a path still being searched cannot reach its target yet. */
    @Override
    public boolean m_77403_() {
        return isProcessed() && reached;
    }

    /** Whether the search finished; its nodes are in this path from then on. */
    public boolean isProcessed() {
        if (!processed && search.isDone()) {
            Path found = search.join();
            if (found != null) {
                for (int i = 0; i < found.m_77398_(); i++) nodes.add(found.m_77375_(i));
                reached = found.m_77403_();
            }
            processed = true;
        }
        return processed;
    }
}
