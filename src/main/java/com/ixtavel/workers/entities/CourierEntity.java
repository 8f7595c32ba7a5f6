/*
 * Makes a worker that runs a route of CourierAction stops through CourierWorkGoal and opens a
 * courier screen when its owner right-clicks it. The route is written as an NBT list and read back
 * in the same order.
 */
package com.ixtavel.workers.entities;

import com.ixtavel.workers.client.gui.CourierScreen;
import com.ixtavel.workers.entities.ai.CourierWorkGoal;
import com.ixtavel.workers.world.CourierAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A worker that carries goods between the owner's areas. Its route, the stops it works in order,
 * is saved with it.
 */
public class CourierEntity extends AbstractWorkerEntity {

    public final List<CourierAction> route = new ArrayList<>();

    public CourierEntity(EntityType<? extends CourierEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(5, new CourierWorkGoal(this));
    }

    /** The owner's right-click on his client opens the courier's screen there. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Anyone but the owner, or the owner while sneaking, gets the recruit's usual interaction;
        // an unowned courier has no owner UUID, so equals is false there.
        if (!player.m_20148_().equals(getOwnerUUID()) || player.m_6047_()) return super.m_6071_(player, hand);
        openSpecialGUI(player);
        // SUCCESS consumes the click, so the recruit handling does not also run.
        return InteractionResult.SUCCESS;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void openSpecialGUI(Player player) {
        // Only a client-side level opens the screen; on the server side this does nothing.
        if (player.m_9236_().m_5776_()) Minecraft.m_91087_().m_91152_(new CourierScreen(this, player));
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        ListTag stops = new ListTag();
        // Stops are written in route order, which is the order the load below rebuilds.
        for (CourierAction action : this.route) stops.add(action.save());
        nbt.m_128365_("Route", stops);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // Clearing first keeps a reload from adding to stops the courier already holds.
        this.route.clear();
        // Type 10 asks for compound entries; a missing or differently typed Route tag gives an
        // empty list, leaving the route empty.
        ListTag stops = nbt.m_128437_("Route", 10);
        for (int i = 0; i < stops.size(); i++) this.route.add(CourierAction.load(stops.m_128728_(i)));
    }
}
