/*
 * Runs a captain who holds the helm of a ship, turning what he sees and the orders he has into key
 * presses on that ship. Each tick, tick() calls think() while the captain is the recognised
 * helmsman. think() refreshes the contacts on a staggered schedule, decide() picks a target, a
 * mode and a fight station and handles retreats, landings, boarding and gathering, and act() lays
 * and fires the guns. steer() then asks goalFor() where to go, plans paths through ShipPathfinder
 * under a path-planning budget shared by every controller in each game tick, watches for land and
 * other ships, and backs off when stuck. harbourTick() runs the harbour routine while that mode is
 * active, and the single mode field decides which goal and which routines apply.
 */
package com.ixtavel.recruits.entities.ai.controller.ship;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.compat.siegeweapons.SiegeWeapon;
import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CaptainEntity;
import com.ixtavel.recruits.entities.IHasTargetPriority;
import com.ixtavel.recruits.util.NPCArmy;
import com.ixtavel.recruits.util.RecruitCommanderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Drives a captain's ship: choosing a target, deciding when to fight or retreat, landing and boarding troops,
 * the harbour routine, and steering the ship by its keys.
 */
public final class CaptainShipController {

    /**
     * Ticks between decide() runs. A run falls on the tick where now modulo this equals m_19879_
     * modulo this, so captains spread their work over different ticks.
     */
    private static final int DECIDE_INTERVAL = 20;
    /**
     * Minimum ticks FIGHT lasts before decide() may switch station or leave the fight; modeSince
     * is the start of that span.
     */
    private static final int MIN_MODE_TICKS = 100;
    /** Hull condition below this -> retreat (fraction, 0..1). */
    private static final float RETREAT_HULL = 0.15f;
    /**
     * Ticks a target may stay off the contact list before act() or chooseTarget() lets it go.
     * targetSeen holds the last tick it was found.
     */
    private static final int OUT_OF_SIGHT = 100;
    /**
     * Ticks since the last war contact (lastContact) after which the ship counts as calm: fights
     * end, player overrides lapse, direct flights finish, and hand repairs and gathering may
     * start.
     */
    private static final int CALM = 200;
    private static final double LAND_TROOPS_RANGE = 60.0;
    /**
     * Ticks a contact stays in the ignored map after the chase leash or a flight gives it up;
     * chooseTarget() skips it until then.
     */
    private static final int LEASH_IGNORE = 1200;
    /**
     * Radius in blocks around the harbour that counts as in harbour. It ends a homeward run, lets
     * the routine start without sailing first, and cuts the trail back to the harbour alone.
     */
    private static final double IN_HARBOUR = 32.0;
    /**
     * Share of the gun's effective range that range() keeps as the fighting distance; an effective
     * range of 45 blocks gives 36.
     */
    private static final double RANGE_SHARE = 0.8;
    /**
     * Circling hysteresis: circling starts within 1.3 times the fighting range and is broken off
     * only beyond 1.6 times, so with a range of 40 it starts at 52 blocks and ends past 64.
     */
    private static final double CIRCLE_WITHIN = 1.3;
    private static final double CIRCLE_LOST = 1.6;
    /**
     * Share of the current top speed used while circling or shuttling.
     */
    private static final float CIRCLE_SPEED = 0.5f;
    /**
     * Ticks to lie to after no room was found to circle or shuttle. Until lieToUntil passes,
     * manoeuvre() skips both and goes straight to lying to.
     */
    private static final int LIE_TO = 200;

    /**
     * The ship's overall task, which goalFor() switches on. decide() enters FIGHT, goHome()
     * HOMEWARD, startRetreat() FLEE, startRoutine() HARBOUR, and ORDERS is the fallback that sails
     * to the captain's sail position.
     */
    private enum Mode {
        ORDERS,
        FIGHT,
        HOMEWARD,
        FLEE,
        HARBOUR
    }

    /**
     * How to fight while in FIGHT, chosen by wantedStation(). MANOEUVRE circles or shuttles, HOLD
     * lies at a station point broadside on, FOLLOW keeps to the orders with the broadside turned
     * to the mark, and BOARD lays the ship alongside the target.
     */
    private enum Station {
        MANOEUVRE,
        HOLD,
        FOLLOW,
        BOARD
    }

    /**
     * Stages of the harbour routine run by harbourTick(): wait to stop, send the crew ashore for
     * upkeep, get everyone back aboard, then repair and refill. ASHORE and BOARD are skipped when
     * neither an upkeep position nor an upkeep id is set.
     */
    private enum Step {
        MOOR,
        ASHORE,
        BOARD,
        REPAIR
    }

    /**
     * Why a retreat started. startRetreat() builds the chat key from the lower-case name, and HULL
     * also carries the hull percentage.
     */
    private enum Reason { HULL, HEALTH, FIRED_UPON, NO_MEANS }

    /**
     * What a contact is. describe() sets it, and chooseTarget() filters on it according to the
     * captain's target priority.
     */
    public enum Kind {
        SHIP,
        SIEGE_WEAPON,
        CAVALRY,
        INFANTRY
    }

    /** A contact as this captain perceives it: a ship or siege weapon with its crew, or a single person. */
    public record Contact(Entity entity, Kind kind, List<Entity> people, double x, double y, double z, float yaw,
            float speed, float rotSpeed, int guns, boolean hullBelowHalf, int sails, boolean ramBow, float length,
            float airDraft, boolean sinking, boolean minor) {
        boolean isShip() {
            return kind == Kind.SHIP;
        }

        /**
         * Horizontal distance only; heights are ignored.
         */
        double distanceTo(double x, double z) {
            return Math.hypot(this.x - x, this.z - z);
        }
    }

    /** The point the guns aim at; {@code ship} is the ship it was taken from, if any. */
    private record Mark(double x, double y, double z, float yaw, float speed, float rotSpeed, @Nullable Entity ship) {
        /**
         * Predicts the mark's position ticks ahead with the shared lead() helper; the height stays
         * as it is.
         */
        double[] lead(float ticks) {
            return CaptainShipController.lead(x, y, z, yaw, speed, rotSpeed, ticks);
        }
    }

    /**
     * A steering goal for steer(): a point, a heading to face on arrival (NaN for none), whether
     * to stop there, a speed to match when following something, the dead zone in blocks, whether
     * the rudder is held still (calm), and course, which means sail the heading with no point at
     * all.
     */
    private record Goal(double x, double z, float heading, boolean stop, float speed, float deadZone, boolean calm,
            boolean course) {
        /**
         * A point goal; course is false.
         */
        Goal(double x, double z, float heading, boolean stop, float speed, float deadZone, boolean calm) {
            this(x, z, heading, stop, speed, deadZone, calm, false);
        }

        /**
         * A heading-only goal. x and z are NaN, and steer() sends it straight to helm() with no
         * path planning.
         */
        static Goal course(float heading, float speed, boolean calm) {
            return new Goal(Double.NaN, Double.NaN, heading, false, speed, 0.0f, calm, true);
        }
    }

    /** Snapshot of the ship's state. */
    private record State(double x, double z, float yaw, float speed, float rotSpeed, int sailState) {}

    /**
     * Keys for this tick. steer() releases them all at its start, the helm methods set them, and
     * at its end steer() passes the four movement keys to SmallShipsBridge; the sail key is
     * pressed separately, and only when sail is set.
     */
    private static final class Keys {
        boolean forward, backward, left, right, sail;

        void release() {
            sail = right = left = backward = forward = false;
        }
    }

    /**
     * Shares of the fighting range tried in turn for the lie-to point in manoeuvre(); the first
     * point in open water wins, and if none is open the ship stays where it is.
     */
    private static final double[] LIE_TO_SHARES = {0.9, 0.7, 0.5};
    /**
     * Ticks between full contact searches. Between them, refreshContacts() renews the known
     * contacts every DECIDE_INTERVAL ticks.
     */
    private static final int SEARCH_INTERVAL = 40;
    /**
     * Ticks after the last hit during which the ship counts as under fire, for shields, retreats
     * and calm checks.
     */
    private static final int UNDER_FIRE = 100;
    /**
     * Ticks a reported contact is remembered; one seen again after a longer gap is reported
     * afresh.
     */
    private static final int CONTACT_MEMORY = 1200;
    /**
     * Minimum ticks between contact reports that name only units and no ships.
     */
    private static final int UNIT_REPORT_GAP = 600;
    /**
     * Radius in blocks of the box around the captain searched for contacts.
     */
    private static final double SEARCH_RADIUS = 100.0;
    /**
     * Harbour step timeouts in ticks. MOOR moves on after 200 even while still moving, ASHORE
     * after 1200, BOARD gives up after 2400, dockyard work is followed for 2400, and after repairs
     * the crew is waited for 400.
     */
    private static final int MOOR_TIMEOUT = 200;
    private static final int ASHORE_TIMEOUT = 1200;
    private static final int BOARD_TIMEOUT = 2400;
    private static final int DOCKYARD_TIMEOUT = 2400;
    private static final int CREW_TIMEOUT = 400;
    /**
     * Trail recording: a point is added every 24 blocks of distance, coming within 16 blocks of an
     * older point cuts the loop, a jump of over 64 blocks restarts the trail, more than 128 points
     * trigger thinning, and the check runs every 40 ticks.
     */
    private static final double TRAIL_STEP = 24.0;
    private static final double TRAIL_LOOP = 16.0;
    private static final double TRAIL_JUMP = 64.0;
    private static final int TRAIL_MAX = 128;
    private static final int TRAIL_INTERVAL = 40;
    /**
     * Ticks a face() order keeps turning, unless the heading is reached and the swing settles
     * first.
     */
    private static final int FACE_TIMEOUT = 200;
    /**
     * The ship's condition is read every 20 ticks. The whole profile is rebuilt every 200 helm
     * ticks, and while no profile could be read the read is retried every 40.
     */
    private static final int CONDITION_INTERVAL = 20;
    private static final int PROFILE_INTERVAL = 200;
    /**
     * Planning limits: no replan within 40 ticks unless the goal jumped; a wait for ships is
     * retried after 40 ticks, while a goal without a way and a partial path are renewed after 200;
     * at most 2 plans run per game tick across all captains.
     */
    private static final int MIN_REPLAN = 40;
    private static final int REFRESH_PLAN = 200;
    private static final int WAIT_RETRY = 40;
    private static final int PLANS_PER_TICK = 2;
    /**
     * A goal that moves more than this many blocks resets givenUp and is replanned without waiting
     * out MIN_REPLAN.
     */
    private static final double GOAL_JUMP = 16.0;
    /**
     * Corner angle in degrees above which cornerFactor() halves the speed when the corner is near.
     */
    private static final double SHARP_TURN = 45.0;
    /**
     * Blocks of extra progress a plan without ships must make before the ships lying about are
     * blamed, so the ship waits instead of marking its goal unreachable.
     */
    private static final double SHIPS_TO_BLAME = 8.0;
    /**
     * Largest turn in degrees at a waypoint that still lets the ship sail through it without
     * stopping.
     */
    private static final float PASS_ANGLE = 90.0f;
    /**
     * Rudder hysteresis: the rudder comes on when the course error exceeds 4 degrees and goes off
     * again below 1.5.
     */
    private static final float RUDDER_ON = 4.0f;
    private static final float RUDDER_OFF = 1.5f;
    /**
     * Rate of turn below which a face() order counts the swing as settled.
     */
    private static final float ROT_SETTLED = 0.1f;
    /**
     * Turn-first thresholds: helm() only turns, without driving, when more than 90 degrees off
     * course, or 45 when nearly at rest, and keeps turning until within 20.
     */
    private static final float TURN_FIRST = 90.0f;
    private static final float TURN_FIRST_AT_REST = 45.0f;
    private static final float TURN_DONE = 20.0f;
    /**
     * Largest course error at which drive() still presses forward.
     */
    private static final float PULL_ANGLE = 35.0f;
    /**
     * Speed thresholds: under 0.1 is nearly at rest, under 0.03 is still, and 0.05 is the margin
     * used before backing down or for counting as stopped.
     */
    private static final float AT_REST = 0.1f;
    private static final float STILL = 0.03f;
    private static final float BRAKE_MARGIN = 0.05f;
    /**
     * Sails stay in for 60 ticks after being furled, and the sail key is not pressed again within
     * 4 ticks, so one press is not doubled.
     */
    private static final int SAIL_HOLD = 60;
    private static final int SAIL_KEY_LOCK = 4;
    /**
     * Gathering searches 48 blocks around the ship every 40 ticks, loots from within 10 blocks,
     * and picks up swimmers within half the ship's length plus 4. A stack takes 10 ticks and a
     * cannon 40, an approach is given up after 1200, a skipped entity is left alone for 6000, and
     * a full hold or full seats pause that search for 600.
     */
    private static final double GATHER_RADIUS = 48.0;
    private static final double LOOT_REACH = 10.0;
    private static final double PICK_UP_REACH = 4.0;
    private static final int GATHER_LOOK = 40;
    private static final int LOOT_STACK = 10;
    private static final int LOOT_CANNON = 40;
    private static final int GATHER_TIMEOUT = 1200;
    private static final int GATHER_SKIP = 6000;
    private static final int GATHER_PAUSE = 600;
    /**
     * The lookout runs every 5 ticks, the ship watch every 10, and the check whether any ships are
     * near every 20.
     */
    private static final int LOOKOUT_INTERVAL = 5;
    private static final int SHIP_LOOK = 10;
    private static final int SHIPS_NEAR_INTERVAL = 20;
    /**
     * Stuck watchdog every 40 ticks: less than 0.5 blocks and 3 degrees of change despite effort
     * counts as stuck. Near land or crossing ships the speed is capped to 0.2.
     */
    private static final int STUCK_CHECK = 40;
    private static final float SAFE_SPEED = 0.2f;
    private static final double STUCK_PROGRESS = 0.5;
    private static final float STUCK_TURN = 3.0f;
    /**
     * When held up ahead the ship replans after 40 ticks and tries to get clear after 160 times (1
     * + heldTimes) ticks; heldTimes stops growing at 3.
     */
    private static final int HELD_REPLAN = 40;
    private static final int HELD_CLEAR = 160;
    private static final int HELD_MAX = 3;
    /**
     * Back-off distances: a coast to a stop before an obstacle keeps one block of safety, a
     * back-off needs at least 1.5 blocks of free room, and one block is kept clear at the end of
     * the sweep.
     */
    private static final double SAFETY = 1.0;
    private static final double MIN_MOVE = 1.5;
    private static final double BOW_ROOM = 1.0;
    /**
     * Back-offs within 300 ticks of the previous one build a streak; a third one rests for 100
     * ticks instead, and two such rests with no ships near give the goal up.
     */
    private static final int BACK_OFF_REPEAT = 300;
    private static final int REST_TICKS = 100;
    private static final int GIVE_UP = 2;
    /**
     * Traffic: ships within 48 blocks are watched, collisions are looked for 60 ticks ahead, and a
     * dodge holds a course 30 degrees off for 50 ticks.
     */
    private static final double TRAFFIC_RANGE = 48.0;
    private static final int DODGE_LOOK = 60;
    private static final int DODGE_TICKS = 50;
    private static final float DODGE_ANGLE = 30.0f;
    /**
     * Default hull share below which the ship no longer fights at range or chooses to board from
     * afar; setSeriousDamage() replaces it.
     */
    private static final float SERIOUS_DAMAGE = 0.33f;
    /**
     * Fighting distance range() returns when there are no guns or no balls beyond the reserve.
     */
    private static final double BOW_RANGE = 20.0;
    /**
     * Blocks beyond half the ship's length within which an enemy on land draws a landing.
     */
    private static final double LAND_CLOSE = 12.0;
    /**
     * Landed fight troops stay while any of them has a live target or a land contact is within 48
     * blocks of one of them, and are called back after 200 quiet ticks.
     */
    private static final double ASHORE_WATCH = 48.0;
    private static final int ASHORE_QUIET = 200;
    /**
     * Mount orders are repeated every 180 ticks; soldiers within 24 blocks are told to mount,
     * those farther off first walk to the shore near them.
     */
    private static final int REMOUNT = 180;
    private static final double MOUNT_NEAR = 24.0;
    /**
     * Boarding: with a hull gap of 8 blocks or less the ship chooses to board, at 3 or less the
     * crew crosses over, a boarding ends after 1200 ticks, and a ship found without seats is
     * passed over for 600.
     */
    private static final double BOARD_CLOSE = 8.0;
    private static final double BOARD_REACH = 3.0;
    private static final int BOARDING_TIMEOUT = 1200;
    private static final int BOARD_FULL = 600;
    /**
     * Ticks of each shuttle run before shuttle() turns round.
     */
    private static final int SHUTTLE_TICKS = 160;
    /**
     * Bonus in blocks that keeps the current target in chooseTarget().
     */
    private static final double TARGET_KEEP = 8.0;
    /**
     * A target's flight is checked every 100 ticks; each check on which it is moving away and at
     * least 6 blocks farther counts towards letting it go.
     */
    private static final int FLEE_LOOK = 100;
    private static final double FLEE_GAIN = 6.0;
    /**
     * Ticks between gun checks while no fuze is burning.
     */
    private static final int GUN_CHECK = 4;
    /**
     * People aboard a target ship from which grape is chosen.
     */
    private static final int CROWDED_DECK = 4;
    /**
     * Degrees of change below which a broadside's aim is not sent again.
     */
    private static final float AIM_STEP = 0.5f;

    /** Path plans are shared across all captains: at most {@link #PLANS_PER_TICK} per game tick. */
    private static long budgetTick = Long.MIN_VALUE;
    /**
     * Plans taken during budgetTick; reset whenever the game time differs.
     */
    private static int budgetUsed;

    /**
     * The captain this controller steers for; ticks, names, orders and the army all come from it.
     */
    private final CaptainEntity captain;
    /**
     * The vehicle steer() attached to; null when the captain rides no ship.
     */
    @Nullable
    private Entity ship;
    /**
     * Data read about the ship, rebuilt every PROFILE_INTERVAL helm ticks and updated every
     * CONDITION_INTERVAL. It is null until read, and isActive() requires it, so think() and the
     * helm only run with it.
     */
    @Nullable
    private ShipProfile profile;
    /**
     * Helm ticks since the profile was rebuilt, or since a read failed.
     */
    private int profileAge;
    /**
     * Whether think() ran on the last tick, so that on the first tick without the helm leaveHelm()
     * clears fight and troop state once.
     */
    private boolean wasAtHelm;
    /**
     * Current mode, and below it the tick it was entered; enter() resets the hold point and
     * circling.
     */
    private Mode mode = Mode.ORDERS;
    private int modeSince;
    private Station station = Station.MANOEUVRE;
    /**
     * The retreat under way, or null; while set, decide() stays on the retreat branch.
     */
    @Nullable
    private Reason retreat;
    /**
     * True when fleeing along the patrol route, false when fleeing straight away from the enemy.
     */
    private boolean fleeRoute;
    /**
     * Whether the homeward run starts the harbour routine on arrival.
     */
    private boolean homeThenHarbour;
    /**
     * The follow state and hold position saved when a retreat started and restored after a retreat
     * that went through harbour; -1 and null mean nothing is saved.
     */
    private int savedFollowState = -1;
    /**
     * Set when an order called off a retreat; retreatReason() is not asked until calm and not
     * under fire.
     */
    private boolean playerOverride;
    /**
     * True only around setFollowState calls made by this controller, so cancelHomeward() ignores
     * them.
     */
    private boolean internalOrder;
    @Nullable
    private Vec3 savedHoldPos;
    /**
     * Current harbour step and the tick it began; crewWaitSince is the tick repairs ended and the
     * wait for the crew began, -1 before that.
     */
    private Step step = Step.MOOR;
    private int stepSince;
    private int crewWaitSince = -1;
    /**
     * UUID of the routine's ship, so it is found again while the captain is ashore.
     */
    @Nullable
    private UUID harbourShip;
    /**
     * Whether hand repair still tries the hull; cleared once a hull repair fails, after which only
     * sails are patched.
     */
    private boolean handHull;
    /**
     * Whether the REPAIR step started dockyard work instead of repair by hand.
     */
    private boolean dockyard;
    /**
     * Whether the homeward run or harbour routine serves a retreat, so finishing it also finishes
     * the retreat.
     */
    private boolean harbourForRetreat;
    /**
     * Set when a harbour routine or cancelled upkeep run ends; takeHarbourDone() reads and clears
     * it.
     */
    private boolean harbourDone;
    /**
     * Contact chosen as target by decide(), renewed each tick by act().
     */
    @Nullable
    private Contact target;
    /**
     * The point the guns lay on this tick, from the target or from the strategic fire position.
     */
    @Nullable
    private Mark mark;
    /** Last tick the target was on our board. */
    private int targetSeen;
    /**
     * Entity id whose hull heights are cached in targetHull; -1 before any.
     */
    private int targetHullOf = -1;
    /**
     * Entity id for which starboardSide was chosen; fightSide() uses -2 for no target.
     */
    private int fightSideOf = Integer.MIN_VALUE;
    /**
     * Tick until which manoeuvre() lies to instead of circling or shuttling.
     */
    private int lieToUntil = Integer.MIN_VALUE / 2;
    /** Bottom and top of the target's hull, relative to its position. */
    private final float[] targetHull = new float[2];
    /**
     * Fight flags: fighting runs from engage() to endFight(), then the chosen broadside, whether
     * shields are ordered up, whether bowmen are aboard (renewed each decide()), and whether
     * manoeuvre() is circling.
     */
    private boolean fighting;
    private boolean starboardSide;
    private boolean shieldsUp;
    private boolean bowmenAboard;
    private boolean circling;
    /**
     * Ship position when the fight began; the chase leash is measured from it.
     */
    @Nullable
    private Vec3 fightStart;
    /**
     * Station point for HOLD, fixed on first use and cleared by enter().
     */
    @Nullable
    private Vec3 holdPoint;
    /**
     * Entity id to the tick until which that contact is not chosen as target.
     */
    private final Map<Integer, Integer> ignored = new HashMap<>();
    /**
     * Last ticks of a war contact, of having a target and of being hit. They start at
     * Integer.MIN_VALUE / 2 so now minus them does not overflow and the ship begins calm and not
     * under fire.
     */
    private int lastContact = Integer.MIN_VALUE / 2;
    private int lastTarget = Integer.MIN_VALUE / 2;
    private int lastHit = Integer.MIN_VALUE / 2;
    /**
     * All contacts from the last search or refresh, and below, those of them that are not minor.
     */
    private List<Contact> contacts = List.of();
    private List<Contact> warContacts = List.of();
    /**
     * The swimmer or wreck being approached, or null.
     */
    @Nullable
    private Entity gathering;
    /**
     * Whether gathering is a wreck; gatherSince is the tick the approach began, for the timeout,
     * and gatherNext the tick the next loot step may run.
     */
    private boolean gatherWreck;
    private int gatherSince;
    private int gatherNext;
    /**
     * Tick of the last search for something to gather.
     */
    private int gatherLooked = Integer.MIN_VALUE / 2;
    /**
     * Ticks until which wrecks, or swimmers, are not looked for after the hold, or the seats, were
     * full.
     */
    private int holdFullUntil;
    private int seatsFullUntil;
    /**
     * Stacks and cannons salvaged from the current wreck, for the report in finishGather().
     */
    private int lootedStacks;
    private int lootedCannons;
    /**
     * Entity UUID to the tick until which it is not gathered.
     */
    private final Map<UUID, Integer> gatherSkip = new HashMap<>();
    /**
     * UUIDs of soldiers sent ashore and not yet back aboard.
     */
    private final List<UUID> ashore = new ArrayList<>();
    /**
     * Whether the landing was against enemies (recalled when quiet) rather than by order (recalled
     * when the order changes).
     */
    private boolean landedForFight;
    /**
     * The land order already acted on, so the same order does not land troops twice.
     */
    @Nullable
    private BlockPos landingOrder;
    /**
     * Where the ship lay when troops went ashore; goalFor() returns there while they reboard.
     */
    @Nullable
    private Vec3 landingStation;
    /**
     * Last tick enemies were near the landed fight troops.
     */
    private int landQuietSince;
    /**
     * Tick the recall began, or -1 when no recall is running.
     */
    private int reboardSince = -1;
    /**
     * Tick of the last mount order during a recall.
     */
    private int mountOrderedAt;
    /**
     * UUIDs of soldiers sent onto boardTarget.
     */
    private final List<UUID> boarders = new ArrayList<>();
    @Nullable
    private Entity boardTarget;
    /**
     * Tick the boarding began, for BOARDING_TIMEOUT.
     */
    private int boardSince;
    /**
     * Entity id of a ship found without free seats to the tick until which it is not boarded.
     */
    private final Map<Integer, Integer> boardFull = new HashMap<>();
    /**
     * Side, start tick and target id of the current shuttle run.
     */
    private boolean shuttleStarboard;
    private int shuttleSince;
    private int shuttleOf = Integer.MIN_VALUE;
    /**
     * Target id, tick, count and distance at the last flight check in letFleeingGo().
     */
    private int fleeOf = Integer.MIN_VALUE;
    private int fleeLooked;
    private int fleeCount;
    private double fleeDistance;
    /**
     * Set when the ship is found sinking; takeSunk() reads and clears it.
     */
    private boolean sunk;
    /**
     * Tick the ship became still near the shore of a new land order, or -1.
     */
    private int stillSince = -1;
    /**
     * Whether the soldiers ashore were handed over to follow someone else.
     */
    private boolean handedOver;
    /**
     * A point set from outside that ordersGoal() sails to before the sail position, when off
     * patrol.
     */
    @Nullable
    private BlockPos missionPoint;
    /**
     * Hull share below which fighting at range and boarding from afar stop.
     */
    private float seriousDamage = SERIOUS_DAMAGE;
    /**
     * Contact UUID to the tick it was last seen by a search, for deciding what is new.
     */
    private final Map<UUID, Integer> reported = new HashMap<>();
    /**
     * UUID of the ship already reported sinking.
     */
    @Nullable
    private UUID sinkingShip;
    /**
     * Tick of the last report that named only units.
     */
    private int lastUnitReport = Integer.MIN_VALUE / 2;
    /**
     * Per broadside, index 0 port and 1 starboard: the tick of the last shot and the pitch and
     * rotation last sent. NaN makes the first solution for a side get sent.
     */
    private final int[] fired = {Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2};
    private final float[] laidPitch = {Float.NaN, Float.NaN};
    private final float[] laidRotation = {Float.NaN, Float.NaN};
    /**
     * The chosen ammunition and whether setting it as preference succeeded; a failed set is
     * retried on the next gun check.
     */
    private ShipProfile.Ammo ammo = ShipProfile.Ammo.BALL;
    private boolean ammoSet;
    /**
     * faceYaw and faceTicks hold a face() order; goalSpeed is the speed of what the ship follows
     * or boards.
     */
    private float faceYaw;
    private float goalSpeed;
    private int faceTicks;
    /**
     * Trail index of the next homeward point; -1 makes homeGoal() and wayHome() search for the
     * nearest one.
     */
    private int homeIndex = -1;
    /**
     * Sail position at the previous goal-speed update.
     */
    @Nullable
    private BlockPos lastGoal;
    /**
     * Points from the harbour outwards; index 0 is the harbour, and the way home walks the list
     * backwards.
     */
    private final List<BlockPos> trail = new ArrayList<>();
    /**
     * Position at the last trail check, for noticing jumps.
     */
    @Nullable
    private BlockPos trailLastSeen;
    /**
     * Current plan: corners as x/z pairs, the next corner's index, the plan tick (starting at -40
     * so the first plan is not held back by MIN_REPLAN), whether it reaches the goal, whether no
     * way was found, and a request to replan.
     */
    @Nullable
    private List<double[]> path;
    private int pathIndex;
    private int plannedAt = -40;
    private boolean pathReachesGoal;
    private boolean noWay;
    private boolean replan;
    /**
     * Where the plan started and the goal it was made for; a NaN goal means no plan is held.
     */
    private double pathFromX;
    private double pathFromZ;
    private double plannedX = Double.NaN;
    private double plannedZ = Double.NaN;
    /**
     * Whether lying ships closed the way, whether the last goal was marked unreachable, and where
     * that goal was.
     */
    private boolean blockedByShips;
    private boolean goalUnreachable;
    private double unreachableX;
    private double unreachableZ;
    /**
     * Packed waypoint positions already reported as unreachable.
     */
    private final Set<Long> reportedUnreachable = new HashSet<>();
    private final Keys keys = new Keys();
    /**
     * The heading the helm steers for and the course of the current leg; NaN when none.
     */
    private float wantedYaw = Float.NaN;
    private float routeYaw = Float.NaN;
    /**
     * Steering flags: stopped inside the goal's zone, braking for a stop, turning before driving,
     * rudder on, and a forced turn direction (-1, 0 or 1) used to get out of a stuck turn.
     */
    private boolean arrived;
    private boolean braking;
    private boolean turning;
    private boolean rudder;
    private int turnDir;
    /**
     * Last tick turnTo() ran, so getClear() can tell the ship got stuck while turning.
     */
    private int turnedAt = Integer.MIN_VALUE / 2;
    /**
     * Ticks before the sail key may be pressed again, and the tick until which the sails stay in.
     */
    private int sailKeyLock;
    private int sailHold;
    /**
     * Speed cap set by the lookout; Float.MAX_VALUE means none.
     */
    private float landCap = Float.MAX_VALUE;
    /**
     * A ship across the bow found by the lookout; whether any ships are within TRAFFIC_RANGE; and
     * the tick that was last checked.
     */
    @Nullable
    private Entity shipAhead;
    private boolean shipsNear;
    private int shipsLooked = Integer.MIN_VALUE / 2;
    /**
     * Ticks held up in a row and how many times getting clear has been tried since the ship last
     * moved freely.
     */
    private int heldTicks;
    private int heldTimes;
    /**
     * Tick limits: the dodge course lasts until dodgeUntil (0 means no dodge), a traffic brake
     * until brakeUntil, and slow speed near crossing ships until closeUntil.
     */
    private int dodgeUntil;
    private int brakeUntil;
    private int closeUntil;
    private float dodgeYaw;
    /**
     * Whether the keys did work this tick, and the count of such ticks since the last watchdog
     * check.
     */
    private boolean effort;
    private int effortTicks;
    /**
     * Position and heading at the last watchdog check; a NaN x makes the next check see no stuck
     * ship.
     */
    private double watchX = Double.NaN;
    private double watchZ;
    private float watchYaw;
    /**
     * Back-off state: direction (-1 astern, 1 ahead), ticks left, the last start tick and streak,
     * the rest period, the count of give-ups, and the start point, axis and distance of the move.
     */
    private int backSign = -1;
    private int backTicks;
    private int backedAt = Integer.MIN_VALUE / 2;
    private int backStreak;
    private int restUntil = Integer.MIN_VALUE / 2;
    private int givenUp;
    private double backFromX;
    private double backFromZ;
    private double backAlongX;
    private double backAlongZ;
    private double backDistance;

    public CaptainShipController(CaptainEntity captain) {
        this.captain = captain;
    }

    /** Are we at the helm of a recognised ship? */
    public boolean isActive() {
        return this.ship != null && this.profile != null && SmallShipsBridge.isHelmsman(this.ship, this.captain);
    }

    @Nullable
    public ShipProfile getProfile() {
        return this.profile;
    }

    /**
     * Counts as a player order, then turns on the spot to yaw for up to FACE_TIMEOUT ticks;
     * steer() ends it early once within 3 degrees and with the swing settled. A forced turn
     * direction from getting unstuck is dropped.
     */
    public void face(float yaw) {
        this.onPlayerOrder();
        this.faceYaw = yaw;
        this.faceTicks = FACE_TIMEOUT;
        this.turnDir = 0;
    }

    /**
     * Starts a homeward run without the harbour routine at the end; false when no harbour is set.
     */
    public boolean returnHome() {
        return this.goHome(false);
    }

    /** A player order took over: homeward run, retreat and harbour routine are called off. */
    public void onPlayerOrder() {
        this.cancelHomeward();
        this.harbourDone = false;
        if (this.retreat != null) {
            this.callOffRetreat();
        }
        // Only FLEE and HARBOUR are left here; FIGHT is left to decide(), which may keep or change
        // it.
        if (this.mode == Mode.FLEE || this.mode == Mode.HARBOUR) {
            this.enter(Mode.ORDERS);
        }
    }

    /**
     * Leaves HOMEWARD for ORDERS. Cancelling an upkeep run (home then harbour, not for a retreat)
     * still raises harbourDone, so its end is seen. Calls while internalOrder is set or outside
     * HOMEWARD change nothing.
     */
    public void cancelHomeward() {
        if (this.internalOrder || this.mode != Mode.HOMEWARD) {
            return;
        }
        boolean upkeep = this.homeThenHarbour && !this.harbourForRetreat;

        this.homeThenHarbour = false;
        this.enter(Mode.ORDERS);
        if (upkeep) {
            this.harbourDone = true;
        }
    }

    public boolean isHomeward() {
        return this.mode == Mode.HOMEWARD;
    }

    /**
     * True once stopped inside the goal's dead zone, or when the goal was marked unreachable and
     * no way was found.
     */
    public boolean hasArrived() {
        return this.arrived || this.noWay && this.goalUnreachable;
    }

    public boolean isRetreating() {
        return this.retreat != null;
    }

    public void setMissionPoint(@Nullable BlockPos point) {
        this.missionPoint = point;
    }

    public void setSeriousDamage(float share) {
        this.seriousDamage = share;
    }

    /** True while the order in force was given by the controller itself. */
    public boolean isInternalOrder() {
        return this.internalOrder;
    }

    /**
     * Living army recruits riding the ship, or 0 when not active.
     */
    public int soldiersAboard() {
        return this.ship == null || !this.isActive() ? 0 : this.aboard().size();
    }

    /** Sends the soldiers aboard ashore to follow the given entity; returns how many went. */
    public int handOver(Entity to) {
        // Refused while soldiers are already ashore or a recall runs, so one landing is tracked at
        // a time.
        if (this.ship == null || !this.isActive() || !this.ashore.isEmpty() || this.reboardSince >= 0) {
            return 0;
        }
        List<AbstractRecruitEntity> troops = this.aboard();
        if (troops.isEmpty()) {
            return 0;
        }
        // Lands them at the first land on the line from the ship to the entity, then sets them to
        // follow it; handedOver keeps troops() from calling them back.
        this.sendAshore(troops, this.shoreNear(stateOf(this.ship), to.m_20183_()), null, false);
        RecruitCommanderUtil.setRecruitsFollow(troops, to.m_20148_());
        this.handedOver = true;
        return troops.size();
    }

    public boolean hasHandedOver() {
        return this.handedOver && !this.ashore.isEmpty();
    }

    /**
     * Only a hand-over still in force is recalled, and only with a ship and soldiers still ashore.
     */
    public void recallHandedOver() {
        if (!this.handedOver) {
            return;
        }
        this.handedOver = false;
        if (this.ship != null && !this.ashore.isEmpty()) {
            this.callAboard();
        }
    }

    /** Whether the ship went down since the last call; reading clears it. */
    public boolean takeSunk() {
        // Reading clears the flag, so each sinking is seen once by the caller.
        boolean was = this.sunk;

        this.sunk = false;
        return was;
    }

    /**
     * Effective range of ball shot for this ship's grain setting, or 45 blocks when no ball gun is
     * known.
     */
    public double engageRange() {
        ShipProfile.Gun ball = ShipProfile.gun(ShipProfile.Ammo.BALL, this.profile != null && this.profile.fineGrain());
        return ball != null ? ball.effectiveRange() : 45.0;
    }

    public boolean canFight() {
        return this.profile != null && this.hasGunsAndAmmo();
    }

    /**
     * True during the routine itself and during a homeward run that ends in it.
     */
    public boolean isHarbourRunning() {
        return this.mode == Mode.HARBOUR || this.mode == Mode.HOMEWARD && this.homeThenHarbour;
    }

    /** Whether a harbour routine just ended; reading clears it. */
    public boolean takeHarbourDone() {
        // Reading clears the flag, so each end is seen once by the caller.
        boolean done = this.harbourDone;

        this.harbourDone = false;
        return done;
    }

    public void startHarbour() {
        this.startRoutine(false);
    }

    /** A random point in open water near the ship, within 128 blocks of the origin. */
    @Nullable
    public BlockPos wanderPoint(BlockPos origin, RandomSource random) {
        // Without a ship or profile there is nothing to test the water with.
        if (this.ship == null || this.profile == null) {
            return null;
        }
        // The height of the returned point is taken once at the ship's position.
        int surfaceY = ShipPathfinder.surfaceY(this.ship.m_9236_(), this.ship.m_20185_(), this.ship.m_20186_(), this.ship.m_20189_());

        // Up to 12 tries, each at a random angle and 24 to 96 blocks from the ship; points beyond
        // 128 blocks of origin or without open water for the swing radius plus 2 are skipped, so
        // null means every try failed.
        for (int i = 0; i < 12; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double distance = 24.0 + random.m_188500_() * 72.0;

            double x = this.ship.m_20185_() + Math.cos(angle) * distance;
            double z = this.ship.m_20189_() + Math.sin(angle) * distance;
            if (Math.hypot(x - origin.m_123341_(), z - origin.m_123343_()) > 128.0) {
                continue;
            }
            if (ShipPathfinder.isOpenWater(this.ship, this.profile, x, z, this.profile.swingRadius() + 2.0)) {
                return BlockPos.m_274561_(x, surfaceY, z);
            }
        }
        return null;
    }

    // ==================== Lifecycle ====================

    public void release() {
        // All keys are let go only if the captain still holds the helm; then the ship and all
        // steering state are forgotten.
        if (this.ship != null && SmallShipsBridge.isHelmsman(this.ship, this.captain)) {
            SmallShipsBridge.pressKeys(this.ship, false, false, false, false);
        }
        this.detach();
    }

    /**
     * The harbour, after m_7949_, becomes index 0; without a harbour the trail stays empty and
     * recordTrail() records nothing.
     */
    public void resetTrail(@Nullable BlockPos harbour) {
        this.trail.clear();
        this.trailLastSeen = null;
        if (harbour != null) {
            this.trail.add(harbour.m_7949_());
        }
    }

    /**
     * Stores the trail as packed longs, and whether a plain homeward run (not one ending in the
     * harbour routine) is under way.
     */
    public void save(CompoundTag tag) {
        tag.m_128388_("HomePath", this.trail.stream().mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128379_("Homeward", this.mode == Mode.HOMEWARD && !this.homeThenHarbour);
    }

    /**
     * A saved trail is kept only when its first point is the current harbour; otherwise only the
     * harbour remains. Loading stops at TRAIL_MAX points, and a saved homeward run is resumed.
     */
    public void load(CompoundTag tag, BlockPos harbour) {
        this.resetTrail(harbour);
        long[] packed = tag.m_128467_("HomePath");

        if (packed.length > 0 && BlockPos.m_122022_(packed[0]).equals(harbour)) {
            for (int i = 1; i < packed.length && i < TRAIL_MAX; i++) {
                this.trail.add(BlockPos.m_122022_(packed[i]));
            }
        }
        if (tag.m_128471_("Homeward")) {
            this.returnHome();
        }
    }

    /**
     * steer() runs whenever the bridge is available, even off the helm, so it can attach to a new
     * ship or detach; think() runs only while active, and enemyArmy is cleared on each such tick.
     */
    public void tick() {
        if (SmallShipsBridge.isAvailable()) {
            if (this.isActive()) {
                this.captain.enemyArmy = null;
                this.think();
                this.wasAtHelm = true;
            } else if (this.wasAtHelm) {
                this.leaveHelm();
                this.wasAtHelm = false;
            }
            this.steer();
        }
        if (this.mode == Mode.HARBOUR) {
            this.harbourTick();
        }
    }

    /**
     * The contact search runs every {@link #SEARCH_INTERVAL} ticks and the decisions every {@link #DECIDE_INTERVAL},
     * both staggered by entity id; applying the plan ({@link #act}) runs every tick.
     */
    private void think() {
        int now = this.captain.f_19797_;
        // Example: with m_19879_ 53 the phase is 13, so searches run at ticks 13, 53, 93,
        // refreshes at 33 and 73, and decide() at 13, 33, 53, each right after fresh contacts.
        int phase = Math.floorMod(this.captain.m_19879_(), SEARCH_INTERVAL);

        State own = stateOf(this.ship);
        // A hit from a current attacker within UNDER_FIRE ticks moves lastHit on; Math.max keeps
        // it from going back.
        if (this.captain.m_21188_() != null && now - this.captain.m_21213_() < UNDER_FIRE) {
            this.lastHit = Math.max(this.lastHit, this.captain.m_21213_());
        }
        if (now % SEARCH_INTERVAL == phase) {
            this.searchContacts();
            if (this.mode != Mode.HARBOUR) {
                this.reportContacts();
            }
        } else if (now % DECIDE_INTERVAL == phase % DECIDE_INTERVAL) {
            // Between the searches only the known contacts are renewed.
            this.refreshContacts();
        }
        // Any war contact after the search or refresh keeps the ship from counting as calm.
        if (!this.warContacts.isEmpty()) {
            this.lastContact = now;
        }
        // A sinking ship reports once, stops deciding and drops its mark; steer() still runs from
        // tick().
        if (this.profile.isSinking()) {
            this.reportSinking();
            this.mark = null;
            return;
        }
        if (now % DECIDE_INTERVAL == Math.floorMod(this.captain.m_19879_(), DECIDE_INTERVAL)) {
            this.decide(own);
        }
        // act() runs each tick on the target and mode decide() left.
        this.act(own);
    }

    /**
     * Order matters: the harbour routine clears the target, a retreat under way is followed or
     * called off, a new retreat is checked, then target, station and mode are set, then troops,
     * gathering and crew orders.
     */
    private void decide(State own) {
        int now = this.captain.f_19797_;

        this.bowmenAboard = this.hasBowmenAboard();
        if (this.mode == Mode.HARBOUR) {
            this.target = null;
            return;
        }
        // followRetreat() may end the retreat; only while it still runs does the ship stay on this
        // branch, aiming at the nearest armed contact.
        if (this.retreat != null) {
            this.followRetreat();
            if (this.retreat != null) {
                this.target = this.nearestArmed(own);
                this.commandCrew();
                return;
            }
        }
        // A player override lapses once calm and not under fire, so retreats may start again.
        if (this.playerOverride && now - this.lastContact > CALM && now - this.lastHit >= UNDER_FIRE) {
            this.playerOverride = false;
        }
        Reason reason = this.playerOverride ? null : this.retreatReason(now);
        // A ship that cannot make way does not retreat and fights on.
        if (reason != null && this.profile.canMakeWay()) {
            this.startRetreat(reason);
            this.target = this.nearestArmed(own);
            this.commandCrew();
            return;
        }
        // Reached with the leader still retreating only when no retreat started here (player
        // override, getState() 3, or no way to make way); the patrol is then resumed.
        if (this.captain.getLeaderState() == AbstractLeaderEntity.State.RETREATING) {
            this.resumePatrol();
        }

        this.target = this.chooseTarget(own);
        if (this.target != null) {
            this.lastTarget = now;
        }

        // Strategic fire asks for a station even without a target.
        Station wanted = this.target == null && !this.strategicFire() ? null : this.wantedStation();
        // A fight station is kept for at least MIN_MODE_TICKS before it may change.
        boolean free = this.mode != Mode.FIGHT || now - this.modeSince >= MIN_MODE_TICKS;
        // Without a wanted station the fight ends after CALM ticks without a target, and FIGHT is
        // left once its minimum time is over.
        if (wanted == null) {
            if (this.fighting && now - this.lastTarget > CALM) {
                this.endFight();
            }
            if (this.mode == Mode.FIGHT && free) {
                this.enter(Mode.ORDERS);
            }
        } else if (this.mode != Mode.HOMEWARD && free && (this.mode != Mode.FIGHT || this.station != wanted)) {
            // A homeward run is not interrupted by a fight station, and a station changes only
            // once FIGHT has lasted MIN_MODE_TICKS.
            this.station = wanted;
            this.enter(Mode.FIGHT);
        }

        if (this.mode == Mode.FIGHT) {
            this.engage();
        }
        // Troops and gathering run whatever the mode; gathering is looked for every GATHER_LOOK
        // ticks while allowed.
        this.troops(own);
        if (!this.mayGather()) {
            this.endGather();
        } else if (this.gathering == null && now - this.gatherLooked >= GATHER_LOOK) {
            this.lookForGathering();
        }
        this.commandCrew();
    }

    // ==================== Stations ====================

    @Nullable
    private Station wantedStation() {
        // Strategic fire holds station only with guns. Otherwise a target must be fought at range
        // or boarded. On patrol the enemy action may keep patrolling or hold; off patrol, follow
        // states 2 to 4 hold and 1 or 5 follow. Then boarding wins, then manoeuvring against a
        // non-minor target if the ship can make way, else HOLD.
        boolean guns = this.captain.getShouldRanged() && this.hasGunsAndAmmo();
        if (this.strategicFire()) {
            return guns ? Station.HOLD : null;
        }
        if (this.target == null) {
            return null;
        }
        boolean atRange = this.canFightAtRange();
        boolean board = this.wantsToBoard(atRange);
        if (!atRange && !board) {
            return null;
        }
        if (this.onPatrol()) {
            AbstractLeaderEntity.EnemyAction action = AbstractLeaderEntity.EnemyAction.fromIndex(this.captain.getEnemyAction());
            if (action == AbstractLeaderEntity.EnemyAction.KEEP_PATROLLING) {
                return null;
            }
            if (action == AbstractLeaderEntity.EnemyAction.HOLD) {
                return Station.HOLD;
            }
        } else {
            int follow = this.captain.getFollowState();
            if (follow == 2 || follow == 3 || follow == 4) {
                return Station.HOLD;
            }
            if (follow == 1 || follow == 5) {
                return Station.FOLLOW;
            }
        }
        if (board) {
            return Station.BOARD;
        }
        if (this.profile.canMakeWay() && !this.target.minor()) {
            return Station.MANOEUVRE;
        }
        return Station.HOLD;
    }

    /**
     * Entering the same mode changes nothing, so modeSince and the hold point survive.
     */
    private void enter(Mode next) {
        if (next == this.mode) {
            return;
        }
        this.mode = next;
        this.modeSince = this.captain.f_19797_;
        this.holdPoint = null;
        this.circling = false;
        this.debug("mode " + next + (next == Mode.FIGHT ? " " + this.station : ""));
    }

    /** Why to retreat, if at all. */
    @Nullable
    private Reason retreatReason(int now) {
        // Checked in order: with getState() 3 only being under fire counts; then a retreating
        // leader; then, only with war contacts, a hull under 15 percent, health under a quarter,
        // or an armed contact no means are left against.
        boolean underFire = now - this.lastHit < UNDER_FIRE;
        if (this.captain.getState() == 3) {
            return underFire ? Reason.FIRED_UPON : null;
        }
        if (this.captain.getLeaderState() == AbstractLeaderEntity.State.RETREATING) {
            return Reason.HEALTH;
        }
        if (this.warContacts.isEmpty()) {
            return null;
        }
        if (this.profile.hull() < RETREAT_HULL) {
            return Reason.HULL;
        }
        if (this.captain.m_21223_() < this.captain.m_21233_() * 0.25f) {
            return Reason.HEALTH;
        }
        for (Contact contact : this.warContacts) {
            // Armed means a ship with guns or a ram bow, or any siege weapon. Means left are guns
            // with ammo beyond the reserve, bowmen with arrows, or melee soldiers aboard who can
            // board that ship.
            boolean armed = contact.isShip() && (contact.guns() > 0 || contact.ramBow()) || contact.kind() == Kind.SIEGE_WEAPON;
            boolean meansLeft = this.hasGunsAndAmmo() || this.bowmenWithArrows()
                || contact.isShip() && !this.isFull(contact.entity()) && !this.meleeAboard().isEmpty();
            if (armed && !contact.sinking() && !meansLeft) {
                return Reason.NO_MEANS;
            }
        }
        return null;
    }

    @Nullable
    private Contact chooseTarget(State own) {
        int now = this.captain.f_19797_;
        // Expired ignore entries are dropped first.
        this.ignored.values().removeIf(until -> until < now);

        Entity protect = this.protectedOne();
        ShipProfile.Gun ball = ShipProfile.gun(ShipProfile.Ammo.BALL, this.profile.fineGrain());
        // The protection reach is the ball gun's maximum range, or 78 blocks when no ball gun is
        // known.
        double reach = ball != null ? ball.maxRange() : 78.0;

        List<Contact> all = new ArrayList<>();
        for (Contact contact : this.contacts) {
            if (contact.sinking() || this.ignored.containsKey(contact.entity().m_19879_())) {
                continue;
            }
            if (contact.minor() && this.bowmenAboard) {
                continue;
            }
            // When protecting someone, only contacts within gun reach of them count.
            if (protect != null && contact.distanceTo(protect.m_20185_(), protect.m_20189_()) > reach) {
                continue;
            }
            all.add(contact);
        }
        if (all.isEmpty()) {
            // With no candidate the current target is kept while alive and seen within
            // OUT_OF_SIGHT ticks.
            return this.target != null && this.target.entity().m_6084_() && now - this.targetSeen <= OUT_OF_SIGHT ? this.target : null;
        }

        // The target priority filters the candidates; if none match, all of them are used.
        IHasTargetPriority.TargetPriority priority = IHasTargetPriority.TargetPriority.fromIndex(this.captain.getTargetPriority());
        List<Contact> chosen = all.stream().filter(contact -> switch (priority) {
            case SHIPS -> contact.isShip();
            case SIEGE_WEAPONS -> contact.kind() == Kind.SIEGE_WEAPON;
            case INFANTRY -> contact.kind() == Kind.INFANTRY;
            case CAVALRY -> contact.kind() == Kind.CAVALRY;
            default -> true;
        }).toList();
        if (chosen.isEmpty()) {
            chosen = all;
        }
        Contact best = null;
        double bestScore = -Double.MAX_VALUE;
        for (Contact contact : chosen) {
            // Example: the current target at 50 blocks scores -42 with the bonus; another at 45
            // scores -45 and loses, one at 41 scores -41 and wins.
            double score = -contact.distanceTo(own.x(), own.z());
            if (this.target != null && this.target.entity() == contact.entity()) {
                score += TARGET_KEEP; // keep the current target unless another is clearly closer
            }
            if (score > bestScore) {
                bestScore = score;
                best = contact;
            }
        }
        return best;
    }

    /** The nearest contact, armed ships first. */
    @Nullable
    private Contact nearestArmed(State own) {
        Contact best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Contact contact : this.contacts) {
            if (contact.sinking() || contact.minor() && this.bowmenAboard) {
                continue;
            }
            // Gunned contacts get 1000 blocks taken off, so any of them within 1000 blocks beats
            // every unarmed one: an armed ship at 90 scores -910, an unarmed one at 10 scores 10.
            double distance = contact.distanceTo(own.x(), own.z()) - (contact.guns() > 0 ? 1000.0 : 0.0);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = contact;
            }
        }
        return best;
    }

    @Nullable
    private Entity protectedOne() {
        // Only follow states 1 (the owner) and 5 (the protected mob), off patrol, name someone to
        // protect.
        if (this.onPatrol()) {
            return null;
        }
        int follow = this.captain.getFollowState();
        if (follow == 1) {
            return this.captain.getOwner();
        }
        if (follow == 5) {
            return this.captain.getProtectingMob();
        }
        return null;
    }

    private void engage() {
        // The first call of a fight records where it started and switches a patrolling or waiting
        // leader to ATTACKING.
        if (!this.fighting) {
            this.fighting = true;
            this.fightStart = this.ship.m_20182_();
            AbstractLeaderEntity.State state = this.captain.getLeaderState();
            if (state == AbstractLeaderEntity.State.PATROLLING || state == AbstractLeaderEntity.State.WAITING) {
                this.captain.setPatrolState(AbstractLeaderEntity.State.ATTACKING);
            }
        }
        // A chase beyond the leash (measured from where the fight started) is given up.
        if (this.station == Station.MANOEUVRE && this.target != null && this.fightStart != null
            && this.ship.m_20182_().m_82554_(this.fightStart) > RecruitsServerConfig.CaptainChaseLeash.get()) {
            // The target is ignored for LEASH_IGNORE ticks so it is not chosen again at once.
            this.ignored.put(this.target.entity().m_19879_(), this.captain.f_19797_ + LEASH_IGNORE);
            this.debug("leash reached - letting " + this.target.entity().m_7755_().getString() + " go");
            this.target = null;
            this.fightStart = null;
        }
        this.letFleeingGo();
    }

    /** A target that keeps running away from us is let go. */
    private void letFleeingGo() {
        Contact target = this.target;
        int now = this.captain.f_19797_;
        if (target == null || this.station == Station.BOARD) {
            this.fleeOf = Integer.MIN_VALUE;
            return;
        }
        // Between checks on the same target nothing is done; a new target is looked at at once.
        if (now - this.fleeLooked < FLEE_LOOK && this.fleeOf == target.entity().m_19879_()) {
            return;
        }

        double dx = target.x() - this.ship.m_20185_();
        double dz = target.z() - this.ship.m_20189_();
        double distance = Math.hypot(dx, dz);

        Vec3 heading = forward(target.yaw());
        // Moving away means faster than 0.02 with its heading pointing from us towards it.
        boolean away = target.speed() > 0.02f && heading.f_82479_ * dx + heading.f_82481_ * dz > 0.0;
        // Example: at 40 blocks, then 47 a check later while moving away, the count is 1; at 54 it
        // is 2 and the target is let go. A first look at a new target, or a check without the
        // 6-block gain, resets the count.
        if (this.fleeOf == target.entity().m_19879_() && away && distance - this.fleeDistance >= FLEE_GAIN) {
            this.fleeCount++;
        } else {
            this.fleeCount = 0;
        }
        this.fleeOf = target.entity().m_19879_();
        this.fleeDistance = distance;
        this.fleeLooked = now;
        if (this.fleeCount < 2) {
            return;
        }

        this.ignored.put(target.entity().m_19879_(), now + LEASH_IGNORE);
        this.tell(Component.m_264642_("chat.recruits.text.captain_let_go", "%s: %s is fleeing, we let it go.", new Object[]{this.captain.m_7755_().getString(), target.entity().m_7755_()}));
        this.target = null;
        this.fleeOf = Integer.MIN_VALUE;
    }

    private void endFight() {
        // Shields come down, and a leader that was attacking goes back to patrol.
        this.fighting = false;
        this.fightStart = null;
        this.target = null;
        this.shields(false);
        if (this.captain.getLeaderState() == AbstractLeaderEntity.State.ATTACKING) {
            this.resumePatrol();
        }
        this.debug("fight over");
    }

    /** Shields up under fire, and the bowmen aboard are spread over the target's people. */
    private void commandCrew() {
        NPCArmy army = this.captain.army;
        if (army == null) {
            return;
        }
        // Shields are up while hit within UNDER_FIRE ticks and fighting or retreating; shields()
        // sends only changes.
        this.shields(this.captain.f_19797_ - this.lastHit < UNDER_FIRE && (this.fighting || this.retreat != null));

        Contact target = this.target;
        if (target == null || target.people().isEmpty()) {
            return;
        }
        // Idle ranged recruits aboard get the target's people in turn; three idle bowmen and two
        // people give people 0, 1 and 0.
        int next = 0;
        for (AbstractRecruitEntity recruit : army.getAllRecruitUnits()) {
            if (recruit.m_20202_() != this.ship || !NPCArmy.isRanged(recruit)) {
                continue;
            }
            LivingEntity current = recruit.m_5448_();
            if (current != null && current.m_6084_()) {
                continue;
            }
            Entity person = target.people().get(next++ % target.people().size());
            if (person instanceof LivingEntity living && recruit.m_6779_(living)) {
                recruit.m_6710_(living);
            }
        }
    }

    private boolean hasBowmenAboard() {
        if (this.captain.army == null) {
            return false;
        }
        for (AbstractRecruitEntity recruit : this.captain.army.getAllRecruitUnits()) {
            if (recruit.m_6084_() && recruit.m_20202_() == this.ship && NPCArmy.isRanged(recruit)) {
                return true;
            }
        }
        return false;
    }

    private void shields(boolean up) {
        if (up == this.shieldsUp || this.captain.army == null) {
            return;
        }
        this.shieldsUp = up;
        for (AbstractRecruitEntity recruit : this.captain.army.getAllRecruitUnits()) {
            // Raising skips ranged recruits and those not riding what the captain rides; lowering
            // reaches every recruit of the army.
            if (up && (recruit.m_20202_() != this.captain.m_20202_() || NPCArmy.isRanged(recruit))) {
                continue;
            }
            recruit.setShouldBlock(up);
        }
    }

    // ==================== Each tick: applying the plan ====================

    private void act(State own) {
        int now = this.captain.f_19797_;

        boolean inSight = false;
        if (this.target != null) {
            // The target is replaced each tick by its latest copy from the contacts; one missing
            // for more than OUT_OF_SIGHT ticks, or dead, is dropped.
            Contact fresh = this.contactOf(this.target.entity());
            if (fresh != null) {
                this.target = fresh;
                this.targetSeen = now;
                inSight = true;
            } else if (now - this.targetSeen > OUT_OF_SIGHT || !this.target.entity().m_6084_()) {
                this.target = null;
            }
        }

        // Without a target the strategic fire position, if any, becomes the mark.
        this.mark = this.target != null ? this.markOf(this.target) : this.strategicMark();
        if (this.mark != null && this.mode != Mode.HARBOUR) {
            // Guns are laid whenever there is a mark outside the harbour routine, but may only
            // fire with ranged orders, getState() not 3, and the target in sight; during a retreat
            // no balls are kept in reserve.
            this.guns(own, this.captain.getShouldRanged() && this.captain.getState() != 3 && (this.target == null || inSight), this.retreat != null ? 0 : this.reserve());
        }

        // Gathering steps run every 10 ticks, staggered by m_19879_ like decide().
        if (this.gathering != null && now % 10 == Math.floorMod(this.captain.m_19879_(), 10)) {
            if (this.mayGather()) {
                this.gather();
            } else {
                this.endGather();
            }
        }

        // Repairs by hand between fights.
        if (this.target == null && this.retreat == null && this.mode != Mode.HARBOUR && now - this.lastContact > CALM && now % DECIDE_INTERVAL == Math.floorMod(this.captain.m_19879_(), DECIDE_INTERVAL) && (this.profile.canPatchHull() || this.profile.canPatchSails())) {
            // The hull comes first; sails are patched only when no hull repair happened on this
            // call.
            if (!SmallShipsBridge.repairHullByHand(this.ship, this.captain.getInventory())) {
                SmallShipsBridge.patchSails(this.ship, this.captain.getInventory());
            }
        }
    }

    private boolean strategicFire() {
        return this.captain.getShouldStrategicFire() && this.captain.StrategicFirePos() != null;
    }

    private boolean onPatrol() {
        // Patrolling, waiting and attacking leader states count as on patrol; any other state does
        // not.
        AbstractLeaderEntity.State state = this.captain.getLeaderState();
        return state == AbstractLeaderEntity.State.PATROLLING || state == AbstractLeaderEntity.State.WAITING || state == AbstractLeaderEntity.State.ATTACKING;
    }

    private boolean hasGunsAndAmmo() {
        // Guns need balls strictly above the reserve.
        return this.profile.guns() > 0 && this.profile.balls() > this.reserve();
    }

    /** Cannon balls kept back for the way home. */
    private int reserve() {
        // Example: 2 reserve volleys and 8 guns keep 16 balls back.
        return RecruitsServerConfig.CaptainAmmoReserveVolleys.get() * this.profile.guns();
    }

    private boolean canFightAtRange() {
        // Fighting at range needs guns with ammo or bowmen with arrows, and a hull at or above
        // seriousDamage.
        boolean guns = this.captain.getShouldRanged() && this.hasGunsAndAmmo();
        return (guns || this.bowmenWithArrows()) && this.profile.hull() >= this.seriousDamage;
    }

    private boolean wantsToBoard(boolean atRange) {
        // A boarding already under way on this target continues. Otherwise it needs way, melee
        // soldiers aboard and seats on the target; it then boards within BOARD_CLOSE of hull gap,
        // or from afar when it cannot fight at range and the hull is sound.
        Contact target = this.target;
        if (target == null || !target.isShip() || target.sinking() || this.captain.getState() == 3) {
            return false;
        }
        if (this.boardTarget == target.entity() && !this.boarders.isEmpty()) {
            return true;
        }
        if (!this.profile.canMakeWay() || this.meleeAboard().isEmpty() || this.isFull(target.entity())) {
            return false;
        }
        if (this.gap(target) <= BOARD_CLOSE) {
            return true;
        }
        return !atRange && this.profile.hull() >= this.seriousDamage;
    }

    private boolean isFull(Entity other) {
        // A ship marked full stays so until its tick passes.
        Integer until = this.boardFull.get(other.m_19879_());
        return until != null && until > this.captain.f_19797_;
    }

    /** Rough distance between the two hulls. */
    private double gap(Contact contact) {
        // Example: centres 20 blocks apart and lengths 12 and 10 give a gap of 9; overlapping
        // hulls give 0.
        double distance = Math.hypot(contact.x() - this.ship.m_20185_(), contact.z() - this.ship.m_20189_());
        return Math.max(0.0, distance - (this.profile.length + contact.length()) / 2.0);
    }

    /** Alongside the target, on the side we are already on. */
    private Goal boardGoal(State own, boolean calm) {
        Contact target = this.target;
        CompoundTag its = SmallShipsBridge.getProfile(target.entity());
        // Half of each beam plus 1.5 blocks of space; beams 4 and 3 give 5.
        double offset = Math.max(1.0f, its.m_128457_("Beam")) / 2.0 + this.profile.beam / 2.0 + 1.5;

        Vec3 fwd = forward(target.yaw());
        // The sign of this cross product with the target's heading tells which side of it we lie
        // on; the goal is set on that same side, so the ship does not cross its bow.
        double side = (own.x() - target.x()) * -fwd.f_82481_ + (own.z() - target.z()) * fwd.f_82479_;
        double sign = side >= 0.0 ? 1.0 : -1.0;

        double x = target.x() - fwd.f_82481_ * offset * sign;
        double z = target.z() + fwd.f_82479_ * offset * sign;

        // Matching the target's speed, not below 0, keeps the ship alongside a moving target.
        this.goalSpeed = Math.max(0.0f, target.speed());
        return new Goal(x, z, target.yaw(), true, this.goalSpeed, Math.max(2.0f, this.profile.beam), calm);
    }

    // ==================== Troops ====================

    private void troops(State own) {
        int now = this.captain.f_19797_;

        // boarding() runs first; then a recall, a hand-over, troops ashore, a new land order and a
        // landing against close enemies each return before the next.
        this.boarding();
        if (this.reboardSince >= 0) {
            this.waitForReboard();
            return;
        }
        if (this.handedOver) {
            if (this.resolve(this.ashore).isEmpty()) {
                this.handedOver = false;
                this.forgetLanding();
            }
            return;
        }
        BlockPos order = this.landOrder();
        if (!this.ashore.isEmpty()) {
            if (this.resolve(this.ashore).isEmpty()) {
                this.forgetLanding();
            } else if (this.landedForFight) {
                // Fight landings stay while enemies are near and come back after ASHORE_QUIET
                // quiet ticks; order landings come back when the land order changes or ends.
                if (this.enemiesNearAshore()) {
                    this.landQuietSince = now;
                } else if (now - this.landQuietSince >= ASHORE_QUIET) {
                    this.callAboard();
                }
            } else if (order == null || !order.equals(this.landingOrder)) {
                this.callAboard();
            }
            return;
        }
        // A new land order is acted on only in ORDERS, once arrived, or after 60 still ticks
        // within half the ship's length plus 24 blocks of the shore point.
        if (order == null) {
            this.landingOrder = null;
            this.stillSince = -1;
        } else if (!order.equals(this.landingOrder) && this.mode == Mode.ORDERS) {
            if (Math.abs(own.speed()) >= STILL) {
                this.stillSince = -1;
            } else if (this.stillSince < 0) {
                this.stillSince = now;
            }
            BlockPos shore = this.shoreNear(own, order);
            boolean near = Math.hypot(shore.m_123341_() + 0.5 - own.x(), shore.m_123343_() + 0.5 - own.z()) <= this.profile.length / 2.0 + 24.0;
            if (this.hasArrived() || near && this.stillSince >= 0 && now - this.stillSince >= 60) {
                this.stillSince = -1;
                this.landByOrder(order, own);
                return;
            }
        }
        // No landing against enemies while boarding or homeward.
        if (this.boarders.isEmpty() && this.mode != Mode.HOMEWARD) {
            Contact close = this.closeLandContact(own);
            if (close != null) {
                this.landAgainst(close);
            }
        }
    }

    /** The sail destination, when it lies on land and the order is one to stand there. */
    @Nullable
    private BlockPos landOrder() {
        // Only off patrol, without a mission point, with follow state 0 (with a move position) or
        // 2 to 4, and only when the sail position is on land.
        if (this.onPatrol() || this.missionPoint != null) {
            return null;
        }
        int follow = this.captain.getFollowState();
        if (follow != 0 && follow != 2 && follow != 3 && follow != 4) {
            return null;
        }
        if (follow == 0 && this.captain.getMovePos() == null) {
            return null;
        }
        BlockPos sail = this.captain.getSailPos();
        return sail != null && isLand(this.ship.m_9236_(), sail.m_123341_(), sail.m_123343_()) ? sail : null;
    }

    private static boolean isLand(Level level, int x, int z) {
        // If m_7232_ fails for the chunk the column is not land.
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return false;
        }
        // Land means the fluid at the top MOTION_BLOCKING block does not carry the tag f_13131_.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        return !level.m_6425_(new BlockPos(x, top, z)).m_205070_(FluidTags.f_13131_);
    }

    /** The first land block on the straight line from the ship to the spot, or the spot itself. */
    private BlockPos shoreNear(State own, BlockPos spot) {
        // Steps one block along the line; a spot 10 blocks away checks 11 columns and returns the
        // first land column at its heightmap top. max(0.001, length) keeps a zero-length line from
        // dividing by zero.
        Level level = this.ship.m_9236_();
        double dx = spot.m_123341_() + 0.5 - own.x();
        double dz = spot.m_123343_() + 0.5 - own.z();
        double length = Math.hypot(dx, dz);

        for (double d = 0.0; d <= length; d += 1.0) {
            int x = Mth.m_14107_(own.x() + dx / Math.max(0.001, length) * d);
            int z = Mth.m_14107_(own.z() + dz / Math.max(0.001, length) * d);
            if (isLand(level, x, z)) {
                return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            }
        }
        return spot;
    }

    private void landByOrder(BlockPos order, State own) {
        // Recorded even when no troops are aboard, so the same order is not tried again.
        this.landingOrder = order;
        List<AbstractRecruitEntity> troops = this.aboard();
        if (troops.isEmpty()) {
            return;
        }
        // The cover reach is the effective gun range only with ranged orders and balls beyond the
        // reserve; otherwise 0, which sends the troops to the shore.
        double reach = this.captain.getShouldRanged() && this.hasGunsAndAmmo() ? this.engageRange() : 0.0;
        boolean cover = Math.hypot(order.m_123341_() + 0.5 - own.x(), order.m_123343_() + 0.5 - own.z()) <= reach;
        // Beyond the guns' reach the soldiers hold at the shore instead.
        BlockPos spot = cover ? order : this.shoreNear(own, order);
        this.sendAshore(troops, spot, null, false);
        String name = this.captain.m_7755_().getString();
        this.tell(cover ? Component.m_264642_("chat.recruits.text.captain_land_cover", "%s: %s soldiers go ashore at %s, %s, %s - we cover them from the ship.", new Object[]{name, troops.size(), spot.m_123341_(), spot.m_123342_(), spot.m_123343_()}) : Component.m_264642_("chat.recruits.text.captain_land_shore", "%s: %s soldiers go ashore. The spot is beyond our guns, they hold at the shore next to the ship.", new Object[]{name, troops.size()}));
    }

    /** The nearest enemy on land close to the ship, if melee soldiers are aboard. */
    @Nullable
    private Contact closeLandContact(State own) {
        // Candidates are war contacts that are not ships, not sinking, not in water and standing
        // on land; the nearest within LAND_CLOSE plus half the ship's length wins.
        if (this.captain.getState() == 3 || this.meleeAboard().isEmpty()) {
            return null;
        }
        Level level = this.ship.m_9236_();
        Contact best = null;
        double bestDistance = LAND_CLOSE + this.profile.length / 2.0;
        for (Contact contact : this.warContacts) {
            if (contact.isShip() || contact.sinking() || contact.entity().m_20069_()) {
                continue;
            }
            if (!isLand(level, contact.entity().m_146903_(), contact.entity().m_146907_())) {
                continue;
            }
            double distance = contact.distanceTo(own.x(), own.z());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = contact;
            }
        }
        return best;
    }

    private void landAgainst(Contact contact) {
        List<AbstractRecruitEntity> troops = this.meleeAboard();
        if (troops.isEmpty()) {
            return;
        }
        // The first living person of the contact becomes the common target of the landed soldiers.
        LivingEntity first = null;
        for (Entity person : contact.people()) {
            if (person instanceof LivingEntity living && living.m_6084_()) {
                first = living;
                break;
            }
        }

        this.sendAshore(troops, contact.entity().m_20183_(), first, true);
        this.tell(Component.m_264642_("chat.recruits.text.captain_land_fight", "%s: Enemies at the shore - %s soldiers go ashore against them.", new Object[]{this.captain.m_7755_().getString(), troops.size()}));
    }

    private void sendAshore(List<AbstractRecruitEntity> troops, BlockPos spot, @Nullable LivingEntity enemy, boolean fight) {
        // Troops hold at the block centre of spot with follow state 3, each gets the enemy if it
        // can target it, and all go into ashore. landingStation remembers where the ship was for
        // the return.
        RecruitCommanderUtil.setRecruitsDismount(troops);
        Vec3 hold = Vec3.m_82539_(spot);
        for (AbstractRecruitEntity recruit : troops) {
            recruit.setHoldPos(hold);
            recruit.setFollowState(3);
            if (enemy != null && recruit.m_6779_(enemy)) {
                recruit.m_6710_(enemy);
            }
            this.ashore.add(recruit.m_20148_());
        }
        this.landedForFight = fight;
        this.landingStation = new Vec3(this.ship.m_20185_(), 0.0, this.ship.m_20189_());
        this.landQuietSince = this.captain.f_19797_;
        this.reboardSince = -1;
    }

    private boolean enemiesNearAshore() {
        // Near means any of them has a live target, or any land contact is within ASHORE_WATCH of
        // one of them.
        List<AbstractRecruitEntity> troops = this.resolve(this.ashore);
        for (AbstractRecruitEntity recruit : troops) {
            LivingEntity enemy = recruit.m_5448_();
            if (enemy != null && enemy.m_6084_()) {
                return true;
            }
        }
        for (Contact contact : this.warContacts) {
            if (contact.isShip()) {
                continue;
            }
            for (AbstractRecruitEntity recruit : troops) {
                if (recruit.m_20275_(contact.x(), contact.y(), contact.z()) <= ASHORE_WATCH * ASHORE_WATCH) {
                    return true;
                }
            }
        }
        return false;
    }

    private void callAboard() {
        this.reboardSince = this.captain.f_19797_;
        // Backdating mountOrderedAt by REMOUNT lets the first waitForReboard() give mount orders
        // at once.
        this.mountOrderedAt = this.captain.f_19797_ - REMOUNT;
        this.waitForReboard();
        this.tell(Component.m_264642_("chat.recruits.text.captain_reboard", "%s: Soldiers, back aboard!", new Object[]{this.captain.m_7755_().getString()}));
    }

    private void waitForReboard() {
        int now = this.captain.f_19797_;
        List<AbstractRecruitEntity> waiting = new ArrayList<>();
        List<AbstractRecruitEntity> aboard = new ArrayList<>();
        for (AbstractRecruitEntity recruit : this.resolve(this.ashore)) {
            if (recruit.m_20202_() == this.ship) {
                aboard.add(recruit);
            } else {
                waiting.add(recruit);
            }
        }
        // Soldiers already riding the ship follow the captain again and leave the ashore list;
        // when none are left waiting, the landing is forgotten.
        if (!aboard.isEmpty()) {
            RecruitCommanderUtil.setRecruitsFollow(aboard, this.captain.m_20148_());
            for (AbstractRecruitEntity recruit : aboard) {
                this.ashore.remove(recruit.m_20148_());
            }
        }
        if (waiting.isEmpty()) {
            this.forgetLanding();
            return;
        }
        if (now - this.mountOrderedAt < REMOUNT) {
            return;
        }
        this.mountOrderedAt = now;

        // Soldiers close by mount; those farther off first walk to the shore next to them.
        State own = stateOf(this.ship);
        // Soldiers within MOUNT_NEAR are told to mount; the rest are sent to hold at the shore
        // near them first and are ordered again REMOUNT ticks later.
        List<AbstractRecruitEntity> near = new ArrayList<>();
        for (AbstractRecruitEntity recruit : waiting) {
            if (recruit.m_20280_(this.ship) <= MOUNT_NEAR * MOUNT_NEAR) {
                near.add(recruit);
            } else {
                recruit.setShouldMount(false);
                recruit.setHoldPos(Vec3.m_82539_(this.shoreNear(own, recruit.m_20183_())));
                recruit.setFollowState(3);
            }
        }
        RecruitCommanderUtil.setRecruitsMount(near, this.ship.m_20148_());
    }

    private void boarding() {
        int now = this.captain.f_19797_;
        // Expired full-ship marks are dropped.
        this.boardFull.values().removeIf(until -> until <= now);

        if (!this.boarders.isEmpty()) {
            List<AbstractRecruitEntity> crew = this.resolve(this.boarders);
            Contact on = this.boardTarget == null ? null : this.contactOf(this.boardTarget);
            // A boarding ends when all boarders are gone, the target ship is off the contact list,
            // sinking or dead, or BOARDING_TIMEOUT has passed.
            boolean over = crew.isEmpty() || on == null || on.sinking() || this.boardTarget == null || !this.boardTarget.m_6084_() || now - this.boardSince > BOARDING_TIMEOUT;
            if (!over) {
                return;
            }

            // Boarding over: everyone back to our ship, swimming if they cannot step over.
            List<AbstractRecruitEntity> swimming = new ArrayList<>();
            for (AbstractRecruitEntity recruit : crew) {
                if (recruit.m_20202_() == this.ship) {
                    continue;
                }
                // Each boarder dismounts and tries to ride our ship directly; those who cannot are
                // sent to mount it.
                recruit.m_8127_();
                if (!recruit.m_20329_(this.ship)) {
                    swimming.add(recruit);
                }
            }
            RecruitCommanderUtil.setRecruitsMount(swimming, this.ship.m_20148_());
            this.boarders.clear();
            this.boardTarget = null;
            return;
        }

        Contact target = this.target;
        if (target == null || !target.isShip() || target.sinking() || this.captain.getState() == 3) {
            return;
        }
        // A boarding starts only with a hull gap of BOARD_REACH or less and seats on the target.
        if (this.gap(target) > BOARD_REACH) {
            return;
        }
        if (this.isFull(target.entity())) {
            return;
        }
        List<AbstractRecruitEntity> crew = this.meleeAboard();
        if (crew.isEmpty()) {
            return;
        }
        Entity enemy = target.entity();
        // Soldiers cross one by one; the first refused goes back to our ship, the target is marked
        // full for BOARD_FULL ticks, and the rest stay aboard.
        for (AbstractRecruitEntity recruit : crew) {
            recruit.m_8127_();
            if (!recruit.m_20329_(enemy)) {
                // No seat left on the enemy ship.
                recruit.m_20329_(this.ship);
                this.boardFull.put(enemy.m_19879_(), now + BOARD_FULL);
                break;
            }
            this.boarders.add(recruit.m_20148_());
        }
        if (this.boarders.isEmpty()) {
            return;
        }
        this.boardTarget = enemy;
        this.boardSince = now;
    }

    private void leaveTroops() {
        // Handed-over soldiers are not counted as left behind; boarders are.
        int left = (this.handedOver ? 0 : this.resolve(this.ashore).size()) + this.resolve(this.boarders).size();
        if (left > 0) {
            this.tell(Component.m_264642_("chat.recruits.text.captain_troops_left", "%s: We have to go - %s soldiers stay behind.", new Object[]{this.captain.m_7755_().getString(), left}));
        }
        this.forgetTroops();
    }

    private void forgetTroops() {
        // Handed-over soldiers stay tracked so the hand-over can still be recalled.
        if (!this.handedOver) {
            this.forgetLanding();
        }
        this.boarders.clear();
        this.boardTarget = null;
    }

    private void forgetLanding() {
        this.handedOver = false;
        this.ashore.clear();
        this.landedForFight = false;
        this.landingStation = null;
        this.reboardSince = -1;
    }

    private List<AbstractRecruitEntity> aboard() {
        List<AbstractRecruitEntity> list = new ArrayList<>();
        if (this.captain.army == null) {
            return list;
        }
        for (AbstractRecruitEntity recruit : this.captain.army.getAllRecruitUnits()) {
            // Living army recruits riding this ship, without the captain.
            if (recruit == this.captain || !recruit.m_6084_() || recruit.m_20202_() != this.ship) {
                continue;
            }
            list.add(recruit);
        }
        return list;
    }

    private List<AbstractRecruitEntity> meleeAboard() {
        List<AbstractRecruitEntity> list = this.aboard();
        list.removeIf(NPCArmy::isRanged);
        return list;
    }

    private boolean bowmenWithArrows() {
        // True when any ranged recruit aboard has an item tagged ItemTags.f_13161_ in its
        // inventory.
        for (AbstractRecruitEntity recruit : this.aboard()) {
            if (!NPCArmy.isRanged(recruit)) {
                continue;
            }
            Container pack = recruit.getInventory();
            for (int i = 0; i < pack.m_6643_(); i++) {
                if (pack.m_8020_(i).m_204117_(ItemTags.f_13161_)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<AbstractRecruitEntity> resolve(List<UUID> ids) {
        List<AbstractRecruitEntity> list = new ArrayList<>();
        // Living army recruits whose UUIDs are listed; dead or missing ones drop out, so an empty
        // result means all are gone.
        if (ids.isEmpty() || this.captain.army == null) {
            return list;
        }
        for (AbstractRecruitEntity recruit : this.captain.army.getAllRecruitUnits()) {
            if (recruit.m_6084_() && ids.contains(recruit.m_20148_())) {
                list.add(recruit);
            }
        }
        return list;
    }

    // ==================== Retreat ====================

    private void startRetreat(Reason reason) {
        // Landed and boarding troops are left behind first.
        this.leaveTroops();

        this.retreat = reason;
        this.fighting = false;
        this.fightStart = null;

        // Follow state and hold position are saved for restoring after a retreat through harbour.
        this.savedFollowState = this.captain.getFollowState();
        this.savedHoldPos = this.captain.getHoldPos();
        boolean leaderRetreats = this.captain.getLeaderState() == AbstractLeaderEntity.State.RETREATING;
        String where;
        // Three ways: with a harbour, sail home and run the routine; off patrol (unless the leader
        // retreats and waypoints exist), flee straight away from the enemy; otherwise flee along
        // the patrol route with the captain's retreating flag set.
        if (this.captain.getHarbourPos() != null) {
            this.harbourForRetreat = true;
            this.goHome(true);
            if (this.onPatrol() || leaderRetreats) {
                this.captain.setPatrolState(AbstractLeaderEntity.State.RETREATING);
            }
            where = "harbour";
        } else if (!this.onPatrol() && (!leaderRetreats || this.captain.WAYPOINTS.isEmpty())) {
            this.fleeRoute = false;
            this.enter(Mode.FLEE);
            where = "away";
        } else {
            this.fleeRoute = true;
            this.captain.retreating = true;
            this.captain.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
            this.enter(Mode.FLEE);
            where = "route";
        }

        // Example: a hull of 0.12 shows as 12 in the hull reason.
        Component why = reason == Reason.HULL ? Component.m_237110_("chat.recruits.text.captain_reason_hull", new Object[]{Math.round(this.profile.hull() * 100f)}) : Component.m_237115_("chat.recruits.text.captain_reason_" + reason.name().toLowerCase(Locale.ROOT));
        this.tell(Component.m_237110_("chat.recruits.text.captain_retreat", new Object[]{this.captain.m_7755_().getString(), why, Component.m_237115_("chat.recruits.text.captain_destination_" + where)}));
        this.debug("retreat: " + reason + " -> " + where);
    }

    private void followRetreat() {
        int now = this.captain.f_19797_;
        if (this.mode == Mode.HOMEWARD || this.mode == Mode.HARBOUR) {
            return;
        }
        if (this.mode == Mode.FLEE) {
            // HOMEWARD and HARBOUR carry on by themselves. A route flight ends when the captain's
            // retreating flag drops; a direct flight ends after CALM ticks without contacts and
            // not under fire.
            boolean over = this.fleeRoute ? !this.captain.retreating : now - this.lastContact > CALM && now - this.lastHit >= UNDER_FIRE;
            if (over) {
                this.finishRetreat();
            }
            return;
        }
        // Any other mode means an order took over.
        this.callOffRetreat();
        // A leader left retreating is sent back to its patrol.
        if (this.captain.getLeaderState() == AbstractLeaderEntity.State.RETREATING) {
            this.resumePatrol();
        }
    }

    private void callOffRetreat() {
        // playerOverride keeps retreatReason() from being asked until calm, and the saved orders
        // are dropped.
        this.retreat = null;
        this.harbourForRetreat = false;
        this.fleeRoute = false;
        this.captain.retreating = false;
        this.playerOverride = true;
        this.savedFollowState = -1;
        this.savedHoldPos = null;
        this.debug("retreat called off by an order");
    }

    private void finishRetreat() {
        // Only a retreat through harbour restores orders: a retreating leader resumes patrol,
        // otherwise the saved follow state and hold position return, set under internalOrder.
        boolean viaHarbour = this.harbourForRetreat;
        this.retreat = null;
        this.harbourForRetreat = false;
        this.shields(false);
        this.enter(Mode.ORDERS);
        if (viaHarbour) {
            if (this.captain.getLeaderState() == AbstractLeaderEntity.State.RETREATING) {
                this.resumePatrol();
            } else if (this.savedFollowState >= 0) {
                if (this.savedHoldPos != null) {
                    this.captain.setHoldPos(this.savedHoldPos);
                }
                this.internalOrder = true;
                this.captain.setFollowState(this.savedFollowState);
                this.internalOrder = false;
            }
        }
        this.savedFollowState = -1;
        this.savedHoldPos = null;
        this.debug("retreat over");
    }

    /** A point 64 blocks away from the middle of the enemies (or from the last attacker). */
    @Nullable
    private Vec3 awayFromEnemy(State own) {
        double x = 0.0;
        double z = 0.0;
        int count = 0;
        for (Contact contact : this.warContacts) {
            x += contact.x();
            z += contact.z();
            count++;
        }
        LivingEntity attacker = this.captain.m_21188_();
        if (count == 0 && attacker != null && attacker.m_6084_()) {
            x = attacker.m_20185_();
            z = attacker.m_20189_();
            count = 1;
        }
        if (count == 0) {
            return null;
        }
        double dx = own.x() - x / count;
        double dz = own.z() - z / count;
        double distance = Math.max(0.001, Math.hypot(dx, dz));
        // Example: the ship at 0,0 and enemies centred at 30,40, 50 blocks off, give the point
        // -38.4, -51.2.
        return new Vec3(own.x() + dx / distance * 64.0, 0.0, own.z() + dz / distance * 64.0);
    }

    /** Back to patrolling, from the nearest waypoint. */
    private void resumePatrol() {
        List<BlockPos> waypoints = this.captain.WAYPOINTS;
        // Without waypoints the leader goes IDLE; otherwise the nearest waypoint, measured at the
        // captain's height, becomes current.
        this.captain.retreating = false;
        if (waypoints.isEmpty()) {
            this.captain.setPatrolState(AbstractLeaderEntity.State.IDLE);
            return;
        }
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < waypoints.size(); i++) {
            double distance = this.captain.m_20275_(waypoints.get(i).m_123341_(), this.captain.m_20186_(), waypoints.get(i).m_123343_());
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        this.captain.setWaypointIndex(nearest);
        this.captain.currentWaypoint = waypoints.get(nearest);
        this.captain.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
    }

    // ==================== Harbour routine ====================

    private void startRoutine(boolean forRetreat) {
        // Without a ship under the captain the routine ends at once.
        Entity ship = this.captain.m_20202_();
        this.harbourForRetreat = forRetreat;
        if (ship == null || !SmallShipsBridge.isShip(ship)) {
            this.finishRoutine();
            return;
        }
        BlockPos harbour = this.captain.getHarbourPos();
        // Farther than IN_HARBOUR from the harbour, it sails home first.
        if (harbour != null && harbour.m_203193_(ship.m_20182_()) > IN_HARBOUR * IN_HARBOUR && this.goHome(true)) {
            return; // sails home first; the routine starts on arrival
        }
        // The ship's UUID is kept so it is found again while the captain is ashore, and hand
        // repair starts with the hull.
        this.harbourShip = ship.m_20148_();
        this.handHull = true;
        this.debug("harbour routine started");
        this.enter(Mode.HARBOUR);
        this.step(Step.MOOR);
    }

    private void finishRoutine() {
        // A retreat through harbour finishes as a retreat; otherwise the ship returns to ORDERS
        // and harbourDone is raised.
        this.debug("harbour routine done");
        if (this.harbourForRetreat) {
            this.finishRetreat();
        } else {
            this.enter(Mode.ORDERS);
            this.harbourDone = true;
        }
    }

    private void harbourTick() {
        // Runs each tick in HARBOUR; age is the time in the current step, and a lost ship ends the
        // routine.
        int age = this.captain.f_19797_ - this.stepSince;
        Entity ship = this.harbourShip();
        if (ship == null) {
            this.finishRoutine();
            return;
        }
        switch (this.step) {
            case MOOR -> {
                // MOOR waits until the ship is still or MOOR_TIMEOUT passes; without an upkeep
                // position or id it goes straight to REPAIR.
                if (Math.abs(SmallShipsBridge.getSpeed(ship)) < STILL || age > MOOR_TIMEOUT) {
                    this.step(this.captain.getUpkeepPos() != null || this.captain.getUpkeepUUID() != null ? Step.ASHORE : Step.REPAIR);
                }
            }
            case ASHORE -> {
                // ASHORE moves on 40 ticks in once forcedUpkeep is cleared, or after
                // ASHORE_TIMEOUT in any case.
                if (age > 40 && !this.captain.forcedUpkeep || age > ASHORE_TIMEOUT) {
                    this.step(Step.BOARD);
                }
            }
            case BOARD -> {
                // BOARD moves to REPAIR once the captain rides the ship; every 200 ticks captain
                // and army are told to mount it, and past BOARD_TIMEOUT the routine ends.
                if (this.captain.m_20202_() == ship) {
                    this.step(Step.REPAIR);
                } else if (age % 200 == 0) {
                    this.captain.shouldMount(true, ship.m_20148_());
                    if (this.captain.army != null) {
                        RecruitCommanderUtil.setRecruitsMount(this.captain.army.getAllRecruitUnits(), ship.m_20148_());
                    }
                } else if (age > BOARD_TIMEOUT) {
                    this.debug("could not get back aboard");
                    this.finishRoutine();
                }
            }
            case REPAIR -> {
                if (this.crewWaitSince < 0) {
                    // While repairs run: dockyard work is polled every 20 ticks up to
                    // DOCKYARD_TIMEOUT, and hand repair tries a step every 10 ticks until nothing
                    // more is fixed. Then balls are refilled and the crew is waited for until
                    // aboard or CREW_TIMEOUT.
                    boolean busy = this.dockyard
                        ? age <= DOCKYARD_TIMEOUT && (age % 20 != 0 || SmallShipsBridge.getCondition(ship).m_128471_("DockyardWork"))
                        : age % 10 != 0 || this.repairByHand(ship);
                    if (busy) {
                        return;
                    }
                    this.captain.refillCannonBalls();
                    this.crewWaitSince = this.captain.f_19797_;
                } else if (this.crewAboard(ship) || this.captain.f_19797_ - this.crewWaitSince > CREW_TIMEOUT) {
                    this.finishRoutine();
                }
            }
        }
    }

    private void step(Step next) {
        // Entering ASHORE dismounts captain and crew and sends them to upkeep; entering REPAIR
        // resets the crew wait and tries to start dockyard work.
        this.step = next;
        this.stepSince = this.captain.f_19797_;
        this.debug("harbour " + next);
        if (next == Step.ASHORE) {
            List<AbstractRecruitEntity> crew = this.captain.army != null ? this.captain.army.getAllRecruitUnits() : List.of();
            this.captain.m_8127_();
            this.captain.setUpkeepTimer(0);
            this.captain.forcedUpkeep = true;
            RecruitCommanderUtil.setRecruitsDismount(crew);
            if (this.captain.getUpkeepPos() != null || this.captain.getUpkeepUUID() != null) {
                RecruitCommanderUtil.setRecruitsUpkeep(crew, this.captain.getUpkeepPos(), this.captain.getUpkeepUUID());
            }
        } else if (next == Step.REPAIR) {
            this.crewWaitSince = -1;
            Entity ship = this.harbourShip();
            this.dockyard = ship != null && this.startDockyard(ship);
        }
    }

    private boolean startDockyard(Entity ship) {
        // Without a dockyard in range the REPAIR step falls back to hand repair.
        Level level = this.captain.m_20193_();
        BlockPos dockyard = findDockyard(level, ship);
        if (dockyard == null) {
            return false;
        }
        // Full repair first, then hull only, then sails only - whichever the captain can pay for.
        boolean started = SmallShipsBridge.startDockyardRepair(level, dockyard, ship, this.captain.getInventory(), true, true) || SmallShipsBridge.startDockyardRepair(level, dockyard, ship, this.captain.getInventory(), true, false) || SmallShipsBridge.startDockyardRepair(level, dockyard, ship, this.captain.getInventory(), false, true);
        this.debug(started ? "dockyard repair started" : "dockyard there, but not paid for");
        return started;
    }

    private boolean repairByHand(Entity ship) {
        // Hull first until a hull repair fails, then sails; true while something was repaired on
        // this call.
        if (this.handHull) {
            if (SmallShipsBridge.repairHullByHand(ship, this.captain.getInventory())) {
                return true;
            }
            this.handHull = false;
        }
        return SmallShipsBridge.patchSails(ship, this.captain.getInventory());
    }

    /** The nearest dockyard block entity within the dockyard range of the ship. */
    @Nullable
    private static BlockPos findDockyard(Level level, Entity ship) {
        // Only a server level is searched.
        if (!(level instanceof ServerLevel)) {
            return null;
        }
        CompoundTag rules = ShipProfile.rules();
        // Example: DockyardRange 16 and a ship 3.5 wide give a range of 20. Without rules or the key the base
        // is 16.
        int range = (rules != null && rules.m_128441_("DockyardRange") ? rules.m_128451_("DockyardRange") : 16) + (int) Math.ceil(ship.m_20205_());
        // Block entities in loaded chunks covering the square around the ship are checked; the
        // nearest dockyard strictly within range wins.
        ChunkPos from = new ChunkPos(BlockPos.m_274561_(ship.m_20185_() - range, 0.0, ship.m_20189_() - range));
        ChunkPos to = new ChunkPos(BlockPos.m_274561_(ship.m_20185_() + range, 0.0, ship.m_20189_() + range));

        BlockPos best = null;
        double bestDistance = (double) range * range;
        for (int cx = from.f_45578_; cx <= to.f_45578_; cx++) {
            for (int cz = from.f_45579_; cz <= to.f_45579_; cz++) {
                if (!level.m_7232_(cx, cz)) {
                    continue;
                }
                for (BlockPos pos : level.m_6325_(cx, cz).m_62954_().keySet()) {
                    double distance = pos.m_203193_(ship.m_20182_());
                    if (distance < bestDistance && SmallShipsBridge.isDockyard(level, pos)) {
                        best = pos;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private boolean crewAboard(Entity ship) {
        // True without an army, or when every living recruit rides the ship.
        if (this.captain.army == null) {
            return true;
        }
        for (AbstractRecruitEntity recruit : this.captain.army.getAllRecruitUnits()) {
            if (recruit.m_6084_() && recruit.m_20202_() != ship) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private Entity harbourShip() {
        // The ridden vehicle when it is the routine's ship, otherwise a lookup by UUID in the
        // server level.
        Entity vehicle = this.captain.m_20202_();
        if (vehicle != null && vehicle.m_20148_().equals(this.harbourShip)) {
            return vehicle;
        }
        if (this.harbourShip != null && this.captain.m_20193_() instanceof ServerLevel level) {
            return level.m_8791_(this.harbourShip);
        }
        return null;
    }

    // ==================== Way home ====================

    private boolean goHome(boolean thenHarbour) {
        // Clears the face order and the home index, so homeGoal() starts from the nearest trail
        // point.
        if (this.captain.getHarbourPos() == null) {
            return false;
        }
        this.homeThenHarbour = thenHarbour;
        this.homeIndex = -1;
        this.faceTicks = 0;
        this.enter(Mode.HOMEWARD);
        this.debug("homeward, trail has " + this.trail.size() + " points");
        return true;
    }

    /** The way home along the recorded trail as x/z pairs, starting at the given position. */
    @Nullable
    public int[] wayHome(double x, double z) {
        BlockPos harbour = this.captain.getHarbourPos();
        if (harbour == null || this.trail.isEmpty()) {
            return null;
        }
        // A valid homeIndex is used; otherwise the trail point nearest the given position.
        int from = this.homeIndex;
        if (from < 0 || from >= this.trail.size()) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i < this.trail.size(); i++) {
                double dx = this.trail.get(i).m_123341_() + 0.5 - x;
                double dz = this.trail.get(i).m_123343_() + 0.5 - z;
                if (dx * dx + dz * dz < best) {
                    best = dx * dx + dz * dz;
                    from = i;
                }
            }
        }
        // Example: starting at trail point 2, the result has 8 values: the given position, then
        // trail points 2, 1 and 0, the harbour.
        int[] way = new int[(from + 2) * 2];
        way[0] = Mth.m_14107_(x);
        way[1] = Mth.m_14107_(z);
        int i = from;
        int at = 2;
        while (i >= 0) {
            way[at] = this.trail.get(i).m_123341_();
            way[at + 1] = this.trail.get(i).m_123343_();
            i--;
            at += 2;
        }
        return way;
    }

    public void onTravelResumed() {
        // Makes the next homeward goal search for the nearest trail point again.
        this.homeIndex = -1;
    }

    @Nullable
    private Goal homeGoal(State state) {
        BlockPos harbour = this.captain.getHarbourPos();
        if (harbour == null || this.trail.isEmpty()) {
            this.enter(Mode.ORDERS);
            return null;
        }
        // Without a valid index the nearest trail point is taken.
        if (this.homeIndex < 0 || this.homeIndex >= this.trail.size()) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i < this.trail.size(); i++) {
                double d = distanceSqr(this.trail.get(i), state);
                if (d < best) {
                    best = d;
                    this.homeIndex = i;
                }
            }
        }
        // Example: a length of 10 gives 15 blocks; every trail point that close is skipped towards
        // the harbour.
        double reached = Math.max(1.5f * this.profile.length, 8.0f);
        while (this.homeIndex > 0 && distanceSqr(this.trail.get(this.homeIndex), state) <= reached * reached) {
            this.homeIndex--;
        }

        // Intermediate points are passed without stopping; the harbour is a stop goal, and
        // arriving within IN_HARBOUR of it ends the run.
        if (this.homeIndex > 0) {
            BlockPos next = this.trail.get(this.homeIndex);
            return new Goal(next.m_123341_() + 0.5, next.m_123343_() + 0.5, Float.NaN, false, 0.0f, this.stationDeadZone(), false);
        }
        if (this.arrived && distanceSqr(harbour, state) <= IN_HARBOUR * IN_HARBOUR) {
            this.arriveHome(harbour);
            return null;
        }
        return new Goal(harbour.m_123341_() + 0.5, harbour.m_123343_() + 0.5, Float.NaN, true, 0.0f, this.stationDeadZone(), false);
    }

    private void arriveHome(BlockPos harbour) {
        // Holds at the harbour with follow state 2, set under internalOrder, then starts the
        // routine if the run asked for it.
        boolean routine = this.homeThenHarbour;
        this.homeThenHarbour = false;
        this.enter(Mode.ORDERS);

        this.captain.setHoldPos(Vec3.m_82539_(harbour));
        this.internalOrder = true;
        this.captain.setFollowState(2);
        this.internalOrder = false;

        this.tell(Component.m_237110_("chat.recruits.text.captain_harbour_arrived", new Object[]{this.captain.m_7755_().getString()}));
        if (routine) {
            this.startRoutine(this.harbourForRetreat);
        }
    }

    /** Records the way from the harbour, cutting loops and thinning it out when it grows too long. */
    private void recordTrail(Entity vehicle) {
        BlockPos harbour = this.captain.getHarbourPos();
        if (harbour == null || this.trail.isEmpty()) {
            return;
        }
        BlockPos pos = vehicle.m_20183_();

        // A jump of more than TRAIL_JUMP, such as a teleport, restarts the trail from the harbour.
        if (this.trailLastSeen != null && horizontal(this.trailLastSeen, pos) > TRAIL_JUMP) {
            this.resetTrail(harbour);
            this.debug("trail restarted - the ship jumped");
        }
        this.trailLastSeen = pos;

        // Back within IN_HARBOUR of the harbour, the trail shrinks to the harbour alone.
        if (horizontal(harbour, pos) <= IN_HARBOUR) {
            this.truncateTrail(1);
            return;
        }

        // Coming within TRAIL_LOOP of an older point cuts the loop after that point.
        for (int i = 1; i < this.trail.size(); i++) {
            if (horizontal(this.trail.get(i), pos) < TRAIL_LOOP) {
                this.truncateTrail(i + 1);
                return;
            }
        }
        if (horizontal(this.trail.get(this.trail.size() - 1), pos) >= TRAIL_STEP) {
            this.trail.add(pos);
            if (this.trail.size() > TRAIL_MAX) {
                // Thinning example: at 129 points the odd indices 127 down to 1 are removed, 64 in
                // all, leaving 65 with the harbour and the newest point kept.
                for (int i = this.trail.size() - 2; i > 0; i -= 2) {
                    this.trail.remove(i);
                }
            }
        }
    }

    private void truncateTrail(int size) {
        while (this.trail.size() > size) {
            this.trail.remove(this.trail.size() - 1);
        }
    }

    // ==================== Contacts ====================

    private void searchContacts() {
        // Living entities within SEARCH_RADIUS, not aboard our ship, not deep under water, that
        // the captain should attack and that pass m_142582_.
        List<LivingEntity> seen = this.captain.m_20193_().m_6443_(LivingEntity.class, this.captain.m_20191_().m_82400_(SEARCH_RADIUS), target -> target.m_6084_() && target.m_20202_() != this.ship && !isDeepUnderWater(target) && this.captain.shouldAttack(target) && this.captain.m_142582_(target));

        // People aboard a ship or siege weapon are grouped under that vehicle.
        Map<Entity, List<Entity>> groups = new LinkedHashMap<>();
        for (LivingEntity living : seen) {
            Entity vehicle = living.m_20202_();
            // Riders of ships and siege weapons are grouped under the vehicle; everyone else
            // stands alone.
            Entity key = vehicle != null && (SmallShipsBridge.isShip(vehicle) || SiegeWeapon.isSiegeWeapon(vehicle)) ? vehicle : living;
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(living);
        }

        this.buildContacts(groups);
    }

    private void refreshContacts() {
        // Keeps known contacts that are alive with their people still alive and aboard (or the
        // entity itself); no new entities are found here.
        if (this.contacts.isEmpty()) {
            return;
        }
        Map<Entity, List<Entity>> groups = new LinkedHashMap<>();
        for (Contact contact : this.contacts) {
            if (!contact.entity().m_6084_()) {
                continue;
            }
            List<Entity> people = new ArrayList<>();
            for (Entity person : contact.people()) {
                if (person.m_6084_() && (contact.entity() == person || person.m_20202_() == contact.entity())) {
                    people.add(person);
                }
            }
            if (!people.isEmpty()) {
                groups.put(contact.entity(), people);
            }
        }
        this.buildContacts(groups);
    }

    private void buildContacts(Map<Entity, List<Entity>> groups) {
        List<Contact> built = new ArrayList<>(groups.size());
        for (Map.Entry<Entity, List<Entity>> group : groups.entrySet()) {
            built.add(describe(group.getKey(), group.getValue()));
        }
        // Contacts are rebuilt whole each time, and minor ones are left out of warContacts.
        this.contacts = built;
        this.warContacts = built.stream().filter(contact -> !contact.minor()).toList();
    }

    @Nullable
    private Contact contactOf(Entity entity) {
        // Matches the contact's own entity or any of its people, so a rider maps to its vehicle's
        // contact.
        for (Contact contact : this.contacts) {
            if (contact.entity() == entity || contact.people().contains(entity)) {
                return contact;
            }
        }
        return null;
    }

    private static Contact describe(Entity entity, List<Entity> people) {
        if (SmallShipsBridge.isShip(entity)) {
            CompoundTag profile = SmallShipsBridge.getProfile(entity);
            CompoundTag condition = SmallShipsBridge.getCondition(entity);
            // For ships: guns are port plus starboard cannons, hullBelowHalf when Damage exceeds
            // half of max(1, MaxHealth), sails capped at 2, ramBow when RamSelfDamage is under 1,
            // sinking when Sinking or Sunken.
            return new Contact(entity, Kind.SHIP, people, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), SmallShipsBridge.getSpeed(entity), SmallShipsBridge.getRotSpeed(entity), profile.m_128451_("CannonsPort") + profile.m_128451_("CannonsStarboard"), condition.m_128457_("Damage") > Math.max(1.0f, condition.m_128457_("MaxHealth")) / 2.0f, Math.min(2, condition.m_128451_("SailCondition")), profile.m_128457_("RamSelfDamage") < 1.0f, profile.m_128457_("Length"), profile.m_128457_("AirDraft"), condition.m_128471_("Sinking") || condition.m_128471_("Sunken"), false);
        }

        // Heading and speed from the movement since the last tick.
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        float speed = (float) Math.hypot(dx, dz);
        // Below 0.01 blocks of movement the body yaw is used instead.
        float yaw = speed > 0.01f ? yawTo(dx, dz) : entity.m_146908_();

        Entity vehicle = people.get(0).m_20202_();
        // Kind comes from the group key and the first person's vehicle; minor means not a siege
        // weapon and the first person is not a war target.
        Kind kind = SiegeWeapon.isSiegeWeapon(entity) ? Kind.SIEGE_WEAPON : vehicle instanceof AbstractHorse ? Kind.CAVALRY : Kind.INFANTRY;
        boolean minor = kind != Kind.SIEGE_WEAPON && (!(people.get(0) instanceof LivingEntity living) || !isWarTarget(living));
        // The aim height is the middle of the entity's height.
        return new Contact(entity, kind, people, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(), yaw, speed, 0.0f, 0, false, 0, false, entity.m_20205_(), entity.m_20206_(), false, minor);
    }

    private static boolean isWarTarget(LivingEntity target) {
        // Riders of ships or siege weapons count; riders of other non-horse vehicles and anyone in
        // water do not; otherwise only players and recruits count.
        Entity vehicle = target.m_20202_();
        if (vehicle != null && (SmallShipsBridge.isShip(vehicle) || SiegeWeapon.isSiegeWeapon(vehicle))) {
            return true;
        }
        if (vehicle != null && !(vehicle instanceof AbstractHorse)) {
            return false;
        }
        if (target.m_20069_()) {
            return false;
        }
        return target instanceof Player || target instanceof AbstractRecruitEntity;
    }

    private static boolean isDeepUnderWater(LivingEntity target) {
        // Only when m_5842_ holds and the block two above m_20188_ is water as well.
        if (!target.m_5842_()) {
            return false;
        }
        BlockPos above = BlockPos.m_274561_(target.m_20185_(), target.m_20188_() + 2.0, target.m_20189_());
        return target.m_9236_().m_6425_(above).m_205070_(FluidTags.f_13131_);
    }

    // ==================== Reports ====================

    private void reportContacts() {
        int now = this.captain.f_19797_;
        List<Contact> fresh = new ArrayList<>();
        for (Contact contact : this.warContacts) {
            // put records this sighting and returns the previous one; unseen or long-forgotten
            // contacts are fresh.
            Integer seen = this.reported.put(contact.entity().m_20148_(), now);
            if (seen == null || now - seen > CONTACT_MEMORY) {
                fresh.add(contact);
            }
        }
        // Entries older than CONTACT_MEMORY are dropped.
        this.reported.values().removeIf(seen -> now - seen > CONTACT_MEMORY);
        if (fresh.isEmpty()) {
            return;
        }

        List<Component> ships = new ArrayList<>();
        for (Contact contact : fresh) {
            if (contact.isShip()) {
                ships.add(contact.entity().m_7755_());
            }
        }
        // Units are fresh contacts that are not ships.
        int units = fresh.size() - ships.size();
        if (ships.isEmpty()) {
            // Reports of units alone are spaced out.
            if (now - this.lastUnitReport < UNIT_REPORT_GAP) {
                return;
            }
            this.lastUnitReport = now;
        }
        List<Component> parts = new ArrayList<>();
        if (ships.size() == 1) {
            parts.add(Component.m_237110_("chat.recruits.text.captain_contact_ship", new Object[]{ships.get(0)}));
        } else if (ships.size() > 1) {
            parts.add(Component.m_237110_("chat.recruits.text.captain_contact_ships", new Object[]{ships.size(), join(ships)}));
        }
        if (units == 1) {
            parts.add(Component.m_237115_("chat.recruits.text.captain_contact_unit"));
        } else if (units > 1) {
            parts.add(Component.m_237110_("chat.recruits.text.captain_contact_units", new Object[]{units}));
        }

        // The report gives the position of the first fresh contact.
        Entity first = fresh.get(0).entity();
        this.tell(Component.m_237110_("chat.recruits.text.captain_contact", new Object[]{this.captain.m_7755_().getString(), join(parts), first.m_146903_(), first.m_146904_(), first.m_146907_()}));
    }

    private void reportSinking() {
        // Once per ship UUID; the sunk flag is raised for takeSunk().
        if (this.ship.m_20148_().equals(this.sinkingShip)) {
            return;
        }
        this.sinkingShip = this.ship.m_20148_();
        this.sunk = true;
        this.tell(Component.m_237110_("chat.recruits.text.captain_sinking", new Object[]{this.captain.m_7755_().getString(), this.ship.m_146903_(), this.ship.m_146904_(), this.ship.m_146907_()}));
    }

    private static MutableComponent join(List<Component> parts) {
        // Joins with commas; an empty list gives an empty component.
        MutableComponent joined = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                joined.m_130946_(", ");
            }
            joined.m_7220_(parts.get(i));
        }
        return joined;
    }

    private void tell(Component message) {
        // Messages go only to the owner, if there is one.
        Player owner = this.captain.getOwner();
        if (owner != null) {
            owner.m_213846_(message);
        }
    }

    // ==================== Guns ====================

    /** Lays both broadsides on the mark and fires a side that is ready, in arc and in range. */
    private void guns(State own, boolean mayFire, int reserve) {
        int now = this.captain.f_19797_;
        // While a fuze burns the check runs every tick; otherwise every GUN_CHECK ticks, staggered
        // by m_19879_.
        boolean fuzing = this.isFuzing(now);
        if (!fuzing && now % GUN_CHECK != Math.floorMod(this.captain.m_19879_(), GUN_CHECK)) {
            return;
        }
        // The ammunition is not switched while a fuze is burning.
        if (!fuzing) {
            this.chooseAmmo(own);
        }

        ShipProfile.Gun gun = ShipProfile.gun(this.ammo, this.profile.fineGrain());
        CompoundTag rules = ShipProfile.rules();
        if (gun == null || rules == null) {
            return;
        }

        ListTag cannons = SmallShipsBridge.getCannons(this.ship);
        // Side 0 is port and 1 starboard, matching fired and the laid arrays.
        for (int side = 0; side <= 1; side++) {
            boolean starboard = side == 1;
            double mx = 0.0;
            double my = 0.0;
            double mz = 0.0;
            int count = 0;
            int ready = 0;

            // Middle of the unmanned cannons on this side.
            for (Tag tag : cannons) {
                CompoundTag cannon = (CompoundTag) tag;
                if (cannon.m_128471_("Starboard") != starboard || cannon.m_128471_("Manned")) {
                    continue;
                }
                mx += cannon.m_128459_("X");
                my += cannon.m_128459_("Y");
                mz += cannon.m_128459_("Z");
                count++;
                if (cannon.m_128471_("Ready")) {
                    ready++;
                }
            }
            if (count == 0) {
                continue;
            }
            mx /= count;
            my /= count;
            mz /= count;

            // While this side's fuze burns the remaining fuze is used; otherwise the mean of
            // FuzeMin and FuzeMax.
            int elapsed = now - this.fired[side];
            boolean sideFuzing = elapsed <= fuze(rules, false);
            float fuze = sideFuzing ? remainingFuze(rules, elapsed) : (fuze(rules, true) + fuze(rules, false)) / 2.0f;

            double[] aim = this.solve(gun, rules, own, mx, my, mz, fuze, starboard);
            if (aim == null) {
                continue;
            }

            // NaN never compares below AIM_STEP, so a side's first solution is sent.
            if (!(Math.abs(aim[0] - this.laidPitch[side]) < AIM_STEP) || !(Math.abs(aim[1] - this.laidRotation[side]) < AIM_STEP)) {
                this.laidPitch[side] = (float) aim[0];
                this.laidRotation[side] = (float) aim[1];
                SmallShipsBridge.setBroadsideAim(this.ship, starboard, this.laidPitch[side], this.laidRotation[side]);
            }

            // Aim stays laid even when firing is not allowed or the side is still fuzing.
            if (sideFuzing || !mayFire) {
                continue;
            }

            // A still target may be shot at up to the maximum range, a moving one only within the effective range.
            double limit = Math.abs(this.mark.speed()) < STILL ? gun.maxRange() : gun.effectiveRange();
            // Needs the shot in arc, at least half the side's cannons ready, and the distance
            // within the limit; 3 ready of 7 fails since 6 is less than 7.
            if (aim[3] <= 0.0 || ready * 2 < count || aim[2] > limit) {
                continue;
            }
            // A sinking target is not fired on.
            if (this.target != null && this.target.sinking()) {
                continue;
            }
            // Holds fire at or below the reserve, and when another ship's hull lies in the line.
            if (this.profile.balls() <= reserve || this.lineBlocked(mx, my, mz)) {
                continue;
            }
            // A broadside that fired records the tick and ends the check, so one check fires one
            // side at most.
            if (SmallShipsBridge.fireBroadside(this.ship, this.captain, starboard) > 0) {
                this.fired[side] = now;
                return;
            }
        }
    }

    /**
     * Aim for one broadside: elevation, rotation, distance and whether the shot is within the gun's arc.
     * The firing point and the mark are both led by the fuze time.
     */
    @Nullable
    private double[] solve(ShipProfile.Gun gun, CompoundTag rules, State own, double mx, double my, double mz, float fuze, boolean starboard) {
        // The firing point is where the cannons' middle will be after the fuze: the yaw advances
        // by rotSpeed times fuze, the ship moves along the mean heading, and the cannon offset is
        // turned to the new yaw.
        float turn = own.rotSpeed() * fuze;
        float shotYaw = own.yaw() + turn;
        Vec3 fwd = forward(own.yaw());
        Vec3 right = forward(own.yaw() + 90.0f);

        double ox = mx - own.x();
        double oz = mz - own.z();
        double along = ox * fwd.f_82479_ + oz * fwd.f_82481_;
        double side = ox * right.f_82479_ + oz * right.f_82481_;

        Vec3 shotFwd = forward(shotYaw);
        Vec3 shotRight = forward(shotYaw + 90.0f);
        Vec3 way = forward(own.yaw() + turn / 2.0f).m_82490_(own.speed() * fuze);
        double sx = own.x() + way.f_82479_ + shotFwd.f_82479_ * along + shotRight.f_82479_ * side;
        double sz = own.z() + way.f_82481_ + shotFwd.f_82481_ * along + shotRight.f_82481_ * side;

        // The flight time changes where the mark will be, so the solution is refined a few times.
        double[] point = this.mark.lead(fuze);
        ShipProfile.Gun.Solution solution = null;
        // Three solver rounds; the second and third lead the mark by fuze plus the previous flight
        // time.
        for (int i = 0; i < 3; i++) {
            solution = gun.solve(Math.hypot(point[0] - sx, point[2] - sz), point[1] - my);
            if (solution == null) {
                return null;
            }
            if (i < 2) {
                point = this.mark.lead(fuze + solution.ticks());
            }
        }

        float bearing = yawTo(point[0] - sx, point[2] - sz);
        // Rotation is taken from the side's beam, yaw plus 90 for starboard and yaw minus 90 for
        // port, with the sign flipped for port.
        float rotation = starboard ? wrap(bearing - (shotYaw + 90.0f)) : wrap((shotYaw - 90.0f) - bearing);
        float limit = rules.m_128457_("AimRotationMax");
        boolean inArc = Math.abs(rotation) <= limit && solution.elevation() >= rules.m_128457_("AimMin") && solution.elevation() <= rules.m_128457_("AimMax");

        // Result: elevation, rotation clamped to AimRotationMax, horizontal distance, and 1 when
        // in arc, else 0.
        return new double[]{solution.elevation(), Mth.m_14036_(rotation, -limit, limit), Math.hypot(point[0] - sx, point[2] - sz), inArc ? 1.0 : 0.0};
    }

    /** Chain shot against a faster ship with its sails still whole, grape against crowds in range, ball otherwise. */
    private void chooseAmmo(State own) {
        ShipProfile.Ammo wanted = ShipProfile.Ammo.BALL;
        Contact target = this.target;
        if (target != null) {
            ShipProfile.Gun grape = ShipProfile.gun(ShipProfile.Ammo.GRAPE, this.profile.fineGrain());
            // Grape range is measured to the mark.
            boolean grapeRange = grape != null && Math.hypot(this.mark.x() - own.x(), this.mark.z() - own.z()) <= grape.effectiveRange();

            // Chain shot needs a ship with sails under state 2 that is faster than us by more than
            // STILL.
            if (target.isShip() && target.sails() < 2 && Math.abs(target.speed()) > Math.abs(own.speed()) + STILL) {
                wanted = ShipProfile.Ammo.CHAINED;
            } else if (grapeRange && (!target.isShip() || target.people().size() >= CROWDED_DECK)) {
                wanted = ShipProfile.Ammo.GRAPE;
            }
        }
        // Missing ammo falls back to the first type in declaration order that has any.
        if (this.profile.ammo(wanted) <= 0) {
            for (ShipProfile.Ammo type : ShipProfile.Ammo.values()) {
                if (this.profile.ammo(type) > 0) {
                    wanted = type;
                    break;
                }
            }
        }

        // Sent only on change, or again after a failed send.
        if (wanted != this.ammo || !this.ammoSet) {
            this.ammo = wanted;
            this.ammoSet = SmallShipsBridge.setAmmoPreference(this.captain, wanted.name());
        }
    }

    /** Whether another ship's hull lies between our guns and the mark. */
    private boolean lineBlocked(double mx, double my, double mz) {
        Vec3 from = new Vec3(mx, my, mz);
        Vec3 to = new Vec3(this.mark.x(), this.mark.y(), this.mark.z());
        // Ships in the box between the guns' middle and the mark, grown by 8 blocks, other than
        // ours and the mark's; each hull box grown by one block is tested against the line.
        for (Boat other : this.ship.m_9236_().m_6443_(Boat.class, new AABB(from, to).m_82400_(8.0), boat -> boat != this.ship && boat != this.mark.ship() && SmallShipsBridge.isShip(boat))) {
            for (AABB box : SmallShipsBridge.getHullBoxes(other)) {
                if (box.m_82400_(1.0).m_82371_(from, to).isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFuzing(int now) {
        CompoundTag rules = ShipProfile.rules();
        // Either side fired within the fuze maximum; 19 ticks are used when there are no rules.
        int max = rules != null ? fuze(rules, false) : 19;
        return now - this.fired[0] <= max || now - this.fired[1] <= max;
    }

    private static int fuze(CompoundTag rules, boolean min) {
        return rules.m_128451_(min ? "FuzeMin" : "FuzeMax");
    }

    private static float remainingFuze(CompoundTag rules, int elapsed) {
        // Example with FuzeMin 10 and FuzeMax 20: elapsed 4 gives (10 + 20) / 2 - 4 = 11; elapsed
        // 14 gives (15 + 20) / 2 - 14 = 3.5; the result is clamped at 0.
        return Math.max(0.0f, (Math.max(fuze(rules, true), elapsed + 1) + fuze(rules, false)) / 2.0f - elapsed);
    }

    private Mark markOf(Contact contact) {
        Entity entity = contact.entity();
        // Non-ship marks use the contact's height and speed, with no turning.
        if (!contact.isShip()) {
            return new Mark(entity.m_20185_(), contact.y(), entity.m_20189_(), contact.yaw(), contact.speed(), 0.0f, null);
        }

        // The hull's height is measured once per target.
        if (this.targetHullOf != entity.m_19879_()) {
            this.targetHullOf = entity.m_19879_();
            float bottom = Float.MAX_VALUE;
            float top = -Float.MAX_VALUE;
            // Heights of all hull boxes relative to the ship; with no boxes, bottom stays above
            // top and 0 to 2 is used.
            for (AABB box : SmallShipsBridge.getHullBoxes(entity)) {
                bottom = Math.min(bottom, (float) (box.f_82289_ - entity.m_20186_()));
                top = Math.max(top, (float) (box.f_82292_ - entity.m_20186_()));
            }
            this.targetHull[0] = bottom > top ? 0.0f : bottom;
            this.targetHull[1] = bottom > top ? 2.0f : top;
        }
        float bottom = this.targetHull[0];
        float top = this.targetHull[1];

        // Chain shot aims at the rigging, grape over the deck, ball into the hull.
        double y = switch (this.ammo) {
            // Example: top 2 and air draft 10 aim chain at 6; ball with bottom -1 and top 2 aims
            // at 0.8.
            case CHAINED -> (top + Math.max(top, contact.airDraft())) / 2.0;
            case GRAPE -> top + 0.8;
            default -> bottom + (top - bottom) * 0.6;
        };

        return new Mark(entity.m_20185_(), entity.m_20186_() + y, entity.m_20189_(), entity.m_146908_(), SmallShipsBridge.getSpeed(entity), SmallShipsBridge.getRotSpeed(entity), entity);
    }

    @Nullable
    private Mark strategicMark() {
        // A block centre one above the strategic fire position, standing still.
        if (!this.strategicFire()) {
            return null;
        }
        BlockPos pos = this.captain.StrategicFirePos();
        return new Mark(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, 0.0f, 0.0f, 0.0f, null);
    }

    // ==================== Goals ====================

    /** Where the ship should go this tick, or {@code null} to stop. */
    @Nullable
    private Goal goalFor(State own) {
        // While a fuze burns the rudder is held still.
        boolean calm = this.isFuzing(this.captain.f_19797_);
        // While soldiers reboard, the ship returns to where it landed them, except when
        // retreating, in harbour or homeward.
        if (this.reboardSince >= 0 && this.landingStation != null && this.retreat == null && this.mode != Mode.HARBOUR && this.mode != Mode.HOMEWARD) {
            return new Goal(this.landingStation.f_82479_, this.landingStation.f_82481_, Float.NaN, true, 0.0f, this.stationDeadZone(), calm);
        }
        return switch (this.mode) {
            case HARBOUR -> null;
            case HOMEWARD -> this.homeGoal(own);
            // A route flight follows the orders goal, which follows the patrol; a direct flight
            // runs from the enemy, or stops when none is known.
            case FLEE -> {
                if (this.fleeRoute) {
                    yield this.ordersGoal(Float.NaN, false);
                }
                Vec3 away = this.awayFromEnemy(own);
                yield away == null ? null : new Goal(away.f_82479_, away.f_82481_, Float.NaN, false, 0.0f, this.stationDeadZone(), false);
            }
            // Without a mark the fight sails by orders.
            case FIGHT -> {
                if (this.mark == null) {
                    yield this.ordersGoal(Float.NaN, false);
                }
                // HOLD keeps the fixed hold point broadside on; FOLLOW keeps to orders with the
                // broadside turned to the mark.
                yield switch (this.station) {
                    case MANOEUVRE -> this.target == null ? this.ordersGoal(Float.NaN, false) : this.manoeuvre(own, calm);
                    case HOLD -> {
                        if (this.holdPoint == null) {
                            this.holdPoint = this.stationPoint(own);
                        }
                        float heading = broadsideHeading(this.holdPoint.f_82479_, this.holdPoint.f_82481_, this.mark.x(), this.mark.z(), this.fightSide(own));
                        yield new Goal(this.holdPoint.f_82479_, this.holdPoint.f_82481_, heading, true, 0.0f, this.stationDeadZone(), calm);
                    }
                    case FOLLOW -> this.ordersGoal(broadsideHeading(own.x(), own.z(), this.mark.x(), this.mark.z(), this.fightSide(own)), calm);
                    case BOARD -> this.target == null ? this.ordersGoal(Float.NaN, false) : this.boardGoal(own, calm);
                };
            }
            case ORDERS -> {
                // Outside a fight, gathering takes over the goal.
                if (this.gathering != null) {
                    yield this.gatherGoal();
                }
                yield this.ordersGoal(Float.NaN, false);
            }
        };
    }

    /**
     * Ship fight under way: siege weapons are passed to and fro, ships and siege weapons circled at gun range;
     * where there is no room for that, the ship lies to with a broadside towards the mark.
     */
    private Goal manoeuvre(State own, boolean calm) {
        Mark mark = this.mark;
        int now = this.captain.f_19797_;
        double dx = own.x() - mark.x();
        double dz = own.z() - mark.z();
        double distance = Math.max(0.001, Math.hypot(dx, dz));
        double range = this.range();
        boolean starboard = this.fightSide(own);

        // Siege weapons within CIRCLE_WITHIN of range are shuttled past; without room the ship
        // lies to for LIE_TO ticks.
        if (this.target.kind() == Kind.SIEGE_WEAPON && this.profile.canMakeWay() && now >= this.lieToUntil && distance <= range * CIRCLE_WITHIN) {
            Goal run = this.shuttle(own, mark, distance, range, calm);
            if (run != null) {
                return run;
            }
            this.lieToUntil = now + LIE_TO;
            this.debug("no room to run to and fro - lying to");
        }

        boolean circle = this.target.isShip() || this.target.kind() == Kind.SIEGE_WEAPON;
        if (circle && this.profile.canMakeWay() && now >= this.lieToUntil) {
            // Outside the circle it closes to the range point on its current bearing, or heads for
            // the mark itself when that point is not open water.
            if (distance > range * (this.circling ? CIRCLE_LOST : CIRCLE_WITHIN)) {
                this.circling = false;
                double x = mark.x() + dx / distance * range;
                double z = mark.z() + dz / distance * range;
                if (!this.isOpenWater(x, z)) {
                    return new Goal(mark.x(), mark.z(), Float.NaN, false, 0.0f, this.stationDeadZone(), false);
                }
                return new Goal(x, z, Float.NaN, false, 0.0f, this.stationDeadZone(), false);
            }
            this.circling = true;
            // Example: range 40 and distance 50 give 22.5 degrees in towards the mark; distance 30
            // gives 22.5 out.
            float in = (float) Mth.m_14008_((distance - range) / range * 90.0, -60.0, 45.0);
            float abeam = broadsideHeading(own.x(), own.z(), mark.x(), mark.z(), starboard);
            float heading = wrap(starboard ? abeam + in : abeam - in);
            float speed = this.profile.maxSpeedNow() * CIRCLE_SPEED;
            // The circle course is held only with water ahead for the stopping distance plus 1.5
            // lengths.
            double room = this.profile.stoppingDistance(speed) + 1.5 * this.profile.length;
            if (ShipPathfinder.isWaterAhead(this.ship, this.profile, forward(heading), room)) {
                return Goal.course(heading, speed, calm);
            }
            this.lieToUntil = now + LIE_TO;
            this.debug("no room to circle - lying to");
        }
        this.circling = false;

        // Lying to: the first share of range in open water on the current bearing, else the
        // present position, broadside to the mark.
        double x = own.x();
        double z = own.z();
        for (double share : LIE_TO_SHARES) {
            double sx = mark.x() + dx / distance * range * share;
            double sz = mark.z() + dz / distance * range * share;
            if (this.isOpenWater(sx, sz)) {
                x = sx;
                z = sz;
                break;
            }
        }
        return new Goal(x, z, broadsideHeading(x, z, mark.x(), mark.z(), starboard), true, 0.0f, this.stationDeadZone(), calm);
    }

    /** Runs past the target broadside on, turning round every {@link #SHUTTLE_TICKS}. */
    @Nullable
    private Goal shuttle(State own, Mark mark, double distance, double range, boolean calm) {
        int now = this.captain.f_19797_;
        int of = this.target.entity().m_19879_();

        // A new target starts on fightSide(); after SHUTTLE_TICKS the side flips.
        if (of != this.shuttleOf) {
            this.shuttleOf = of;
            this.shuttleStarboard = this.fightSide(own);
            this.shuttleSince = now;
        } else if (now - this.shuttleSince >= SHUTTLE_TICKS) {
            this.shuttleStarboard = !this.shuttleStarboard;
            this.shuttleSince = now;
        }

        float in = (float) Mth.m_14008_((distance - range) / range * 90.0, -60.0, 45.0);
        float speed = this.profile.maxSpeedNow() * CIRCLE_SPEED;
        double room = this.profile.stoppingDistance(speed) + 1.5 * this.profile.length;

        // A side whose course has no water ahead flips to the other once; null means neither side
        // is clear.
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean starboard = this.shuttleStarboard;
            float abeam = broadsideHeading(own.x(), own.z(), mark.x(), mark.z(), starboard);
            float heading = wrap(starboard ? abeam + in : abeam - in);
            if (ShipPathfinder.isWaterAhead(this.ship, this.profile, forward(heading), room)) {
                return Goal.course(heading, speed, calm);
            }
            this.shuttleStarboard = !starboard;
            this.shuttleSince = now;
        }
        return null;
    }

    @Nullable
    private Goal ordersGoal(float heading, boolean calm) {
        // Following a leader's ship comes first, then a mission point off patrol, then the
        // captain's sail position.
        Goal astern = this.followGoal(heading, calm);
        if (astern != null) {
            return astern;
        }
        if (this.missionPoint != null && !this.onPatrol()) {
            return new Goal(this.missionPoint.m_123341_() + 0.5, this.missionPoint.m_123343_() + 0.5, heading, false, 0.0f, this.deadZone(), calm);
        }
        BlockPos goal = this.captain.getSailPos();
        if (goal == null) {
            return null;
        }
        // The sail position is a stop goal unless the patrol waypoint can be sailed through.
        boolean stop = !this.throughWaypoint();
        return new Goal(goal.m_123341_() + 0.5, goal.m_123343_() + 0.5, heading, stop, this.goalSpeed, this.deadZone(), calm);
    }

    /** When the leader sails a ship of his own, we keep station astern of it. */
    @Nullable
    private Goal followGoal(float heading, boolean calm) {
        if (this.onPatrol()) {
            return null;
        }
        int follow = this.captain.getFollowState();
        Entity leader = follow == 1 ? this.captain.getOwner() : follow == 5 ? this.captain.getProtectingMob() : null;
        Entity ship = leader != null ? leader.m_20202_() : null;
        if (ship == null || ship == this.ship || !SmallShipsBridge.isShip(ship)) {
            return null;
        }
        float zone = Math.max(2.0f, this.profile.length * 0.25f);
        float gap = Math.max(4.0f, this.profile.length * 0.5f);
        // Example: leader length 20 and ours 12 give zone 3 and gap 6, so the goal is 10 + 6 + 3 +
        // 6 = 25 blocks astern of its centre.
        double behind = Math.max(2.0f, SmallShipsBridge.getProfile(ship).m_128457_("Length")) / 2.0 + gap + zone + this.profile.length / 2.0;
        Vec3 fwd = forward(ship.m_146908_());
        this.goalSpeed = Math.max(0.0f, SmallShipsBridge.getSpeed(ship));
        return new Goal(ship.m_20185_() - fwd.f_82479_ * behind, ship.m_20189_() - fwd.f_82481_ * behind, heading, true, this.goalSpeed, zone, calm);
    }

    /** Whether the current patrol waypoint may be sailed through without stopping (no wait, turn of at most 90 degrees). */
    private boolean throughWaypoint() {
        if (this.captain.getLeaderState() != AbstractLeaderEntity.State.PATROLLING || this.captain.retreating) {
            return false;
        }
        List<BlockPos> waypoints = this.captain.WAYPOINTS;
        int index = this.captain.getWaypointIndex();
        if (waypoints.size() < 2 || index <= 0 || index >= waypoints.size()) {
            return false;
        }
        List<Integer> waits = this.captain.WAYPOINT_WAIT_SECONDS;
        // Per-waypoint wait seconds, or the general wait minutes times 60 when the list is
        // shorter.
        int wait = index < waits.size() ? waits.get(index) : this.captain.getWaitTimeInMin() * 60;
        if (wait > 0) {
            return false;
        }
        // The next waypoint wraps to 0 when cycling; the last one without cycling is stopped at.
        int next = index + 1 < waypoints.size() ? index + 1 : this.captain.getCycle() ? 0 : -1;
        if (next < 0) {
            return false;
        }
        BlockPos from = waypoints.get(index - 1);
        BlockPos at = waypoints.get(index);
        BlockPos to = waypoints.get(next);
        // Example: arriving heading east and leaving heading north is a 90 degree turn, still
        // passable.
        float in = yawTo(at.m_123341_() - from.m_123341_(), at.m_123343_() - from.m_123343_());
        float out = yawTo(to.m_123341_() - at.m_123341_(), to.m_123343_() - at.m_123343_());
        return Math.abs(wrap(out - in)) <= PASS_ANGLE;
    }

    /** Squared distance at which the current waypoint counts as reached; {@link Double#MAX_VALUE} means reached now. */
    public double waypointReach() {
        // Reach is max(12, 1.5 lengths); a length of 10 gives 15, squared 225.
        double reach = this.profile != null ? Math.max(12.0, 1.5 * this.profile.length) : 12.0;
        BlockPos at = this.captain.currentWaypoint;
        if (at == null || this.ship == null || this.profile == null) {
            return reach * reach;
        }
        // A waypoint marked unreachable counts as reached once reported, so the patrol moves on.
        if (this.goalUnreachable && this.noWay && Math.abs(this.unreachableX - at.m_123341_() - 0.5) < 1.0 && Math.abs(this.unreachableZ - at.m_123343_() - 0.5) < 1.0) {
            this.reportUnreachable(at);
            return Double.MAX_VALUE;
        }
        double dx = this.ship.m_20185_() - at.m_123341_() - 0.5;
        double dz = this.ship.m_20189_() - at.m_123343_() - 0.5;
        double distance = Math.hypot(dx, dz);
        // Far from the waypoint the plain reach is returned without further checks.
        if (distance > reach + 2.0 * this.profile.length) {
            return reach * reach;
        }
        if (this.throughWaypoint()) {
            BlockPos from = this.captain.WAYPOINTS.get(this.captain.getWaypointIndex() - 1);
            // Already past the waypoint along the leg.
            if (dx * (at.m_123341_() - from.m_123341_()) + dz * (at.m_123343_() - from.m_123343_()) > 0.0) {
                return Double.MAX_VALUE;
            }
        }
        // A waypoint covered by another ship counts as reached.
        return isTaken(this.ship, at) ? Double.MAX_VALUE : reach * reach;
    }

    private void reportUnreachable(BlockPos waypoint) {
        // Each waypoint position is reported once; the set is emptied past 64 entries.
        if (this.reportedUnreachable.size() > 64) {
            this.reportedUnreachable.clear();
        }
        if (!this.reportedUnreachable.add(waypoint.m_121878_())) {
            return;
        }
        this.tell(Component.m_237110_("chat.recruits.text.captain_waypoint_unreachable", new Object[]{this.captain.m_7755_().getString(), this.captain.getWaypointIndex() + 1}));
    }

    /** Whether another ship's hull covers the spot. */
    private static boolean isTaken(Entity own, BlockPos spot) {
        double x = spot.m_123341_() + 0.5;
        double z = spot.m_123343_() + 0.5;
        // Each nearby ship is taken as a capsule: the closest point on its keel line, clamped to
        // half its length, must lie within half its beam plus 0.5 of the spot.
        for (Boat other : own.m_9236_().m_6443_(Boat.class, new AABB(spot).m_82377_(16.0, 8.0, 16.0), boat -> boat != own && boat.m_6084_() && SmallShipsBridge.isShip(boat))) {
            CompoundTag its = SmallShipsBridge.getProfile(other);
            double half = Math.max(1.0f, its.m_128457_("Length")) / 2.0;
            double r = Math.max(1.0f, its.m_128457_("Beam")) / 2.0 + 0.5;
            Vec3 fwd = forward(other.m_146908_());
            double along = Mth.m_14008_((x - other.m_20185_()) * fwd.f_82479_ + (z - other.m_20189_()) * fwd.f_82481_, -half, half);
            if (Math.hypot(other.m_20185_() + fwd.f_82479_ * along - x, other.m_20189_() + fwd.f_82481_ * along - z) <= r) {
                return true;
            }
        }
        return false;
    }

    /** The side to fight with, chosen once per target: the one needing the smaller turn. */
    private boolean fightSide(State own) {
        int of = this.target != null ? this.target.entity().m_19879_() : -2;
        // The side is chosen once per target id; a new target or losing it picks again.
        if (of != this.fightSideOf) {
            this.fightSideOf = of;
            float sb = broadsideHeading(own.x(), own.z(), this.mark.x(), this.mark.z(), true);
            float port = broadsideHeading(own.x(), own.z(), this.mark.x(), this.mark.z(), false);
            this.starboardSide = Math.abs(wrap(sb - own.yaw())) <= Math.abs(wrap(port - own.yaw()));
        }
        return this.starboardSide;
    }

    private Vec3 stationPoint(State own) {
        int follow = this.captain.getFollowState();
        BlockPos sail = this.captain.getSailPos();
        // Off patrol with follow state 2 to 4 and a sail position, HOLD keeps station there;
        // otherwise where the ship is now.
        if (!this.onPatrol() && (follow == 2 || follow == 3 || follow == 4) && sail != null) {
            return new Vec3(sail.m_123341_() + 0.5, 0.0, sail.m_123343_() + 0.5);
        }
        return new Vec3(own.x(), 0.0, own.z());
    }

    /** The distance to keep from the mark. */
    private double range() {
        if (!this.hasGunsAndAmmo()) {
            return BOW_RANGE;
        }
        ShipProfile.Gun gun = ShipProfile.gun(this.ammo, this.profile.fineGrain());
        double range = (gun != null ? gun.effectiveRange() : 45.0) * RANGE_SHARE;
        if (this.target != null && !this.target.isShip()) {
            ShipProfile.Gun ball = ShipProfile.gun(ShipProfile.Ammo.BALL, this.profile.fineGrain());
            // Against non-ships the range is at least 60, capped at 90 percent of ball max range
            // (70 without one); effective 45 gives 36, raised to 60.
            range = Math.min(Math.max(range, 60.0), ball != null ? ball.maxRange() * 0.9 : 70.0);
        }
        return range;
    }

    private static float broadsideHeading(double x, double z, double targetX, double targetZ, boolean starboard) {
        // Example: a target due +x gives bearing -90 and a starboard heading of -180, which puts
        // the target on the right side.
        float bearing = yawTo(targetX - x, targetZ - z);
        return wrap(starboard ? bearing - 90.0f : bearing + 90.0f);
    }

    private boolean isOpenWater(double x, double z) {
        // Open water around the point with a radius of half the beam plus one block.
        return ShipPathfinder.isOpenWater(this.ship, this.profile, x, z, this.profile.beam / 2.0 + 1.0);
    }

    // ==================== Gathering: picking up swimmers, salvaging wrecks ====================

    private boolean mayGather() {
        int now = this.captain.f_19797_;
        // Only in ORDERS with no retreat, target, fight or face order, calm and not under fire; on
        // patrol unless attacking, off patrol only with follow state 0.
        if (this.mode != Mode.ORDERS || this.retreat != null || this.target != null || this.fighting || this.faceTicks > 0) {
            return false;
        }
        if (now - this.lastContact <= CALM || now - this.lastHit < UNDER_FIRE) {
            return false;
        }
        if (this.onPatrol()) {
            return this.captain.getLeaderState() != AbstractLeaderEntity.State.ATTACKING;
        }
        return this.captain.getFollowState() == 0;
    }

    private void lookForGathering() {
        int now = this.captain.f_19797_;
        this.gatherLooked = now;
        this.gatherSkip.values().removeIf(until -> until <= now);

        AABB around = this.ship.m_20191_().m_82377_(GATHER_RADIUS, 16.0, GATHER_RADIUS);
        Entity best = null;
        // Swimmers come first unless the seats were recently full.
        if (now >= this.seatsFullUntil) {
            for (AbstractRecruitEntity recruit : this.ship.m_9236_().m_6443_(AbstractRecruitEntity.class, around, this::needsPickingUp)) {
                if (best == null || recruit.m_20280_(this.ship) < best.m_20280_(this.ship)) {
                    best = recruit;
                }
            }
        }

        boolean wreck = false;
        // Wrecks are looked for only when no swimmer was found and the hold was not recently full.
        if (best == null && now >= this.holdFullUntil) {
            for (Boat other : this.ship.m_9236_().m_6443_(Boat.class, around, this::worthClearing)) {
                if (best == null || other.m_20280_(this.ship) < best.m_20280_(this.ship)) {
                    best = other;
                }
            }
            wreck = true;
        }
        if (best == null) {
            return;
        }

        this.gathering = best;
        this.gatherWreck = wreck;
        this.gatherNext = now;
        this.gatherSince = now;
        this.lootedCannons = 0;
        this.lootedStacks = 0;
        this.debug((wreck ? "making for the wreck " : "picking up ") + best.m_7755_().getString());
    }

    /** A friendly recruit swimming in deep water who is not one of our landed or boarding soldiers. */
    private boolean needsPickingUp(AbstractRecruitEntity recruit) {
        if (recruit == this.captain || !recruit.m_6084_() || recruit.m_20202_() != null || !recruit.m_20069_()) {
            return false;
        }
        if (this.gatherSkip.containsKey(recruit.m_20148_())) {
            return false;
        }
        // Soldiers ashore are skipped unless a recall is running, since only then are they to come
        // back.
        if (this.boarders.contains(recruit.m_20148_()) || this.reboardSince < 0 && this.ashore.contains(recruit.m_20148_())) {
            return false;
        }
        // Water must lie below the recruit's block as well.
        if (!recruit.m_9236_().m_6425_(recruit.m_20183_().m_7495_()).m_205070_(FluidTags.f_13131_)) {
            return false;
        }

        // Same owner, or on a team and allied to the captain.
        UUID owner = this.captain.getOwnerUUID();
        if (owner != null && owner.equals(recruit.getOwnerUUID())) {
            return true;
        }
        return this.captain.m_5647_() != null && recruit.m_5647_() != null && this.captain.m_7307_(recruit);
    }

    /** A sunken ship with cargo or cannons left. */
    private boolean worthClearing(Boat other) {
        if (other == this.ship || !other.m_6084_() || this.gatherSkip.containsKey(other.m_20148_())) {
            return false;
        }
        if (!SmallShipsBridge.isShip(other) || !SmallShipsBridge.getCondition(other).m_128471_("Sunken")) {
            return false;
        }
        // Worth clearing with a non-empty hold or any cannons left.
        return other instanceof Container hold && !hold.m_7983_() || SmallShipsBridge.countCannons(other) > 0;
    }

    private Goal gatherGoal() {
        Entity it = this.gathering;
        // Stops within 6 blocks of a wreck, or half the length plus one of a swimmer.
        float zone = this.gatherWreck ? 6.0f : this.profile.length / 2.0f + 1.0f;
        return new Goal(it.m_20185_(), it.m_20189_(), Float.NaN, true, 0.0f, zone, false);
    }

    private void gather() {
        int now = this.captain.f_19797_;
        Entity it = this.gathering;
        // The gathering ends when the entity is gone, in another level, or no longer qualifies.
        if (!it.m_6084_() || it.m_9236_() != this.ship.m_9236_() || (this.gatherWreck ? !this.worthClearing((Boat) it) : !this.needsPickingUp((AbstractRecruitEntity) it))) {
            this.finishGather();
            return;
        }

        double distance = Math.hypot(it.m_20185_() - this.ship.m_20185_(), it.m_20189_() - this.ship.m_20189_());
        double reach = this.gatherWreck ? LOOT_REACH : this.profile.length / 2.0 + PICK_UP_REACH;
        // Out of reach it waits; a goal marked unreachable at the entity or GATHER_TIMEOUT skips
        // it for GATHER_SKIP ticks.
        if (distance > reach || !this.gatherWreck && Math.abs(it.m_20186_() - this.ship.m_20186_()) > PICK_UP_REACH) {
            if (this.noWay && this.goalUnreachable && Math.hypot(this.unreachableX - it.m_20185_(), this.unreachableZ - it.m_20189_()) < PICK_UP_REACH
                || now - this.gatherSince > GATHER_TIMEOUT) {
                this.debug("cannot get at " + it.m_7755_().getString() + " - leaving it");
                this.gatherSkip.put(it.m_20148_(), now + GATHER_SKIP);
                this.endGather();
            }
            return;
        }
        if (now < this.gatherNext) {
            return;
        }

        // A swimmer is seated directly; a refusal pauses swimmer searches for GATHER_PAUSE ticks.
        if (!this.gatherWreck) {
            if (!it.m_20329_(this.ship)) {
                this.seatsFullUntil = now + GATHER_PAUSE;
                this.debug("no seat free for " + it.m_7755_().getString());
            }
            this.endGather();
            return;
        }

        // A cannon waits LOOT_CANNON ticks before the next step, anything else LOOT_STACK; no room
        // ends the wreck for a while.
        int took = this.lootOne(it);
        this.gatherNext = now + (took == 2 ? LOOT_CANNON : LOOT_STACK);
        if (took < 0) {
            this.holdFullUntil = now + GATHER_PAUSE;
            this.debug("hold full - leaving the rest of " + it.m_7755_().getString());
            this.finishGather();
        }
    }

    /** Takes one stack or one cannon from the wreck: 1 = stack, 2 = cannon, 0 = nothing, -1 = no room. */
    private int lootOne(Entity wreck) {
        if (wreck instanceof Container hold) {
            // The first stack that moves at least one item counts; a hold still holding items with
            // none movable means no room. Cannons are taken only once the hold is empty or not a
            // container.
            for (int slot = 0; slot < hold.m_6643_(); slot++) {
                ItemStack stack = hold.m_8020_(slot);
                if (stack.m_41619_()) {
                    continue;
                }
                // A copy is stowed and the remainder written back.
                ItemStack rest = this.stow(stack.m_41777_());
                if (rest.m_41613_() != stack.m_41613_()) {
                    hold.m_6836_(slot, rest);
                    hold.m_6596_();
                    this.lootedStacks++;
                    return 1;
                }
            }
            if (!hold.m_7983_()) {
                return -1;
            }
        }
        if (SmallShipsBridge.countCannons(wreck) <= 0) {
            return 0;
        }

        ItemStack gun = SmallShipsBridge.getCannonItem();
        if (gun == null || !this.hasRoomFor(gun)) {
            return -1;
        }
        if (!SmallShipsBridge.removeCannon(wreck)) {
            return 0;
        }
        this.stow(gun);
        this.lootedCannons++;
        return 2;
    }

    /** Into the ship's hold first, then the captain's inventory; returns what did not fit. */
    private ItemStack stow(ItemStack stack) {
        if (this.ship instanceof Container hold) {
            stack = insert(hold, stack, 0);
        }
        if (!stack.m_41619_()) {
            // The captain's inventory is filled from slot 6 on.
            stack = insert(this.captain.getInventory(), stack, 6);
        }
        return stack;
    }

    private boolean hasRoomFor(ItemStack stack) {
        // Room in the ship's hold or in the captain's inventory from slot 6.
        return this.ship instanceof Container hold && hasRoom(hold, stack, 0) || hasRoom(this.captain.getInventory(), stack, 6);
    }

    /** First fills matching stacks, then empty slots, from slot {@code first} on. */
    private static ItemStack insert(Container container, ItemStack stack, int first) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int slot = first; slot < container.m_6643_() && !stack.m_41619_(); slot++) {
                if (!container.m_7013_(slot, stack)) {
                    continue;
                }
                ItemStack in = container.m_8020_(slot);
                int limit = Math.min(container.m_6893_(), stack.m_41741_());
                // Example: 40 items into a slot holding 50 with a limit of 64 move 14 on the first
                // pass; the 26 left go to the first empty slot on the second.
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, stack) && in.m_41613_() < limit) {
                    int move = Math.min(stack.m_41613_(), limit - in.m_41613_());
                    in.m_41769_(move);
                    stack.m_41774_(move);
                } else if (pass == 1 && in.m_41619_()) {
                    container.m_6836_(slot, stack.m_41620_(Math.min(stack.m_41613_(), limit)));
                }
            }
        }
        container.m_6596_();
        return stack;
    }

    private static boolean hasRoom(Container container, ItemStack stack, int first) {
        for (int slot = first; slot < container.m_6643_(); slot++) {
            if (!container.m_7013_(slot, stack)) {
                continue;
            }
            ItemStack in = container.m_8020_(slot);
            if (in.m_41619_() || ItemStack.m_150942_(in, stack) && in.m_41613_() < Math.min(container.m_6893_(), in.m_41741_())) {
                return true;
            }
        }
        return false;
    }

    private void finishGather() {
        Entity it = this.gathering;
        // A wreck that gave anything is skipped for GATHER_SKIP ticks and reported.
        if (it != null && this.gatherWreck && this.lootedStacks + this.lootedCannons > 0) {
            this.gatherSkip.put(it.m_20148_(), this.captain.f_19797_ + GATHER_SKIP);
            this.tell(Component.m_237110_("chat.recruits.text.captain_salvaged", new Object[]{this.captain.m_7755_().getString(), this.lootedStacks, this.lootedCannons}));
        }
        this.endGather();
    }

    private void endGather() {
        if (this.gathering == null) {
            return;
        }
        // The planned way is dropped as well, since the goal changes.
        this.gathering = null;
        this.lootedCannons = 0;
        this.lootedStacks = 0;
        this.clearWay();
    }

    // ==================== Steering ====================

    private void steer() {
        // Without a ship the controller detaches; a different vehicle is attached.
        Entity vehicle = this.captain.m_20202_();
        if (vehicle == null || !SmallShipsBridge.isShip(vehicle)) {
            this.detach();
            return;
        }
        if (vehicle != this.ship) {
            this.attach(vehicle);
        }

        int now = this.captain.f_19797_;
        int phase = Math.floorMod(this.captain.m_19879_(), 20);

        if (this.profile == null) {
            // Retry reading the ship's profile now and then.
            if (++this.profileAge >= PROFILE_INTERVAL / 5) {
                this.attach(vehicle);
            }
            return;
        }
        // Other riders may hold the helm; then nothing is steered.
        if (!SmallShipsBridge.isHelmsman(vehicle, this.captain)) {
            return;
        }

        // Every PROFILE_INTERVAL ticks the profile is rebuilt; a failed rebuild keeps the old one.
        if (++this.profileAge >= PROFILE_INTERVAL) {
            this.profileAge = 0;
            ShipProfile fresh = ShipProfile.of(vehicle);
            if (fresh != null) {
                this.profile = fresh;
            }
        } else if (now % CONDITION_INTERVAL == phase) {
            // A condition update that reports damage counts as being hit.
            if (this.profile.update(vehicle)) {
                this.lastHit = now;
            }
            this.updateGoalSpeed();
        }
        // A ship that cannot make way gets all keys released.
        if (!SmallShipsBridge.canMakeWay(vehicle)) {
            SmallShipsBridge.pressKeys(vehicle, false, false, false, false);
            return;
        }

        // The trail is recorded only outside homeward runs, every TRAIL_INTERVAL ticks.
        if (this.mode != Mode.HOMEWARD && now % TRAIL_INTERVAL == Math.floorMod(this.captain.m_19879_(), TRAIL_INTERVAL)) {
            this.recordTrail(vehicle);
        }

        State state = stateOf(vehicle);
        Keys keys = this.keys;
        keys.release();
        if (this.sailKeyLock > 0) {
            this.sailKeyLock--;
        }
        this.effort = false;

        this.lookout(vehicle, state);
        this.watchdog(vehicle, state);

        // Priority: back-off, rest, face order, then the goal; no goal stops, a course goes to
        // helm(), a point goes to sailTo().
        Goal goal = null;
        if (this.backTicks > 0) {
            this.backOff(vehicle, state);
        } else if (now < this.restUntil) {
            this.stop(state);
        } else if (this.faceTicks > 0) {
            this.faceTicks--;
            this.turnTo(state, this.faceYaw);
            if (Math.abs(wrap(this.faceYaw - state.yaw())) < 3.0f && Math.abs(state.rotSpeed()) < ROT_SETTLED) {
                this.faceTicks = 0;
            }
        } else if ((goal = this.goalFor(state)) == null) {
            this.clearWay();
            this.wantedYaw = Float.NaN;
            this.stop(state);
        } else if (goal.course()) {
            this.braking = false;
            this.arrived = false;
            this.clearWay();
            this.helm(vehicle, state, goal.heading(), goal.speed(), false);
        } else {
            this.sailTo(vehicle, state, goal);
        }
        // A calm goal drops any rudder keys set this tick.
        if (goal != null && goal.calm()) {
            keys.right = false;
            keys.left = false;
        }
        if (this.effort) {
            this.effortTicks++;
        }

        SmallShipsBridge.pressKeys(vehicle, keys.forward, keys.backward, keys.left, keys.right);
        if (keys.sail) {
            SmallShipsBridge.pressSailKey(vehicle);
        }
    }

    private void attach(Entity vehicle) {
        // Detaching first resets all steering state for the new ship.
        this.detach();
        this.ship = vehicle;
        this.profile = ShipProfile.of(vehicle);
    }

    private void detach() {
        // Steering, path and back-off state are reset; trail, mode and troops are kept.
        this.ship = null;
        this.profile = null;
        this.profileAge = 0;
        this.faceTicks = 0;
        this.lastGoal = null;
        this.goalSpeed = 0.0f;
        this.clearWay();
        this.goalUnreachable = false;
        this.routeYaw = Float.NaN;
        this.wantedYaw = Float.NaN;
        this.rudder = false;
        this.turning = false;
        this.braking = false;
        this.arrived = false;
        this.sailHold = 0;
        this.sailKeyLock = 0;
        this.turnDir = 0;
        this.landCap = Float.MAX_VALUE;
        this.shipAhead = null;
        this.shipsNear = false;
        this.shipsLooked = Integer.MIN_VALUE / 2;
        this.closeUntil = 0;
        this.brakeUntil = 0;
        this.dodgeUntil = 0;
        this.heldTimes = 0;
        this.heldTicks = 0;
        this.watchX = Double.NaN;
        this.givenUp = 0;
        this.backStreak = 0;
        this.backTicks = 0;
        this.effortTicks = 0;
        this.restUntil = Integer.MIN_VALUE / 2;
    }

    private void leaveHelm() {
        // Clears fight, contacts, gathering and gun state; the mode stays unless it was FIGHT.
        this.forgetTroops();
        this.fighting = false;
        this.fightStart = null;
        this.target = null;
        this.mark = null;
        if (this.mode == Mode.FIGHT) {
            this.enter(Mode.ORDERS);
        }
        this.contacts = this.warContacts = List.of();
        this.endGather();
        this.fired[0] = this.fired[1] = Integer.MIN_VALUE / 2;
        this.laidPitch[0] = this.laidPitch[1] = Float.NaN;
        this.laidRotation[0] = this.laidRotation[1] = Float.NaN;
        this.ammoSet = false;
    }

    /** Smoothed speed of a followed leader, from how far the sail destination moved. */
    private void updateGoalSpeed() {
        BlockPos goal = this.captain.getSailPos();
        int follow = this.captain.getFollowState();
        // Only follow states 1 and 5 track a speed; otherwise it is 0.
        if ((follow != 1 && follow != 5) || goal == null || this.lastGoal == null) {
            this.goalSpeed = 0.0f;
        } else {
            // Example: the sail position moved 10 blocks in 20 ticks, so 0.5 per tick; over twice
            // max speed counts as a jump and gives 0.
            float speed = (float) Math.sqrt(goal.m_123331_(this.lastGoal)) / 20.0f;
            if (speed > this.profile.maxSpeed * 2.0f) {
                speed = 0.0f;
            }
            // Half the old value and half the new smooth it.
            this.goalSpeed = this.goalSpeed * 0.5f + speed * 0.5f;
        }
        this.lastGoal = goal;
    }

    private void sailTo(Entity vehicle, State state, Goal goal) {
        int now = this.captain.f_19797_;
        double distance = Math.hypot(goal.x() - state.x(), goal.z() - state.z());
        boolean follows = goal.speed() >= 0.02f;

        // Once arrived, the dead zone grows a little so the ship does not start up again at once.
        float zone = goal.deadZone() + (this.arrived ? Math.max(2.0f, this.profile.length * 0.5f) : 0.0f);
        // Within the zone of a stop goal the ship counts as arrived once slower than BRAKE_MARGIN,
        // then stops or turns to the goal heading.
        if (goal.stop() && !follows && distance <= zone) {
            if (Math.abs(state.speed()) < BRAKE_MARGIN) {
                this.arrived = true;
                this.givenUp = 0;
            }
            this.clearWay();
            this.heldTicks = 0;
            this.braking = false;
            if (Float.isNaN(goal.heading())) {
                this.wantedYaw = Float.NaN;
                this.stop(state);
            } else {
                this.turnTo(state, goal.heading());
            }
            return;
        }
        this.arrived = false;
        this.updateWay(vehicle, state, goal);

        // No way: stop; when ships closed the way the hold-up counter runs.
        if (this.noWay) {
            this.wantedYaw = Float.NaN;
            this.stop(state);
            if (this.blockedByShips) {
                this.held(vehicle, state);
            } else {
                this.heldTicks = 0;
            }
            return;
        }

        double aimX = goal.x();
        double aimZ = goal.z();
        boolean lastLeg = true;
        if (this.path != null) {
            this.advance(state);
            if (this.pathIndex < this.path.size()) {
                double[] corner = this.path.get(this.pathIndex);
                lastLeg = this.pathReachesGoal && this.pathIndex == this.path.size() - 1;

                // Nearing the end of a partial path: plan further ahead in time.
                if (!this.pathReachesGoal && this.pathIndex == this.path.size() - 1 && state.speed() > STILL && Math.hypot(corner[0] - state.x(), corner[1] - state.z()) < this.profile.stoppingDistance(state.speed()) + 2.0 * this.profile.length) {
                    this.replan = true;
                }

                // On the last leg of a stop goal the goal itself is aimed at, not the corner.
                if (!lastLeg || !goal.stop()) {
                    aimX = corner[0];
                    aimZ = corner[1];
                }
            } else if (!this.pathReachesGoal) {
                // All corners of a partial path passed: stop and replan.
                this.replan = true;
                this.stop(state);
                return;
            }
        }

        float course = yawTo(aimX - state.x(), aimZ - state.z());
        this.routeYaw = course;
        this.watchShips(vehicle, state, aimX, aimZ);

        float wanted = this.profile.maxSpeedNow();
        boolean coast = false;
        if (lastLeg && goal.stop()) {
            // Example: 20 blocks out with a dead zone of 8, not following, leaves 16; braking
            // starts once stopping distance plus speed reach 16, and ends only with far more room.
            float remaining = (float) distance - goal.deadZone() * (follows ? 1.0f : 0.5f);
            float limit = goal.speed() + this.profile.coastSpeedFor(Math.max(0.0f, remaining));
            if (follows) {
                wanted = Math.min(wanted, remaining > 0.0f ? goal.speed() + 0.01f * remaining : goal.speed() * 0.8f);
                coast = state.speed() > limit + STILL;
            } else {
                if (this.profile.stoppingDistance(state.speed()) + Math.abs(state.speed()) >= remaining) {
                    this.braking = true;
                } else if (remaining > this.profile.stoppingDistance(this.profile.maxSpeedNow()) * 2.0f + this.profile.length) {
                    this.braking = false;
                }
                coast = this.braking;
            }
            wanted = Math.min(wanted, limit);
        } else {
            this.braking = false;
            if (!lastLeg) {
                wanted *= this.cornerFactor(state);
            }
        }

        // A dodge overrides the course at half speed; when it expires a replan is asked for.
        if (this.dodgeUntil != 0) {
            if (now < this.dodgeUntil) {
                course = this.dodgeYaw;
                wanted = Math.min(wanted, this.profile.maxSpeedNow() * 0.5f);
            } else {
                this.dodgeUntil = 0;
                this.replan = true;
            }
        }
        this.helm(vehicle, state, course, wanted, coast);
    }

    /** Steers towards the course; large course errors are turned out first before making way. */
    private void helm(Entity vehicle, State state, float course, float wanted, boolean coast) {
        this.wantedYaw = course;
        float error = wrap(course - state.yaw());
        float off = Math.abs(error);

        // Hysteresis keeps the turn going until within TURN_DONE.
        if (this.turning) {
            this.turning = off > TURN_DONE;
        } else {
            this.turning = off > (Math.abs(state.speed()) < AT_REST ? TURN_FIRST_AT_REST : TURN_FIRST);
        }

        if (this.turning) {
            this.turnTo(state, course);
            return;
        }

        boolean capped = false;
        // The land cap applies only with no ship ahead, no traffic brake and a cap at or above
        // manoeuvre speed; otherwise speed goes to 0 and, near the course, the hold-up counter
        // runs.
        if (this.shipAhead == null && this.captain.f_19797_ >= this.brakeUntil && !(this.landCap < this.profile.manoeuvreSpeed)) {
            this.heldTicks = 0;
            // Near crossing ships the cap is at most SAFE_SPEED.
            float cap = this.captain.f_19797_ < this.closeUntil ? Math.min(this.landCap, SAFE_SPEED) : this.landCap;
            if (cap < wanted) {
                capped = true;
                coast |= state.speed() > cap + BRAKE_MARGIN;
                wanted = cap;
            }
        } else {
            wanted = 0.0f;
            if (off < 15.0f) {
                this.held(vehicle, state);
            }
        }

        this.steerBy(state, error);
        this.drive(state, wanted, off <= PULL_ANGLE, coast, capped);
        this.effort |= wanted > 0.0f;
    }

    private void turnTo(State state, float yaw) {
        this.wantedYaw = yaw;
        this.turnedAt = this.captain.f_19797_;

        // Within TURN_DONE the forced direction is dropped.
        float error = wrap(yaw - state.yaw());
        if (Math.abs(error) < TURN_DONE) {
            this.turnDir = 0;
        } else if (this.turnDir > 0 && error < 0.0f) {
            // A forced turn direction goes the long way round.
            error += 360.0f;
        } else if (this.turnDir < 0 && error > 0.0f) {
            error -= 360.0f;
        }

        // Turning furls the sails and backs down with oars when moving, so the ship turns nearly
        // on the spot.
        this.furl(state);
        if (state.sailState() == 0 && state.speed() > BRAKE_MARGIN) {
            this.keys.backward = true;
        }
        this.steerBy(state, error);
    }

    private void stop(State state) {
        this.furl(state);
        if (state.sailState() == 0 && state.speed() > BRAKE_MARGIN) {
            this.keys.backward = true;
        }
        this.killSwing(state);
    }

    /** Rudder with hysteresis, and counter-rudder in time to stop the swing on the course. */
    private void steerBy(State state, float error) {
        float swing = state.rotSpeed();
        float off = Math.abs(error);

        if (off < (this.rudder ? RUDDER_OFF : RUDDER_ON)) {
            this.rudder = false;
            this.killSwing(state);
            return;
        }
        this.rudder = true;

        // When already swinging towards the course within the braking angle plus one tick of
        // swing, counter-rudder only if the swing exceeds rotBrake; otherwise the rudder rests.
        if (swing != 0.0f && Math.signum(swing) == Math.signum(error) && off <= this.profile.brakeAngle(swing) + Math.abs(swing)) {
            if (Math.abs(swing) > this.profile.rotBrake) {
                if (swing > 0.0f) {
                    this.keys.left = true;
                } else {
                    this.keys.right = true;
                }
            }
            return;
        }
        if (error > 0.0f) {
            this.keys.right = true;
        } else {
            this.keys.left = true;
        }
        this.effort = true;
    }

    private void killSwing(State state) {
        float swing = state.rotSpeed();
        if (Math.abs(swing) <= this.profile.rotBrake) {
            return;
        }
        if (swing > 0.0f) {
            this.keys.left = true;
        } else {
            this.keys.right = true;
        }
    }

    /** Oars for slow speeds, sails above the slowest sail speed. */
    private void drive(State state, float wanted, boolean onCourse, boolean coast, boolean limit) {
        int sails = state.sailState();
        float speed = state.speed();
        // Sails are wanted unless coasting or rowFor() says oars, and once wanted reaches the
        // first sail speed, or 80 percent of it while sails are set and not capped, so they are
        // not set and furled in turn.
        boolean canvas = !coast && !this.profile.rowFor(wanted) && wanted >= this.profile.sailSpeed(1) * (sails > 0 && !limit ? 0.8f : 1.0f);

        if (!canvas) {
            if (sails > 0) {
                this.furl(state);
            } else if (speed > wanted + BRAKE_MARGIN) {
                this.keys.backward = true;
            } else if (onCourse && speed < wanted - 0.002f) {
                this.keys.forward = true;
            }
        } else if (sails == 0) {
            // Sails are set only after SAIL_HOLD; until then the oars pull.
            if (this.captain.f_19797_ >= this.sailHold) {
                this.pressSailKey();
            } else if (onCourse && speed < wanted) {
                this.keys.forward = true;
            }
        } else {
            // Forward and backward move the sail state towards the target; when capped it is
            // lowered until its speed is within 0.01 of wanted.
            int target = this.profile.sailStateFor(wanted, sails);
            while (limit && target > 1 && this.profile.sailSpeed(target) > wanted + 0.01f) {
                target--;
            }

            if (target > sails) {
                this.keys.forward = true;
            } else if (target < sails) {
                this.keys.backward = true;
            }
        }
    }

    /** Takes the sails in; they stay in for {@link #SAIL_HOLD} ticks. */
    private void furl(State state) {
        if (state.sailState() > 0 && this.pressSailKey()) {
            // A press that was locked out does not restart the hold.
            this.sailHold = this.captain.f_19797_ + SAIL_HOLD;
        }
    }

    private boolean pressSailKey() {
        if (this.sailKeyLock > 0) {
            return false;
        }
        this.keys.sail = true;
        this.sailKeyLock = SAIL_KEY_LOCK;
        return true;
    }

    // ==================== Path planning ====================

    private void updateWay(Entity vehicle, State state, Goal goal) {
        int now = this.captain.f_19797_;
        int age = now - this.plannedAt;
        // Example: a goal 100 blocks off counts as moved after 15 blocks; nearer than about 27
        // blocks, after 4.
        double moved = Double.isNaN(this.plannedX) ? Double.MAX_VALUE : Math.hypot(goal.x() - this.plannedX, goal.z() - this.plannedZ);
        boolean goalMoved = moved > Math.max(4.0, Math.hypot(goal.x() - state.x(), goal.z() - state.z()) * 0.15);

        if (moved > GOAL_JUMP) {
            this.givenUp = 0;
        }
        boolean due;
        if (this.noWay) {
            due = age >= (this.blockedByShips ? MIN_REPLAN : REFRESH_PLAN);
        } else {
            boolean partial = this.path != null && !this.pathReachesGoal;
            due = this.replan || this.isOffWay(state) || partial && age >= REFRESH_PLAN;
        }

        if (!goalMoved && !due) {
            return;
        }
        // Small goal moves wait out MIN_REPLAN.
        if (moved <= GOAL_JUMP && age < MIN_REPLAN) {
            return;
        }
        // Over budget this tick, the plan waits for a later tick.
        if (!takePlanBudget(vehicle.m_9236_().m_46467_())) {
            return;
        }
        this.plan(vehicle, state, goal);
    }

    private void plan(Entity vehicle, State state, Goal goal) {
        double targetX = goal.x();
        double targetZ = goal.z();
        // Outside a fight, longer trips keep to the right of the lane.
        boolean lanes = this.mode != Mode.FIGHT && goal.speed() < 0.02f && Math.hypot(targetX - state.x(), targetZ - state.z()) >= 2.0 * this.profile.length;
        // The lane is the beam plus one block.
        double lane = this.profile.beam + 1.0;

        this.plannedAt = this.captain.f_19797_;
        this.plannedX = targetX;
        this.plannedZ = targetZ;
        this.goalUnreachable = false;
        this.blockedByShips = false;
        this.noWay = false;
        this.replan = false;
        this.path = null;
        this.pathIndex = 0;
        this.pathFromX = state.x();
        this.pathFromZ = state.z();

        // Only ships lying still are planned round.
        ShipPathfinder.Obstacles ships = ShipPathfinder.ships(vehicle).lyingStill();
        ShipPathfinder finder = ShipPathfinder.of(vehicle, this.profile, ships);

        // A wide straight line needs no search; with lanes it may still be shifted right.
        if (finder.isWide(state.x(), state.z(), targetX, targetZ)) {
            if (lanes) {
                List<double[]> onLane = finder.keepRight(state.x(), state.z(), List.of(new double[]{targetX, targetZ}), lane, !goal.stop());
                // The lane path is kept only when it differs from the bare goal.
                if (onLane.size() > 1 || onLane.get(0)[0] != targetX || onLane.get(0)[1] != targetZ) {
                    this.path = onLane;
                    this.pathReachesGoal = true;
                }
            }
            return;
        }

        ShipPathfinder.Result result = finder.plan(state.x(), state.z(), targetX, targetZ);
        double made = progress(result, state, targetX, targetZ);

        // If the way would be clear without the ships lying about, wait for them instead.
        if (!result.reachedGoal() && !ships.ships().isEmpty() && progressWithoutShips(vehicle, state, targetX, targetZ) > made + SHIPS_TO_BLAME) {
            // Ships are blamed: wait, and retry after MIN_REPLAN.
            this.blockedByShips = true;
            this.noWay = true;
            this.debug("way closed by ships - waiting");
            return;
        }
        // Progress of 4 blocks or less counts as no way; the goal is marked unreachable.
        if (!result.reachedGoal() && !(made > 4.0)) {
            this.noWay = true;
            this.markUnreachable(targetX, targetZ);
            return;
        }

        this.path = lanes ? finder.keepRight(state.x(), state.z(), result.waypoints(), lane, !goal.stop() && result.reachedGoal()) : result.waypoints();
        this.pathReachesGoal = result.reachedGoal();
        this.debug("way: " + this.path.size() + " corners" + (ships.ships().isEmpty() ? "" : ", round " + ships.ships().size() + " ships") + (result.reachedGoal() ? "" : ", not all the way"));
    }

    private void markUnreachable(double x, double z) {
        this.goalUnreachable = true;
        this.unreachableX = x;
        this.unreachableZ = z;
        this.debug("goal " + Math.round(x) + " " + Math.round(z) + " out of reach - lying as close as she gets");
    }

    /** How much closer to the target the end of the path lies than the ship. */
    private static double progress(ShipPathfinder.Result result, State state, double targetX, double targetZ) {
        if (result.waypoints().isEmpty()) {
            return 0.0;
        }
        // Example: 100 blocks to the target with the path ending 70 short gives 30.
        double[] end = result.waypoints().get(result.waypoints().size() - 1);
        return Math.hypot(targetX - state.x(), targetZ - state.z()) - Math.hypot(targetX - end[0], targetZ - end[1]);
    }

    private double progressWithoutShips(Entity vehicle, State state, double targetX, double targetZ) {
        ShipPathfinder free = ShipPathfinder.of(vehicle, this.profile, ShipPathfinder.Obstacles.NONE);

        double all = Math.hypot(targetX - state.x(), targetZ - state.z());
        if (free.isWide(state.x(), state.z(), targetX, targetZ)) {
            return all;
        }
        ShipPathfinder.Result result = free.plan(state.x(), state.z(), targetX, targetZ);
        // A search that reaches the goal counts as the full distance.
        return result.reachedGoal() ? all : progress(result, state, targetX, targetZ);
    }

    private static boolean takePlanBudget(long gameTime) {
        // Example: the first two calls in a game tick return true and the third false, whichever
        // captains make them.
        if (gameTime != budgetTick) {
            budgetTick = gameTime;
            budgetUsed = 0;
        }
        return budgetUsed++ < PLANS_PER_TICK;
    }

    /** Moves on past corners that are reached or already passed. */
    private void advance(State state) {
        double reach = Math.max(this.profile.length * 0.5, 4.0);
        // A corner counts when within max(half length, 4) blocks, or passed.
        while (this.pathIndex < this.path.size()) {
            double[] corner = this.path.get(this.pathIndex);
            double fromX = this.pathIndex == 0 ? this.pathFromX : this.path.get(this.pathIndex - 1)[0];
            double fromZ = this.pathIndex == 0 ? this.pathFromZ : this.path.get(this.pathIndex - 1)[1];

            double dx = state.x() - corner[0];
            double dz = state.z() - corner[1];
            // Passed means the ship lies beyond the corner along the leg's direction.
            boolean passed = (corner[0] - fromX) * dx + (corner[1] - fromZ) * dz > 0.0;
            if (dx * dx + dz * dz > reach * reach && !passed) {
                return;
            }
            this.pathIndex++;
        }
    }

    /** Whether the ship has drifted too far from the current leg. */
    private boolean isOffWay(State state) {
        if (this.path == null || this.pathIndex >= this.path.size()) {
            return false;
        }
        double[] to = this.path.get(this.pathIndex);
        double fromX = this.pathIndex == 0 ? this.pathFromX : this.path.get(this.pathIndex - 1)[0];
        double fromZ = this.pathIndex == 0 ? this.pathFromZ : this.path.get(this.pathIndex - 1)[1];
        double lx = to[0] - fromX;
        double lz = to[1] - fromZ;
        double lengthSqr = lx * lx + lz * lz;
        double t = lengthSqr < 1.0E-6 ? 0.0 : Mth.m_14008_(((state.x() - fromX) * lx + (state.z() - fromZ) * lz) / lengthSqr, 0.0, 1.0);

        // Example: beam 3 allows ceil(1.5) + 6 = 8 blocks off the leg.
        double allowed = Math.ceil(this.profile.beam / 2.0f) + 6.0;
        return sqr(state.x() - fromX - lx * t) + sqr(state.z() - fromZ - lz * t) > allowed * allowed;
    }

    /** Half speed when a sharp corner is near. */
    private float cornerFactor(State state) {
        if (this.path == null || this.pathIndex + 1 >= this.path.size()) {
            return 1.0f;
        }
        double[] corner = this.path.get(this.pathIndex);
        double[] after = this.path.get(this.pathIndex + 1);
        double inX = corner[0] - state.x();
        double inZ = corner[1] - state.z();
        double outX = after[0] - corner[0];
        double outZ = after[1] - corner[1];
        double lengths = Math.hypot(inX, inZ) * Math.hypot(outX, outZ);
        if (lengths < 1.0E-6) {
            return 1.0f;
        }
        // Turn angle between the leg in and the leg out.
        double turn = Math.toDegrees(Math.acos(Mth.m_14008_((inX * outX + inZ * outZ) / lengths, -1.0, 1.0)));
        // Near means within stopping distance plus two lengths.
        double near = this.profile.stoppingDistance(Math.max(0.0f, state.speed())) + this.profile.length * 2.0;
        return turn > SHARP_TURN && Math.hypot(inX, inZ) < near ? 0.5f : 1.0f;
    }

    private void clearWay() {
        this.path = null;
        this.pathIndex = 0;
        this.replan = false;
        this.pathReachesGoal = false;
        this.blockedByShips = false;
        this.noWay = false;
        this.plannedZ = Double.NaN;
        this.plannedX = Double.NaN;
    }

    // ==================== Lookout ====================

    /** Caps the speed before land and watches for ships across the bow. */
    private void lookout(Entity vehicle, State state) {
        if (this.captain.f_19797_ % LOOKOUT_INTERVAL != Math.floorMod(this.captain.m_19879_(), LOOKOUT_INTERVAL)) {
            return;
        }

        Entity before = this.shipAhead;
        this.landCap = Float.MAX_VALUE;
        this.shipAhead = null;

        // No lookout while backing off or moving astern; the caps stay cleared.
        if (this.backTicks > 0 || state.speed() < -0.01f) {
            return;
        }
        int now = this.captain.f_19797_;

        // Whether any ships are near is renewed every SHIPS_NEAR_INTERVAL ticks.
        if (now - this.shipsLooked >= SHIPS_NEAR_INTERVAL) {
            this.shipsLooked = now;
            this.shipsNear = !vehicle.m_9236_().m_6443_(Boat.class, vehicle.m_20191_().m_82377_(TRAFFIC_RANGE, 8.0, TRAFFIC_RANGE), other -> other != vehicle && other.m_6084_() && SmallShipsBridge.isShip(other)).isEmpty();
        }

        Vec3 heading = forward(state.yaw());
        // Looks ahead by the stopping distance, at least at manoeuvre speed, plus 2.
        double look = this.profile.stoppingDistance(Math.max(state.speed(), this.profile.manoeuvreSpeed)) + 2.0;
        float off = Float.isNaN(this.wantedYaw) ? 0.0f : Math.abs(wrap(this.wantedYaw - state.yaw()));
        // While coming round by 5 to 30 degrees, the wanted heading is checked too.
        boolean comingRound = off > 5.0f && off <= DODGE_ANGLE;

        boolean water = ShipPathfinder.isWaterAhead(vehicle, this.profile, heading, look);
        if (!water) {
            this.landCap = SAFE_SPEED;
        }

        if (!water || this.shipsNear) {
            this.landCap = Math.min(this.landCap, this.capBefore(vehicle, heading, look));
            if (comingRound) {
                this.landCap = Math.min(this.landCap, this.capBefore(vehicle, forward(this.wantedYaw), look));
            }
        }

        if (!this.shipsNear) {
            return;
        }

        // Ships are looked for twice as far along the heading.
        this.shipAhead = shipAlong(vehicle, state, heading, look * 2.0);
        if (this.shipAhead == null && comingRound) {
            this.shipAhead = shipAlong(vehicle, state, forward(this.wantedYaw), look);
        }

        // A new ship ahead asks for a replan.
        if (this.shipAhead != null && this.shipAhead != before) {
            this.replan = true;
            this.debug(this.shipAhead.m_7755_().getString() + " before the bow - stopping, planning round it");
        }
    }

    /** A speed that lets the ship stop before whatever blocks the sweep ahead. */
    private float capBefore(Entity vehicle, Vec3 direction, double look) {
        double free = SmallShipsBridge.sweep(vehicle, direction.m_82490_(look)).m_165924_();
        // When the sweep is blocked at most 0.25 short of look, there is no cap; otherwise the
        // speed coasts to a stop SAFETY short of the block, capped at SAFE_SPEED. The free
        // distance is m_165924_ of the sweep.
        if (look - free <= 0.25) {
            return Float.MAX_VALUE;
        }
        return Math.min(SAFE_SPEED, this.profile.coastSpeedFor((float) (free - SAFETY)));
    }

    /** A ship in the way ahead that is not moving away from us fast enough. */
    @Nullable
    private static Entity shipAlong(Entity vehicle, State state, Vec3 direction, double look) {
        // Checks at a quarter, half, three quarters and the full look.
        for (double share : new double[]{0.25, 0.5, 0.75, 1.0}) {
            Entity hit = SmallShipsBridge.findShipAhead(vehicle, direction.m_82490_(look * share));
            if (hit != null) {
                Vec3 its = forward(hit.m_146908_());
                // A ship counts when its speed along our direction is below ours minus 0.02.
                double away = SmallShipsBridge.getSpeed(hit) * (its.f_82479_ * direction.f_82479_ + its.f_82481_ * direction.f_82481_);
                if (away < Math.max(0.0f, state.speed()) - 0.02) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Replans round ships lying across the leg, slows near crossing traffic and dodges ships on a collision course. */
    private void watchShips(Entity vehicle, State state, double aimX, double aimZ) {
        int now = this.captain.f_19797_;
        // Every SHIP_LOOK ticks, staggered by m_19879_.
        if (now % SHIP_LOOK != Math.floorMod(this.captain.m_19879_(), SHIP_LOOK)) {
            return;
        }

        ShipPathfinder.Obstacles ships = ShipPathfinder.ships(vehicle);
        if (ships.ships().isEmpty()) {
            return;
        }
        // Still ships across the leg ask for a replan.
        if (!this.replan && ships.lyingStill().crosses(state.x(), state.z(), aimX, aimZ, Math.max(0.0, this.profile.beam / 2.0 - 1.0))) {
            this.replan = true;
        }

        Vec3 heading = forward(state.yaw());
        double look = this.profile.stoppingDistance(Math.max(0.0f, state.speed())) + this.profile.length;
        // Ships crossing the bow zone slow the ship until the next look.
        if (ships.notAheadOf(heading, state.speed()).crosses(state.x(), state.z(), state.x() + heading.f_82479_ * look, state.z() + heading.f_82481_ * look, this.profile.beam / 2.0 + 0.5)) {
            this.closeUntil = now + SHIP_LOOK + 1;
        }

        // No dodge is sought while one runs or the ship is still.
        if (now < this.dodgeUntil || state.speed() <= STILL) {
            return;
        }
        for (Entity other : ships.ships()) {
            if (Math.abs(SmallShipsBridge.getSpeed(other)) <= BRAKE_MARGIN) {
                continue;
            }
            if (Math.hypot(other.m_20185_() - state.x(), other.m_20189_() - state.z()) > TRAFFIC_RANGE) {
                continue;
            }
            // Callers treat a result whose second value exceeds 0.01 as a collision.
            double[] contact = this.contactWith(state, state.yaw(), other);
            if (contact == null || contact[1] <= 0.01) {
                continue;
            }
            this.dodge(vehicle, state, other);
            return;
        }
    }

    @Nullable
    private double[] contactWith(State state, float yaw, Entity other) {
        CompoundTag its = SmallShipsBridge.getProfile(other);
        return ShipPathfinder.contact(state.x(), state.z(), yaw, state.speed(), this.profile.length, this.profile.beam, other.m_20185_(), other.m_20189_(), other.m_146908_(), SmallShipsBridge.getSpeed(other), Math.max(2.0f, its.m_128457_("Length")), Math.max(1.0f, its.m_128457_("Beam")), DODGE_LOOK);
    }

    /** Turns off the course to one side (to port first when overtaking); brakes if no side is clear. */
    private void dodge(Entity vehicle, State state, Entity other) {
        int now = this.captain.f_19797_;
        float course = Float.isNaN(this.routeYaw) ? state.yaw() : this.routeYaw;
        // Overtaking means we are more than 112.5 degrees off its heading, behind it, and faster.
        boolean overtaking = Math.abs(wrap(yawTo(state.x() - other.m_20185_(), state.z() - other.m_20189_()) - other.m_146908_())) > 112.5f && state.speed() > SmallShipsBridge.getSpeed(other);

        // Tries 30 degrees, then 15; a side needs water ahead and no collision on that course.
        for (float angle : new float[]{DODGE_ANGLE, DODGE_ANGLE / 2.0f}) {
            for (int side : overtaking ? new int[]{-1, 1} : new int[]{1, -1}) {
                float yaw = wrap(course + side * angle);
                if (!ShipPathfinder.isWaterAhead(vehicle, this.profile, forward(yaw), this.profile.length + 4.0)) {
                    continue;
                }
                double[] contact = this.contactWith(state, yaw, other);
                if (contact != null && contact[1] > 0.01) {
                    continue;
                }
                this.dodgeYaw = yaw;
                this.dodgeUntil = now + DODGE_TICKS;
                this.debug((overtaking ? "overtaking " : "dodging ") + other.m_7755_().getString() + " - " + (side > 0 ? "starboard" : "port"));
                return;
            }
        }
        // No clear dodge: brake for one ship watch plus two ticks.
        this.brakeUntil = now + SHIP_LOOK + 2;
    }

    // ==================== Getting unstuck ====================

    /** Notices when the ship works the keys but neither moves nor turns. */
    private void watchdog(Entity vehicle, State state) {
        int now = this.captain.f_19797_;
        if (now % STUCK_CHECK != Math.floorMod(this.captain.m_19879_(), STUCK_CHECK)) {
            return;
        }
        double moved = Double.isNaN(this.watchX) ? Double.MAX_VALUE : Math.hypot(state.x() - this.watchX, state.z() - this.watchZ);

        // Stuck means at least 30 ticks of effort with under 0.5 blocks moved and under 3 degrees
        // turned.
        boolean stuck = this.effortTicks >= 30 && moved < STUCK_PROGRESS && Math.abs(wrap(state.yaw() - this.watchYaw)) < STUCK_TURN;

        // Moving 4 blocks resets the hold-up and give-up counts.
        if (moved >= 4.0 && this.backTicks <= 0) {
            this.heldTimes = 0;
            this.givenUp = 0;
        }

        this.watchX = state.x();
        this.watchZ = state.z();
        this.watchYaw = state.yaw();
        this.effortTicks = 0;

        if (stuck && this.backTicks <= 0 && now >= this.restUntil) {
            this.getClear(vehicle, state, "stuck");
        }
    }

    /** Held up by something ahead: replan first, then try to get clear, waiting longer each time. */
    private void held(Entity vehicle, State state) {
        this.heldTicks++;
        if (this.heldTicks == HELD_REPLAN) {
            this.replan = true;
        } else if (this.heldTicks >= HELD_CLEAR * (1 + this.heldTimes) + Math.floorMod(this.captain.m_19879_(), 4) * 20) {
            // Example: heldTimes 1 and m_19879_ mod 4 of 2 wait 320 + 40 = 360 ticks.
            this.heldTimes = Math.min(HELD_MAX, this.heldTimes + 1);
            this.getClear(vehicle, state, "held up");
        }
    }

    private void getClear(Entity vehicle, State state, String why) {
        int now = this.captain.f_19797_;

        // Right after a turn, with at least one block free ahead, the turn is tried the other way
        // first.
        this.replan = true;
        this.heldTicks = 0;

        // Stuck in a turn: try turning the other way round first.
        if (now - this.turnedAt <= 2 && this.turnDir == 0 && !Float.isNaN(this.wantedYaw) && room(vehicle, state.yaw(), 1, 1.25) >= 1.0) {
            this.turnDir = wrap(this.wantedYaw - state.yaw()) >= 0.0f ? -1 : 1;
            this.debug(why + " in a turn - the other way round");
            return;
        }
        this.turnDir = 0;

        // A back-off within BACK_OFF_REPEAT of the last builds the streak.
        int streak = now - this.backedAt < BACK_OFF_REPEAT ? this.backStreak + 1 : 0;
        this.backedAt = now;
        this.backStreak = streak;

        // A third in a row rests instead; two rests with no ships near give the goal up.
        if (streak >= 3) {
            this.backStreak = 0;
            this.restUntil = now + REST_TICKS;
            this.debug(why + " - cannot get clear here, resting");
            if (!this.shipsNear && ++this.givenUp >= GIVE_UP) {
                this.giveUp();
            }
            return;
        }
        // Astern first, ahead if astern has no room.
        if (this.startBackOff(vehicle, state, -1, streak) || this.startBackOff(vehicle, state, 1, streak)) {
            this.debug(why + " - " + (this.backSign < 0 ? "backing off " : "moving off ahead ") + Math.round(this.backDistance) + " blocks");
        }
    }

    private void giveUp() {
        this.givenUp = 0;
        // Without a planned goal it lies to for LIE_TO ticks instead; otherwise that goal is
        // marked unreachable with no way.
        if (Double.isNaN(this.plannedX)) {
            this.lieToUntil = this.captain.f_19797_ + LIE_TO;
            return;
        }
        this.path = null;
        this.pathIndex = 0;
        this.blockedByShips = false;
        this.replan = false;
        this.noWay = true;
        this.plannedAt = this.captain.f_19797_;
        this.markUnreachable(this.plannedX, this.plannedZ);
    }

    /** Starts moving straight astern ({@code sign} -1) or ahead (+1), if there is room for it. */
    private boolean startBackOff(Entity vehicle, State state, int sign, int streak) {
        // Example: length 12 and streak 1 want 9 * 1.5 = 13.5 blocks.
        double wanted = Math.max(4.0, this.profile.length * 0.75) * (1.0 + 0.5 * streak);
        double free = room(vehicle, state.yaw(), sign, wanted + BOW_ROOM) - BOW_ROOM;
        if (free < MIN_MOVE) {
            return false;
        }
        Vec3 along = forward(state.yaw());
        this.backSign = sign;
        this.backFromX = state.x();
        this.backFromZ = state.z();
        this.backAlongX = along.f_82479_;
        this.backAlongZ = along.f_82481_;
        this.backDistance = Math.min(free, wanted);
        // Example: 13.5 blocks at manoeuvre speed 0.1 gives 202 + 40 = 242 ticks.
        this.backTicks = (int) (this.backDistance / Math.max(0.01f, this.profile.manoeuvreSpeed) * 1.5) + 40;
        this.watchX = Double.NaN;
        this.effortTicks = 0;
        return true;
    }

    private void backOff(Entity vehicle, State state) {
        // Progress is along the axis saved at the start, signed by direction.
        double made = this.backSign * ((state.x() - this.backFromX) * this.backAlongX + (state.z() - this.backFromZ) * this.backAlongZ);
        boolean done = made >= this.backDistance || --this.backTicks <= 0;
        // Every fifth tick the room is rechecked; under one block ends the move.
        if (!done && this.captain.f_19797_ % 5 == 0) {
            done = room(vehicle, state.yaw(), this.backSign, 1.5) < 1.0;
        }
        this.furl(state);
        this.killSwing(state);
        if (done) {
            this.backTicks = 0;
            this.replan = true;
        } else if (state.sailState() == 0) {
            // Oars only once the sails are in.
            if (this.backSign < 0) {
                this.keys.backward = true;
            } else {
                this.keys.forward = true;
            }
        }
    }

    /** Free distance along the ship's axis, ahead ({@code sign} +1) or astern (-1). */
    private static double room(Entity ship, float yaw, int sign, double distance) {
        // The free distance is m_165924_ of the sweep.
        return SmallShipsBridge.sweep(ship, forward(yaw).m_82490_(sign * distance)).m_165924_();
    }

    // ==================== Helpers ====================

    private float stationDeadZone() {
        // max(0.75 length, 4); a length of 12 gives 9.
        return Math.max(0.75f * this.profile.length, 4.0f);
    }

    private float deadZone() {
        // Follow states 1 and 5 get max(1.5 length, 8).
        int follow = this.captain.getFollowState();
        return follow != 1 && follow != 5 ? this.stationDeadZone() : Math.max(1.5f * this.profile.length, 8.0f);
    }

    /** Where something will be after {@code ticks}, assuming it keeps its speed and rate of turn. */
    public static double[] lead(double x, double y, double z, float yaw, float speed, float rotSpeed, float ticks) {
        // The heading is the mean over the interval; yaw 0, speed 0.5, no turn and 20 ticks move
        // 10 blocks along +z.
        Vec3 heading = forward(yaw + rotSpeed * ticks / 2.0f);
        return new double[]{x + heading.f_82479_ * speed * ticks, y, z + heading.f_82481_ * speed * ticks};
    }

    static Vec3 forward(float yaw) {
        // Yaw 0 points to +z, yaw 90 to -x.
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    public static float yawTo(double dx, double dz) {
        // The inverse of forward(): yawTo(-1, 0) is 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    static float wrap(float degrees) {
        // Into [-180, 180): -190 becomes 170, and 540 becomes -180.
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    private static double sqr(double value) {
        return value * value;
    }

    private static double horizontal(BlockPos a, BlockPos b) {
        return Math.hypot(a.m_123341_() - b.m_123341_(), a.m_123343_() - b.m_123343_());
    }

    private static double distanceSqr(BlockPos point, State state) {
        // Distance to the block centre.
        return sqr(point.m_123341_() + 0.5 - state.x()) + sqr(point.m_123343_() + 0.5 - state.z());
    }

    private static State stateOf(Entity ship) {
        // One read of position, yaw, speed, turn rate and sail state.
        return new State(ship.m_20185_(), ship.m_20189_(), ship.m_146908_(), SmallShipsBridge.getSpeed(ship), SmallShipsBridge.getRotSpeed(ship), SmallShipsBridge.getSailState(ship));
    }

    private void debug(String message) {
        // Debug log line tagged with the captain's name.
        Main.LOGGER.debug("[Captain {}] {}", this.captain.m_7755_().getString(), message);
    }
}
