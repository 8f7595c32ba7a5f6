// Stand-in for the host's net.minecraft.world.level.levelgen.structure.BoundingBox: an inclusive block box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Inverted bounds are kept as given in this stub; the game's BoundingBox logs them and sorts
     * each axis into min and max.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** minX() */
    public int m_162395_() {
        return minX;
    }

    /** minZ() */
    public int m_162398_() {
        return minZ;
    }

    /** maxX() */
    public int m_162399_() {
        return maxX;
    }

    /** maxZ() */
    public int m_162401_() {
        return maxZ;
    }

    /** isInside(pos) */
    public boolean m_71051_(BlockPos pos) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX && pos.m_123342_() >= minY && pos.m_123342_() <= maxY
                && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }
}
