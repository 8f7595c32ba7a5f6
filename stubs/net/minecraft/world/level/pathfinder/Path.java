// Stand-in for the host's net.minecraft.world.level.pathfinder.Path: a list of nodes to walk, with the index
// of the next one, and whether it reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    /** advance() */
    public void m_77374_() {
        nextNodeIndex++;
    }

    /** isDone(): every node passed. */
    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    /** getNode(index) */
    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    /** getNodeCount() */
    public int m_77398_() {
        return nodes.size();
    }

    /** getNextNodeIndex() */
    public int m_77399_() {
        return nextNodeIndex;
    }

    /** getNextNode() */
    public Node m_77401_() {
        return nodes.get(nextNodeIndex);
    }

    /** canReach() */
    public boolean m_77403_() {
        return reached;
    }

    /** getTarget() */
    public BlockPos m_77406_() {
        return target;
    }
}
