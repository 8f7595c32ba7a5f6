package com.ixtavel.recruits;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Orders a player gives to the recruits of one of his groups. */
public class CommandEvents {

    /**
     * The player's own listening recruit of the group takes the entity or, without one, the block as
     * its upkeep container and goes there now to deposit its inventory.
     */
    public static void onDepositCommand(UUID player, AbstractRecruitEntity recruit, UUID group,
                                        @Nullable UUID entity, @Nullable BlockPos pos) {
        if (!recruit.m_6084_() || !player.equals(recruit.getOwnerUUID()) || !group.equals(recruit.getGroup())
                || !recruit.getListen()) return;
        if (entity != null) {
            recruit.setUpkeepUUID(Optional.of(entity));
            recruit.clearUpkeepPos();
        } else if (pos != null) {
            recruit.setUpkeepPos(pos);
            recruit.clearUpkeepEntity();
        } else {
            return;
        }
        recruit.forcedUpkeep = true;
        recruit.setUpkeepTimer(0);
    }
}
