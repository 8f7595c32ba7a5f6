// Stand-in for the host's net.minecraft.core.Direction: the six block faces.
package net.minecraft.core;

import java.util.List;
import java.util.Iterator;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int sx, sy, sz, data2d;

    Direction(int sx, int sy, int sz, int data2d) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.data2d = data2d;
    }

    /** getStepX */
    public int m_122429_() { return sx; }
    int stepY() { return sy; }
    /** getStepZ */
    public int m_122431_() { return sz; }

    /** get2DDataValue: south 0, west 1, north 2, east 3 (-1 up and down) */
    public int m_122416_() { return data2d; }

    /** from2DDataValue */
    public static Direction m_122407_(int v) {
        int i = Math.abs(v % 4);
        for (Direction d : values()) if (d.data2d == i) return d;
        throw new IllegalStateException();
    }

    /** getOpposite */
    public Direction m_122424_() { return values()[ordinal() ^ 1]; }

    /** getClockWise, seen from above: north, east, south, west */
    public Direction m_122427_() {
        if (data2d < 0) throw new IllegalStateException("No clockwise direction for " + this);
        return m_122407_(data2d + 1);
    }

    /** getAxis */
    public Axis m_122434_() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }

    /** getName */
    public String m_122433_() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** byName, or null */
    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.m_122433_().equals(name)) return d;
        return null;
    }

    /** getNearest: the face whose step points most along (x, y, z) */
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        float max = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.sx + y * d.sy + z * d.sz;
            if (dot > max) {
                max = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        /** isVertical */
        public boolean m_122478_() { return this == Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
}
