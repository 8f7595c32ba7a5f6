package com.ixtavel.recruits.util;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Lays recruits out in formations: every unit gets a hold position (follow state 3) and the
 * formation flags.
 */
public final class FormationUtils {

    private FormationUtils() {
    }

    /**
     * The position itself when a man can stand there (feet and head free, solid ground below),
     * else the surface of its column. Unloaded columns keep the position.
     */
    public static BlockPos getPositionOrSurface(Level level, BlockPos pos) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        if (!level.m_7232_(x >> 4, z >> 4)) return pos;
        if (!level.m_8055_(pos).m_280555_() && !level.m_8055_(pos.m_7494_()).m_280555_()
                && level.m_8055_(pos.m_7495_()).m_280555_()) {
            return pos;
        }
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /**
     * Rows of {@code width} men facing {@code facing}: the first row centred on {@code front}, each
     * further row {@code spacing} behind it; a short last row is centred too. Units take the slots
     * in list order, so the first ones stand in front.
     */
    public static void lineFormation(Vec3 facing, List<AbstractRecruitEntity> units, Vec3 front, int width,
                                     double spacing, boolean hold) {
        if (units.isEmpty()) return;
        Vec3 forward = new Vec3(facing.f_82479_, 0, facing.f_82481_);
        // A vertical or zero facing falls back to +x.
        forward = forward.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : forward.m_82541_();
        Vec3 left = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        width = Math.max(1, width);
        int size = units.size();
        for (int i = 0; i < size; i++) {
            int row = i / width;
            int inRow = Math.min(width, size - row * width);
            double offset = (i % width - (inRow - 1) / 2.0) * spacing;
            Vec3 spot = front.m_82549_(left.m_82490_(offset)).m_82546_(forward.m_82490_(row * spacing));
            station(units.get(i), spot, hold);
        }
    }

    /**
     * A block of ceil(√n) men a side, its front row centred on {@code front} and facing
     * {@code facing}.
     */
    public static void squareFormation(Vec3 facing, List<AbstractRecruitEntity> units, Vec3 front, double spacing,
                                       boolean hold) {
        lineFormation(facing, units, front, (int) Math.ceil(Math.sqrt(units.size())), spacing, hold);
    }

    /** Holds the recruit at the spot; the hold position is set again only when the spot moved. */
    private static void station(AbstractRecruitEntity recruit, Vec3 spot, boolean hold) {
        Vec3 ground = Vec3.m_82539_(getPositionOrSurface(recruit.m_9236_(),
                BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_)));
        Vec3 current = recruit.getHoldPos();
        if (recruit.getFollowState() != 3 || current == null || current.m_82557_(ground) > 1.0) {
            recruit.setHoldPos(ground);
            recruit.setFollowState(3);
        }
        recruit.isInFormation = true;
        recruit.holdFormation = hold;
    }
}
