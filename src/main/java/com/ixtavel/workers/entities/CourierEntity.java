package com.ixtavel.workers.entities;

import com.ixtavel.workers.client.gui.CourierScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A worker that carries goods between the owner's areas.
 */
public class CourierEntity extends AbstractWorkerEntity {

    public CourierEntity(EntityType<? extends CourierEntity> entityType, Level world) {
        super(entityType, world);
    }

    /** The owner's right-click on his client opens the courier's screen there. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!player.m_20148_().equals(getOwnerUUID()) || player.m_6047_()) return super.m_6071_(player, hand);
        openSpecialGUI(player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void openSpecialGUI(Player player) {
        if (player.m_9236_().m_5776_()) Minecraft.m_91087_().m_91152_(new CourierScreen(this, player));
    }
}
