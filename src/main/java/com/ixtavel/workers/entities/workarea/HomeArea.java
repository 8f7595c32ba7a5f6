/*
 * A home: a worker with no home of its own may move in when a bed stands in its box. A home that
 * a player has taken for himself is not offered to workers.
 */
package com.ixtavel.workers.entities.workarea;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;

public class HomeArea extends AbstractWorkAreaEntity {

    /** The worker living here, if any. */
    @Nullable
    private UUID residentUUID;
    private boolean playerHome;

    public HomeArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isOccupied() {
        return residentUUID != null;
    }

    public boolean isPlayerHome() {
        return playerHome;
    }

    /** A worker can move in while a bed stands in the box. */
    public boolean canMoveIn() {
        return BlockPos.m_121921_(getArea()).anyMatch(pos -> m_9236_().m_8055_(pos).m_60734_() instanceof BedBlock);
    }

    @Override
    public Item getRenderItem() {
        return Items.f_42777_;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        residentUUID = tag.m_128403_("Resident") ? tag.m_128342_("Resident") : null;
        playerHome = tag.m_128471_("PlayerHome");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (residentUUID != null) {
            tag.m_128362_("Resident", residentUUID);
        }
        tag.m_128379_("PlayerHome", playerHome);
    }
}
