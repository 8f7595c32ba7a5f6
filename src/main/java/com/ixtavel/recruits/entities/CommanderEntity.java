/*
 * Runs a leader whose army is driven by a CommanderBrain; the brain exists only on the server, so
 * every AI path checks it for null and does nothing on the client. Each tick the commander scans
 * for enemies once a second, lets the brain decide every CommanderBrain.INTERVAL ticks, and then
 * rebuilds its own army from the brain's units. Risk and siege values travel to clients as synced
 * data. Travel, stranding and save or load hooks hand off to the brain, so the brain's state
 * decides where the commander marches out of the world and what is stored with him.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.ai.commander.CommanderBrain;
import com.ixtavel.recruits.network.MessageToClientOpenLeaderScreen;
import com.ixtavel.recruits.util.NPCArmy;
import com.ixtavel.recruits.world.TravelPlan;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * The leader whose army is run by a {@link CommanderBrain}: patrols, fights, defends and besieges.
 */
public class CommanderEntity extends AbstractLeaderEntity {

    /**
     * The risk starts at the ordinal of the configured default risk; siege state and chance start
     * at zero and change only through their setters.
     */
    private static final EntityDataAccessor<Integer> RISK = SynchedEntityData.m_135353_(CommanderEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SIEGE_STATE = SynchedEntityData.m_135353_(CommanderEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SIEGE_CHANCE = SynchedEntityData.m_135353_(CommanderEntity.class, EntityDataSerializers.f_135028_);

    /** Below this share of its health the commander counts as badly wounded. */
    private static final float LOW_HEALTH = 1F / 3F;

    /** Server side only. */
    @Nullable
    private final CommanderBrain brain;
    /**
     * A plain field, not synced data, so clients never see it.
     */
    private boolean defending;
    /** The commander stands still while his army catches up. */
    public boolean waitForArmy;

    public CommanderEntity(EntityType<? extends CommanderEntity> type, Level world) {
        super(type, world);
        // A client-side commander gets no brain, which turns off every brain-driven method below.
        this.brain = world.m_5776_() ? null : new CommanderBrain(this);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RISK, RecruitsServerConfig.CommanderDefaultRisk.get().ordinal());
        this.f_19804_.m_135372_(SIEGE_STATE, 0);
        this.f_19804_.m_135372_(SIEGE_CHANCE, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients and dead commanders skip all AI, since only a live server-side commander has a
        // working brain.
        if (brain == null || !m_6084_()) return;
        // The enemy scan runs every 20 ticks, once a second.
        if (this.f_19797_ % 20 == 0) lookForEnemies();
        if (this.f_19797_ % CommanderBrain.INTERVAL == 0) {
            brain.tick();
            // The army is rebuilt right after the brain's decision so it holds the units the brain
            // now leads.
            army = new NPCArmy(brain.army.units());
        }
        // The path is cleared every tick, so a path set by any goal this tick is dropped again
        // while he waits.
        if (waitForArmy) m_21573_().m_26573_();
    }

    /** Sights the enemies in view; nearer while standing idle. */
    private void lookForEnemies() {
        if (!brain.looksForEnemies()) {
            // Clearing the sighting keeps an old enemy army from outliving the brain's decision
            // not to look.
            enemyArmy = null;
            return;
        }
        // An idle commander uses the fixed IDLE_SIGHT; otherwise his follow-range attribute sets
        // how far he looks.
        double range = brain.isIdle() ? CommanderBrain.IDLE_SIGHT : m_21133_(Attributes.f_22277_);
        List<LivingEntity> enemies = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range),
                e -> shouldAttack(e) && !brain.ignores(e) && m_142582_(e));
        // No sighted enemies gives a null enemy army rather than an empty one.
        enemyArmy = enemies.isEmpty() ? null : new NPCArmy(enemies);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // With 20 max health the threshold is 20 × 1/3 ≈ 6.67, so a hit leaving 6 health calls
        // onLowHealth; every later landed hit below the line calls it again, not only the first
        // crossing.
        if (hurt && brain != null && m_6084_() && m_21223_() < m_21233_() * LOW_HEALTH) brain.onLowHealth();
        return hurt;
    }

    /** The owner's right-click opens the commander's orders screen. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the owner, standing upright, on the server opens the orders screen; sneaking owners
        // and other players get the default interaction.
        if (!m_9236_().m_5776_() && player.m_20148_().equals(getOwnerUUID()) && !player.m_6047_()) {
            openSpecialGUI(player);
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public void openSpecialGUI(Player player) {
        // The owner check is repeated here because the method is public; the packet carries the
        // entity id so the owner's client can find this commander.
        if (player instanceof ServerPlayer owner && owner.m_20148_().equals(getOwnerUUID())) {
            Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> owner), new MessageToClientOpenLeaderScreen(m_19879_()));
        }
    }

    @Nullable
    public CommanderBrain getCommanderBrain() {
        return brain;
    }

    public boolean isDefending() {
        return defending;
    }

    public void setDefending(boolean defending) {
        this.defending = defending;
    }

    public int getRisk() {
        return this.f_19804_.m_135370_(RISK);
    }

    public void setRisk(int risk) {
        this.f_19804_.m_135381_(RISK, risk);
    }

    public void setSiegeState(int state) {
        this.f_19804_.m_135381_(SIEGE_STATE, state);
    }

    public void setSiegeChance(int chance) {
        this.f_19804_.m_135381_(SIEGE_CHANCE, chance);
    }

    // travel

    @Override
    public boolean isOnMission() {
        // The brain counts as on a mission when it may travel or holds a mission target, in
        // addition to any mission the parent class reports.
        return super.isOnMission() || brain != null && (brain.canTravel() || brain.missionTravelTarget() != null);
    }

    /** While the brain marches, it steers the commander itself. */
    @Override
    protected boolean steersOwnTravel() {
        return brain != null && brain.isMarching();
    }

    @Override
    public List<? extends Entity> getTravelCompany() {
        // On the client this is an empty list, as there is no brain.
        return brain == null ? List.of() : brain.army.units();
    }

    /** The commander's chunk unloads: he travels on to his waypoint or mission target out of the world. */
    @Override
    public void onTravelStranded() {
        if (brain == null) return;
        // The brain is told first, so the canTravel check below sees its state after stranding.
        brain.onStranded();
        // A travelling brain heads on to the current waypoint, otherwise to the mission target;
        // when that is null no out-of-world travel starts.
        BlockPos to = brain.canTravel() ? currentWaypoint : brain.missionTravelTarget();
        if (to != null) startTravel(TravelPlan.toPoint(to));
    }

    @Override
    protected void onTravelResumed() {
        if (brain != null) brain.onTravelResumed();
    }

    @Override
    protected boolean mayTurnBack(TravelPlan plan) {
        // Turning back is allowed only while a mission target exists.
        return brain != null && brain.missionTravelTarget() != null;
    }

    @Override
    protected void onJourneyBlocked(boolean ungenerated) {
        // Both an ungenerated and an otherwise blocked route abort the mission alike.
        if (brain != null) brain.abortMissionUnreachable();
    }

    // persistence

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // The brain writes its own keys into the same tag after the parent's data.
        if (brain != null) brain.save(nbt);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // The brain reads its keys after the parent has loaded the common recruit data.
        if (brain != null) brain.load(nbt);
    }
}
