package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.client.gui.MessengerMainScreen;
import com.ixtavel.recruits.network.CompanionOrders;
import com.ixtavel.recruits.world.SimulatedTravelManager;
import com.ixtavel.recruits.world.TravelPlan;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A recruit that carries messages and orders to its owner's companions.
 */
public class MessengerEntity extends AbstractTravelEntity {

    public enum MessengerState {
        IDLE, TRAVELLING
    }

    public MessengerEntity(EntityType<? extends MessengerEntity> type, Level world) {
        super(type, world);
    }

    public MessengerState getMessengerState() {
        return isTravelling() ? MessengerState.TRAVELLING : MessengerState.IDLE;
    }

    /** The owner's right-click on his client opens the messenger's screen there. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!player.m_20148_().equals(getOwnerUUID()) || player.m_6047_()) return super.m_6071_(player, hand);
        openSpecialGUI(player);
        return InteractionResult.SUCCESS;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void openSpecialGUI(Player player) {
        if (player.m_9236_().m_5776_()) Minecraft.m_91087_().m_91152_(new MessengerMainScreen(this, player));
    }

    /** The companion the carried orders are for, null when carrying none. */
    @Nullable
    private UUID orderTarget;
    private ListTag carriedOrders = new ListTag();

    /** Sets off to the companion (or its last known position) with the packed orders. */
    public void carryOrders(UUID companion, @Nullable BlockPos fallback, ListTag orders) {
        this.orderTarget = companion;
        this.carriedOrders = orders;
        startTravel(TravelPlan.toCompanion(companion, fallback));
    }

    @Override
    protected void onTravelArrived(TravelPlan plan) {
        super.onTravelArrived(plan);
        deliverOrders();
    }

    @Override
    @Nullable
    public TravelPlan onTravelArrivedOutOfWorld(TravelPlan plan) {
        deliverOrders();
        // The messenger stays where it delivered, as in the world, and holds there as an order out of the world does.
        TravelPlan stay = TravelPlan.toPoint(m_20183_());
        stay.water = plan.water;
        return stay;
    }

    /** Hands the carried orders over: to the companion in the world, out of the world, or queued. */
    private void deliverOrders() {
        UUID target = this.orderTarget;
        ListTag orders = this.carriedOrders;
        if (target == null || !(m_9236_() instanceof ServerLevel level)) return;
        this.orderTarget = null;
        this.carriedOrders = new ListTag();
        for (ServerLevel any : level.m_7654_().m_129785_()) {
            if (any.m_8791_(target) instanceof AbstractRecruitEntity companion) {
                CompanionOrders.applyAll(companion, orders, true);
                return;
            }
        }
        SimulatedTravelManager travel = SimulatedTravelManager.get();
        if (travel != null && travel.isOutOfWorld(target)) {
            travel.orderOutOfWorld(level, target, leader -> CompanionOrders.applyAll(leader, orders, true));
        } else if (RecruitEvents.recruitsCompanionManager != null) {
            RecruitEvents.recruitsCompanionManager.addPending(target, orders);
        }
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        if (orderTarget != null) {
            nbt.m_128362_("OrderTarget", orderTarget);
            nbt.m_128365_("CarriedOrders", carriedOrders);
        }
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        this.orderTarget = nbt.m_128403_("OrderTarget") ? nbt.m_128342_("OrderTarget") : null;
        // 10 = compound tag
        this.carriedOrders = nbt.m_128437_("CarriedOrders", 10);
    }
}
