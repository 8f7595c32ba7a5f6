// Stand-in for the host's net.minecraft.world.level.block.Rotation: a turn by quarters, clockwise.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** A horizontal direction turned; up and down stay. */
    public Direction rotate(Direction direction) {
        if (direction.m_122434_().m_122478_()) return direction;
        Direction turned = direction;
        for (int i = 0; i < ordinal(); i++) turned = turned.m_122427_();
        return turned;
    }
}
