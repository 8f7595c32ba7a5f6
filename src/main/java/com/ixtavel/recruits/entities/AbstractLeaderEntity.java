/*
 * Adds army leadership on top of the travelling recruit: a patrol state, a looping list of
 * waypoints with wait times, the leader's own army and the enemies last sighted, the enemy, info
 * and speed settings stored as indexes, and an upkeep cooldown. The tick only counts the upkeep
 * wait down on the server; waypoints, state and armies are driven from outside through the setters
 * and helpers. setWaypointIndex does not bound the index, and hasIndex is the check that it still
 * points into WAYPOINTS. The index settings are decoded through each enum's fromIndex, which maps
 * an out-of-range value to a default, and the state is written to and read back from the entity's
 * NBT.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.util.NPCArmy;
import com.ixtavel.recruits.util.RecruitCommanderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A recruit that leads an army along a trail of waypoints: its patrol state, the waypoints, the
 * armies (own and sighted), how it reacts to enemies and its upkeep cycle.
 */
public abstract class AbstractLeaderEntity extends AbstractTravelEntity implements ICompanion {

    /** Ticks the army stays at the upkeep on a resupply. */
    private static final int RESUPPLY_TICKS = 60 * 20;
    /** Ticks after a resupply before the next one is due. */
    private static final int AGAIN_RESUPPLY_TICKS = 20 * 60 * 20;
    /** Squared distance at which a waypoint counts as reached. */
    private static final double REACH_WAYPOINT_SQR = 3.0 * 3.0;

    /**
     * Saved by constant name, so a name that no longer matches a constant loads as IDLE.
     */
    public enum State {
        IDLE, STOPPED, PATROLLING, WAITING, ATTACKING, RETREATING, UPKEEP
    }

    /**
     * Stored as a plain int; any index that matches no constant, such as a saved 7 or -1, reads as
     * CHARGE.
     */
    public enum EnemyAction {
        CHARGE, HOLD, KEEP_PATROLLING;

        /**
         * The index is the ordinal, so it follows the order of the constants: CHARGE 0, HOLD 1,
         * KEEP_PATROLLING 2.
         */
        public int getIndex() {
            return ordinal();
        }

        public static EnemyAction fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : CHARGE;
        }
    }

    public enum InfoMode {
        ALL, NONE;

        /**
         * Any unknown index reads as ALL, so info messages stay on unless NONE (1) is stored.
         */
        public static InfoMode fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : ALL;
        }
    }

    public enum PatrolSpeed {
        SLOW, NORMAL, FAST;

        /**
         * Any unknown index reads as NORMAL, the same default the field starts with.
         */
        public static PatrolSpeed fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : NORMAL;
        }
    }

    /**
     * Public and mutable; waypointIndex points into it and is not adjusted when it changes.
     */
    public final List<BlockPos> WAYPOINTS = new ArrayList<>();
    /** Seconds to wait at each waypoint; a waypoint without one waits the wait time. */
    public final List<Integer> WAYPOINT_WAIT_SECONDS = new ArrayList<>();
    /**
     * The waypoint being walked to; refreshCurrentWaypointY moves it to the surface height.
     */
    @Nullable
    public BlockPos currentWaypoint;
    public boolean retreating;
    @Nullable
    public NPCArmy army;
    /** The enemies last sighted; null when there is no sighting. */
    @Nullable
    public NPCArmy enemyArmy;

    private State leaderState = State.IDLE;
    private int waypointIndex;
    private int waitTimeInMin;
    /** After the last waypoint the trail starts again. */
    private boolean cycle = true;
    private int waypointWait;
    private int enemyAction;
    private int infoMode;
    /**
     * Starts at NORMAL's ordinal, 1, not 0, which would be SLOW; loading keeps that for saves
     * without the key.
     */
    private int patrolSpeed = PatrolSpeed.NORMAL.ordinal();
    private int upkeepWait;
    private String ownerName = "";

    protected AbstractLeaderEntity(EntityType<? extends AbstractLeaderEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted down only on the server and only while above 0, so it rests at 0 once the
        // cooldown has run out; a wait of AGAIN_RESUPPLY_TICKS, 24000 ticks, lasts 20 minutes at
        // 20 ticks a second.
        if (!m_9236_().m_5776_() && upkeepWait > 0) upkeepWait--;
    }

    // state

    public State getLeaderState() {
        return leaderState;
    }

    public void setPatrolState(State state) {
        this.leaderState = state;
    }

    public int getEnemyAction() {
        return enemyAction;
    }

    public int getInfoMode() {
        return infoMode;
    }

    public int getPatrolSpeed() {
        return patrolSpeed;
    }

    // waypoints

    public boolean hasIndex() {
        // False once the index reaches the list size, e.g. index 3 with three waypoints, or any
        // index with none.
        return waypointIndex < WAYPOINTS.size();
    }

    public int getWaypointIndex() {
        return waypointIndex;
    }

    public void setWaypointIndex(int index) {
        this.waypointIndex = index;
    }

    public int getWaitTimeInMin() {
        return waitTimeInMin;
    }

    public boolean getCycle() {
        return cycle;
    }

    /** Moves on to the next waypoint; after the last one the trail starts again. */
    public void updateWaypointIndex() {
        // Wraps with the modulo: with 4 waypoints index 3 goes to 0. With no waypoints it resets
        // to 0 rather than taking a modulo by zero.
        waypointIndex = WAYPOINTS.isEmpty() ? 0 : (waypointIndex + 1) % WAYPOINTS.size();
    }

    public void decreaseIndex() {
        // Stops at 0 and does not wrap to the last waypoint.
        if (waypointIndex > 0) waypointIndex--;
    }

    public void resetWaypointWait() {
        // Converts minutes to ticks at 20 a second: a wait time of 2 gives 2400 ticks.
        waypointWait = waitTimeInMin * 60 * 20;
    }

    /** Counts the wait at the waypoint down by the step; true once it is over. */
    public boolean waitAtWaypoint(int step) {
        // The caller chooses the step to match how often it calls; a wait of 2400 counted down by
        // 20 a call ends on the 120th call. The counter can go below 0 and is only set again by
        // resetWaypointWait.
        waypointWait -= step;
        return waypointWait <= 0;
    }

    public double getDistanceToReachWaypoint() {
        // A squared distance, to be compared with squared distances: 9 means within 3 blocks.
        return REACH_WAYPOINT_SQR;
    }

    /** Puts the current waypoint on the surface, where the column can stand. */
    public void refreshCurrentWaypointY() {
        BlockPos pos = currentWaypoint;
        // Returns early without a waypoint or when the chunk holding it is not loaded (block x and
        // z shifted right by 4 give the chunk coordinates), so the height map is only read from
        // loaded terrain.
        if (pos == null || !m_9236_().m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return;
        // The highest motion-blocking height ignoring leaves, so a waypoint under a tree canopy
        // lands on the ground rather than on the leaves.
        int y = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // A new position is built only when the height differs, keeping x and z.
        if (y != pos.m_123342_()) currentWaypoint = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
    }

    // messages

    public Component RETREATING() {
        // Translatable text with an English fallback; the leader's name fills the %s.
        return Component.m_264642_("chat.recruits.text.leader_retreating", "%s: We retreat!",
                new Object[]{m_7755_().getString()});
    }

    public void sendInfoAboutTarget(LivingEntity target) {
        Player owner = getOwner();
        // No message when the owner is offline or in another level, since getOwner is then null,
        // or when the info mode is NONE.
        if (owner == null || InfoMode.fromIndex(infoMode) == InfoMode.NONE) return;
        owner.m_213846_(Component.m_264642_("chat.recruits.text.leader_target", "%s: We attack %s.",
                new Object[]{m_7755_().getString(), target.m_7755_().getString()}));
    }

    // upkeep

    /** Sends the army to the upkeep. */
    public void handleResupply() {
        // Nothing happens without an army; otherwise every recruit unit of the army gets this
        // leader's own upkeep position and upkeep entity.
        if (army != null) RecruitCommanderUtil.setRecruitsUpkeep(army.getAllRecruitUnits(), getUpkeepPos(), getUpkeepUUID());
    }

    public int getResupplyTime() {
        return RESUPPLY_TICKS;
    }

    public int getAgainResupplyTime() {
        return AGAIN_RESUPPLY_TICKS;
    }

    public int getUpkeepWait() {
        return upkeepWait;
    }

    public void setUpkeepWait(int ticks) {
        this.upkeepWait = ticks;
    }

    // companion

    @Override
    public AbstractRecruitEntity get() {
        return this;
    }

    @Override
    public boolean isAtMission() {
        return isOnMission();
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public void setOwnerName(String name) {
        // A null name is kept as an empty string.
        this.ownerName = name == null ? "" : name;
    }

    // persistence

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        ListTag waypoints = new ListTag();
        for (BlockPos pos : WAYPOINTS) waypoints.add(NbtUtils.m_129224_(pos));
        nbt.m_128365_("Waypoints", waypoints);
        nbt.m_128405_("WaypointIndex", waypointIndex);
        nbt.m_128359_("LeaderState", leaderState.name());
        nbt.m_128405_("WaitTime", waitTimeInMin);
        nbt.m_128405_("EnemyAction", enemyAction);
        nbt.m_128405_("InfoMode", infoMode);
        nbt.m_128405_("PatrolSpeed", patrolSpeed);
        nbt.m_128405_("UpkeepWait", upkeepWait);
        nbt.m_128379_("Retreating", retreating);
        nbt.m_128359_("OwnerName", ownerName);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        WAYPOINTS.clear();
        // 10 is the compound tag type, so only compound entries of the list are read back as
        // positions.
        ListTag waypoints = nbt.m_128437_("Waypoints", 10);
        for (int i = 0; i < waypoints.size(); i++) WAYPOINTS.add(NbtUtils.m_129239_(waypoints.m_128728_(i)));
        waypointIndex = nbt.m_128451_("WaypointIndex");
        try {
            // A missing key reads as an empty string, and that or any unknown name throws
            // IllegalArgumentException, which falls back to IDLE.
            leaderState = State.valueOf(nbt.m_128461_("LeaderState"));
        } catch (IllegalArgumentException e) {
            leaderState = State.IDLE;
        }
        waitTimeInMin = nbt.m_128451_("WaitTime");
        enemyAction = nbt.m_128451_("EnemyAction");
        infoMode = nbt.m_128451_("InfoMode");
        // Saves without the key keep NORMAL instead of reading 0, which would be SLOW.
        patrolSpeed = nbt.m_128441_("PatrolSpeed") ? nbt.m_128451_("PatrolSpeed") : PatrolSpeed.NORMAL.ordinal();
        upkeepWait = nbt.m_128451_("UpkeepWait");
        retreating = nbt.m_128471_("Retreating");
        ownerName = nbt.m_128461_("OwnerName");
    }
}
