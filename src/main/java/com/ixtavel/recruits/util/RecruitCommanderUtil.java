package com.ixtavel.recruits.util;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Orders a leader gives to a group of recruits at once.
 */
public final class RecruitCommanderUtil {

    private RecruitCommanderUtil() {
    }

    public static void setRecruitsClearTargets(List<AbstractRecruitEntity> recruits) {
        for (AbstractRecruitEntity recruit : recruits) recruit.m_6710_(null);
    }

    public static void setRecruitsShields(List<AbstractRecruitEntity> recruits, boolean block) {
        for (AbstractRecruitEntity recruit : recruits) recruit.setShouldBlock(block);
    }

    public static void setRecruitsMoveSpeed(List<AbstractRecruitEntity> recruits, float speed) {
        for (AbstractRecruitEntity recruit : recruits) recruit.moveSpeed = speed;
    }

    /** Binds the recruits to the upkeep (a position, else an entity) and sends them there now. */
    public static void setRecruitsUpkeep(List<AbstractRecruitEntity> recruits, @Nullable BlockPos pos, @Nullable UUID entity) {
        for (AbstractRecruitEntity recruit : recruits) {
            if (pos != null) recruit.setUpkeepPos(pos); else recruit.clearUpkeepPos();
            recruit.setUpkeepUUID(Optional.ofNullable(entity));
            recruit.setUpkeepTimer(0);
            recruit.m_6710_(null);
            recruit.forcedUpkeep = true;
        }
    }

    /** The recruits protect and follow the given leader (follow state 5). */
    public static void setRecruitsFollow(List<AbstractRecruitEntity> recruits, UUID leader) {
        for (AbstractRecruitEntity recruit : recruits) {
            recruit.holdFormation = false;
            recruit.isInFormation = false;
            recruit.setProtectUUID(leader);
            recruit.setFollowState(5);
        }
    }

    /** The recruits get off whatever they ride and no longer try to mount. */
    public static void setRecruitsDismount(List<AbstractRecruitEntity> recruits) {
        for (AbstractRecruitEntity recruit : recruits) {
            recruit.setShouldMount(false);
            recruit.m_8127_();
        }
    }

    /** The recruits go to the vehicle and mount it. */
    public static void setRecruitsMount(List<AbstractRecruitEntity> recruits, UUID vehicle) {
        for (AbstractRecruitEntity recruit : recruits) recruit.shouldMount(true, vehicle);
    }
}
