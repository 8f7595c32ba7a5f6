/*
 * Runs the captain's and ships' jobs, plus the siege engineer's ground gun and the ship bridge,
 * each in a fresh server with one joined owner: BeforeEach starts the game and joins the owner at
 * (0, -200), south of every sea the cases build, and AfterEach stops it. Helpers build a water box
 * with dry islands, spawn ships, a captain riding one, recruits who follow him, and enemy ships
 * whose bowman belongs to a random player. Each case sets a scene, then ticks, mostly through
 * tickUntil with a tick limit, until a position, a rider, an inventory count or a chat line the
 * owner received shows the job done.
 */
package com.ixtavel.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavel.example.Game;
import com.ixtavel.recruits.entities.CaptainEntity;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.smallships.SmallShips;
import com.ixtavel.smallships.world.entity.ship.ShipEntity;

import com.ixtavel.recruits.compat.smallships.GroundCannon;
import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;
import com.ixtavel.recruits.entities.BowmanEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.smallships.world.entity.cannon.GroundCannonEntity;
import com.ixtavel.recruits.util.RecruitCommanderUtil;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.world.SimulatedTravel;
import com.ixtavel.recruits.world.SimulatedTravelManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import com.ixtavel.recruits.network.MessageCaptainSetMission;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsFactionManager;
import com.ixtavel.recruits.world.RecruitsPlayerInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The captain's and the ship's jobs (SW-J1..J10) and the siege engineer's gun and the ship bridge (CMD-J20..J22). */
class ShipJobsTest {
    /**
     * Set anew for every case by start, so no state carries between cases.
     */
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer owner;

    @BeforeEach
    void start() {
        server = Game.start();
        level = server.m_129783_();
        owner = Game.join(server, "Owner", 0, -200);
    }

    @AfterEach
    void stop() {
        Game.stop(server);
    }

    /** Water three deep (top at y 63) over the box, except on the islands (x0, z0, x1, z1 each). */
    private void sea(int x0, int z0, int x1, int z1, int[]... islands) {
        // Columns are checked one by one; a column inside any island stays as generated, every
        // other gets water from y 60 to y 63.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean land = false;
                // Island bounds are inclusive: {60, -12, 80, 12} keeps x 60 to 80 and z -12 to 12
                // dry.
                for (int[] i : islands) land |= x >= i[0] && x <= i[2] && z >= i[1] && z <= i[3];
                // Flag 3 both updates neighbours and sends the change to clients.
                if (!land) for (int y = 60; y <= 63; y++) level.m_7731_(new BlockPos(x, y, z), Blocks.WATER.m_49966_(), 3);
            }
        }
    }

    private ShipEntity ship(double x, double z, float yaw) {
        ShipEntity ship = Game.spawn(level, SmallShips.COG.get(), x, z);
        // The spawn helper sets only the position, so the yaw is set here with pitch 0; most cases
        // pass -90F.
        ship.m_7678_(x, 64, z, yaw, 0);
        return ship;
    }

    private CaptainEntity captain(ShipEntity ship) {
        // Spawned at the ship's x and z so it can ride it at once; the owner is set before it
        // boards.
        CaptainEntity captain = Game.spawn(level, ModEntityTypes.CAPTAIN.get(), ship.m_20185_(), ship.m_20189_());
        captain.setOwnerUUID(owner.m_20148_());
        captain.m_20329_(ship);
        return captain;
    }

    /** A recruit of the owner (or of another player), a sword in hand unless a bowman, riding the ship for the captain. */
    private BowmanEntity soldier(ShipEntity ship, @Nullable CaptainEntity captain, UUID of, boolean bow) {
        BowmanEntity soldier = Game.spawn(level, ModEntityTypes.BOWMAN.get(), ship.m_20185_(), ship.m_20189_());
        soldier.setOwnerUUID(of);
        soldier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(bow ? Items.f_42425_ : Items.f_42383_));
        // Only recruits of a captain follow him; enemy passes null, so its bowman follows no one.
        if (captain != null) RecruitCommanderUtil.setRecruitsFollow(List.of(soldier), captain.m_20148_());
        soldier.m_20329_(ship);
        return soldier;
    }

    /** An enemy ship: another player's bowman at its helm. */
    private ShipEntity enemy(double x, double z, float yaw) {
        ShipEntity ship = ship(x, z, yaw);
        // A random owner, so this bowman belongs to no one in the test and its ship counts as an
        // enemy.
        soldier(ship, null, UUID.randomUUID(), true);
        return ship;
    }

    private void guns(ShipEntity ship, int balls) {
        // Every cannon slot gets a cannon, and all balls go into slot 0 of the ship's container.
        for (int slot = 0; slot < ShipEntity.SLOTS; slot++) ship.setCannonInSlot(slot, true);
        ship.m_6836_(0, new ItemStack(SmallShips.CANNON_BALL.get(), balls));
    }

    private boolean told(String part) {
        // Matches a part of any line the owner has received so far; lines stay, so once true it
        // stays true.
        return owner.chat.stream().anyMatch(c -> c.getString().contains(part));
    }

    /** Ticks until the condition holds, at most the given ticks. */
    private boolean tickUntil(int max, BooleanSupplier done) {
        // Checks before each tick, so no tick runs when the condition already holds; the last
        // check after the loop counts a condition reached on the final tick.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) Game.tick(server, 1);
        return done.getAsBoolean();
    }

    private static boolean inside(ShipEntity ship, int[] box) {
        // The upper bounds get 1 added because a block at x 80 spans to 81, so island 60..80
        // blocks positions 60 to 81.
        return ship.m_20185_() >= box[0] && ship.m_20185_() <= box[2] + 1 && ship.m_20189_() >= box[1] && ship.m_20189_() <= box[3] + 1;
    }

    @Test
    void SW_J1_sailToOrderedPointRoundAnIsland() {
        // The island lies across z 0 between x 60 and 80, right on the straight line from the
        // start at x 0.5 to the goal at x 150.5, so the ship must steer round it.
        int[] island = {60, -12, 80, 12};
        sea(-30, -40, 170, 40, island);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        captain.setHoldPos(new Vec3(150.5, 64, 0.5));
        captain.setFollowState(3);
        boolean aground = false;
        // Stops when the ship is within 12 blocks of the goal or after 1500 ticks; aground stays
        // true once the ship has entered the island's box.
        for (int i = 0; i < 1500 && ship.m_20182_().m_82554_(new Vec3(150.5, 64, 0.5)) > 12; i++) {
            Game.tick(server, 1);
            aground |= inside(ship, island);
        }
        assertFalse(aground);
        assertTrue(ship.m_20182_().m_82554_(new Vec3(150.5, 64, 0.5)) <= 12, "ship at " + ship.m_20182_());
    }

    /** SW-J1/J14: a patrol asks the planner for its sea route; out of sight the ship sails the route's corners round the island. */
    @Test
    void patrolOutOfSightSailsItsPlannedSeaRouteRoundAnIsland() {
        sea(-30, -40, 170, 40, new int[]{60, -12, 80, 12});
        CaptainEntity captain = captain(ship(0.5, 0.5, -90F));
        captain.WAYPOINTS.addAll(List.of(new BlockPos(0, 63, 0), new BlockPos(150, 63, 0)));
        captain.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
        SimulatedTravelManager manager = SimulatedTravelManager.get();
        UUID id = captain.m_20148_();
        boolean aground = false;
        // Waits until the simulated travel for the captain's id exists and is past x 140, or 2000
        // ticks.
        for (int i = 0; i < 2000 && !(manager.getTravel(id) != null && manager.getTravel(id).x > 140); i++) {
            Game.tick(server, 1);
            // Sleeps a millisecond of wall time after each tick, so the loop is paced by time as
            // well as ticks.
            LockSupport.parkNanos(1_000_000L);
            SimulatedTravel travel = manager.getTravel(id);
            // The same island box as inside uses, 60 to 81 by -12 to 13, tested on the simulated
            // position.
            aground |= travel != null && travel.x >= 60 && travel.x <= 81 && travel.z >= -12 && travel.z <= 13;
        }
        int[] leg = manager.getTravel(id).plan.sea.leg(0);
        // The leg holds x, z pairs, so index 2 * i + 1 is a z; one corner beyond z 12 either side
        // shows the route leaves the island's z range.
        assertTrue(IntStream.range(0, leg.length / 2).anyMatch(i -> Math.abs(leg[2 * i + 1]) > 12), Arrays.toString(leg));
        assertFalse(aground);
        assertTrue(manager.getTravel(id).x > 140, "at " + manager.getTravel(id).x);
    }

    /** SW-J1: with the wind astern (it blows south at the day's start) the captain makes his speed under less sail. */
    @Test
    void aFollowingWindNeedsLessSail() {
        sea(-20, -20, 20, 160);
        ShipEntity ship = ship(0.5, 0.5, 0F);
        CaptainEntity captain = captain(ship);
        captain.setHoldPos(new Vec3(0.5, 64, 150.5));
        captain.setFollowState(3);
        // Keeps the highest sail state seen in 300 ticks; the run must reach exactly 3 and get the
        // ship past z 60.
        int most = 0;
        for (int i = 0; i < 300; i++) {
            Game.tick(server, 1);
            most = Math.max(most, ship.getSailState());
        }
        assertEquals(3, most);
        assertTrue(ship.m_20189_() > 60, "ship at " + ship.m_20182_());
    }

    @Test
    void SW_J2_lookoutReportsContactsAndOwnSinking() {
        sea(-20, -40, 120, 40);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        captain.setAggroState(2);
        enemy(60.5, 0.5, 90F);
        // The contact line must come within 100 ticks of the enemy appearing 60 blocks away; then
        // the hull takes its full MAX_HEALTH so the sinking report follows.
        assertTrue(tickUntil(100, () -> told("Contact - the ship ")));
        ship.hurtHull(ShipEntity.MAX_HEALTH, false);
        assertTrue(tickUntil(40, () -> told("The ship is sinking at ")));
    }

    @Test
    void SW_J3_broadsidesHitAnEnemyShip() {
        sea(-60, -60, 120, 60);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        captain.setAggroState(2);
        guns(ship, 64);
        // The owner rides the ship too, so the shots fired by the captain are counted apart from
        // what the owner does.
        owner.m_20329_(ship);
        ShipEntity enemy = enemy(0.5, -40.5, -90F);
        assertTrue(tickUntil(1200, () -> enemy.getDamage() > 0));
        // Shots fired are read as the balls gone from the 64 loaded.
        int fired = 64 - ship.count(SmallShips.CANNON_BALL.get());
        assertTrue(fired > 0 && fired % 2 == 0, "the owner works the first port gun, the captain's broadsides fire the other two: " + fired);
    }

    @Test
    void SW_J4_meleeSoldiersBoardAnEnemyShipAlongside() {
        sea(-40, -40, 60, 40);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        captain.setAggroState(2);
        BowmanEntity soldier = soldier(ship, captain, owner.m_20148_(), false);
        ShipEntity enemy = enemy(0.5, 14.5, -90F);
        // Boarding is seen as the soldier's vehicle becoming the enemy ship 14 blocks off.
        assertTrue(tickUntil(600, () -> soldier.m_20202_() == enemy), "soldier rides " + soldier.m_20202_());
    }

    @Test
    void SW_J5_troopsLandOnAShoreOrderAndComeBackAboard() {
        sea(-60, -40, 40, 40);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        BowmanEntity soldier = soldier(ship, captain, owner.m_20148_(), false);
        // The sea ends at x 40, so x 60.5 is on land and the soldier must leave the ship to reach
        // it.
        captain.setHoldPos(new Vec3(60.5, 64, 0.5));
        captain.setFollowState(3);
        assertTrue(tickUntil(1200, () -> soldier.m_20202_() == null));
        assertTrue(told("soldiers go ashore"));
        // x -20.5 is back inside the sea, which sends the ship away from the shore and calls the
        // troops back.
        captain.setHoldPos(new Vec3(-20.5, 64, 0.5));
        assertTrue(tickUntil(400, () -> told("back aboard")));
    }

    @Test
    void SW_J6_aWreckedHullRetreatsToTheHarbour() {
        sea(-60, -60, 120, 60);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        captain.setAggroState(2);
        // Five ticks first so the captain has a harbour position before the hull is hurt.
        Game.tick(server, 5);
        assertNotNull(captain.getHarbourPos());
        // 36 hull damage, then an enemy 50 blocks east; the retreat must start within 100 ticks.
        ship.hurtHull(36F, false);
        enemy(50.5, 0.5, 90F);
        assertTrue(tickUntil(100, () -> captain.shipController.isRetreating()));
        assertTrue(told("We retreat") && told("We sail to the harbour"));
    }

    @Test
    void SW_J7_homeAlongTheTrailThenTheHarbourRoutine() {
        sea(-40, -40, 160, 40);
        // The dockyard stands at (0, 64, 10), beside the start, so the harbour is where the trip
        // began.
        level.m_7731_(new BlockPos(0, 64, 10), SmallShips.DOCKYARD.get().m_49966_(), 3);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        // Captain's slots 6 and 7 hold 16 cannon balls and 8 of a second item, used by the harbour
        // routine.
        captain.getInventory().m_6836_(6, new ItemStack(SmallShips.CANNON_BALL.get(), 16));
        captain.getInventory().m_6836_(7, new ItemStack(Items.f_42647_, 8));
        ship.hurtHull(20F, false);
        captain.setHoldPos(new Vec3(120.5, 64, 0.5));
        captain.setFollowState(3);
        // The ship first sails past x 100, then the harbour routine must bring it back below x 32,
        // move all 16 balls into the ship and leave no damage.
        assertTrue(tickUntil(1200, () -> ship.m_20185_() > 100));
        captain.shipController.startHarbour();
        assertTrue(tickUntil(2000, () -> !captain.shipController.isHarbourRunning()));
        assertTrue(captain.shipController.takeHarbourDone());
        assertTrue(told("We are in the harbour"));
        assertTrue(ship.m_20185_() < 32);
        assertEquals(16, ship.count(SmallShips.CANNON_BALL.get()));
        assertEquals(0F, ship.getDamage());
    }

    @Test
    void SW_J8_repairsTheHullByHandBetweenFights() {
        sea(-20, -20, 20, 20);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        // Two of one item in slot 6 and one wool in slot 7; the case waits until both slots are
        // empty.
        captain.getInventory().m_6836_(6, new ItemStack(Items.f_42647_, 2));
        captain.getInventory().m_6836_(7, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("white_wool")), 1));
        // The second argument sets which part is hurt: 20 one way, 25 the other; after repairs
        // damage must be 12 and sail health 15.
        ship.hurtHull(20F, false);
        ship.hurtHull(25F, true);
        assertTrue(tickUntil(400, () -> captain.getInventory().m_8020_(6).m_41619_() && captain.getInventory().m_8020_(7).m_41619_()));
        assertEquals(12F, ship.getDamage());
        assertEquals(15F, ship.getSailHealth());
    }

    @Test
    void SW_J9_picksUpASwimmerAndSalvagesAWreck() {
        sea(-60, -40, 60, 40);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        // The swimmer is the owner's bowman, spawned 30 blocks away in the water with no vehicle;
        // it must end up riding the captain's ship.
        BowmanEntity swimmer = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 30.5, 0.5);
        swimmer.setOwnerUUID(owner.m_20148_());
        assertTrue(tickUntil(600, () -> swimmer.m_20202_() == ship));
        // The wreck lies 6 blocks from the ship with one cannon and 5 items in slot 0; after it
        // sinks all 5 items must reach the ship and its cannon must be gone.
        ShipEntity wreck = ship(-5.5, 0.5, 0F);
        wreck.setCannonInSlot(0, true);
        wreck.m_6836_(0, new ItemStack(Items.f_42647_, 5));
        wreck.hurtHull(ShipEntity.MAX_HEALTH, false);
        assertTrue(tickUntil(1500, () -> told("Salvaged ")));
        assertEquals(5, ship.count(Items.f_42647_));
        assertFalse(wreck.isCannonInSlot(0));
    }

    @Test
    void SW_J10_captainDefendsAClaimFromTheSea() {
        // The sea ends at x 15, and chunk (1, 0) covers x 16 to 31, so the claim lies on the shore
        // just past the water.
        sea(-80, -40, 15, 40);
        CompoundTag factions = new CompoundTag();
        ListTag list = new ListTag();
        list.add(new RecruitsFaction("f", "F", owner.m_20148_(), "Owner").toNBT());
        factions.m_128365_("factions", list);
        FactionEvents.recruitsFactionManager = RecruitsFactionManager.load(factions);
        RecruitsClaim claim = new RecruitsClaim(UUID.randomUUID(), "Home", new ChunkPos(1, 0), new RecruitsPlayerInfo(owner.m_20148_(), "Owner"),
                FactionEvents.recruitsFactionManager.getFactionByStringID("f"), 100);
        claim.getClaimedChunks().add(new ChunkPos(1, 0));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(claim);
        ShipEntity ship = ship(-60.5, 0.5, -90F);
        CaptainEntity captain = captain(ship);
        // Links the captain to "f", the faction string id loaded above, through the level's two
        // calls.
        level.m_6188_().m_6546_(captain.m_6302_(), level.m_6188_().m_83492_("f"));
        // Two ticks first so the captain is in the level before the mission message goes out.
        Game.tick(server, 2);
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCaptainSetMission(captain.m_20148_(), (byte) 1, claim.getUUID(), 0, false));
        Game.tick(server, 1);
        assertTrue(told("We defend Home from the water"));
        // From x -60.5 the ship must move more than 20 blocks east, toward the claim, in 300
        // ticks.
        double before = ship.m_20185_();
        Game.tick(server, 300);
        assertTrue(ship.m_20185_() > before + 20, "ship at " + ship.m_20182_());
    }

    @Test
    void CMD_J20_engineerAimsAndFiresAGroundCannon() {
        // Gun and engineer stand at the origin; the engineer rides the gun with 8 balls in slot 6.
        GroundCannonEntity gun = Game.spawn(level, SmallShips.GROUND_CANNON.get(), 0.5, 0.5);
        SiegeEngineerEntity engineer = Game.spawn(level, ModEntityTypes.SIEGE_ENGINEER.get(), 0.5, 0.5);
        engineer.setOwnerUUID(owner.m_20148_());
        engineer.setAggroState(2);
        engineer.getInventory().m_6836_(6, new ItemStack(SmallShips.CANNON_BALL.get(), 8));
        engineer.m_20329_(gun);
        // A foe 20 blocks east and 30 south, owned by a random player; a hit shows as health below
        // its maximum and fewer than 8 balls left.
        BowmanEntity foe = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 20.5, 30.5);
        foe.setOwnerUUID(UUID.randomUUID());
        assertTrue(tickUntil(600, () -> foe.m_21223_() < foe.m_21233_()), "gun yaw " + gun.m_146908_() + " pitch " + gun.m_146909_());
        assertTrue(engineer.getInventory().m_8020_(6).m_41613_() < 8);
    }

    @Test
    void CMD_J21_aRecruitInTheBarrelIsSetDownBesideTheGun() {
        GroundCannonEntity gun = Game.spawn(level, SmallShips.GROUND_CANNON.get(), 0.5, 0.5);
        BowmanEntity recruit = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 0.5, 0.5);
        recruit.m_20260_(true);
        recruit.m_20329_(gun);
        Game.tick(server, 1);
        // After one tick the recruit may still be in the barrel or already off the gun; either
        // passes.
        assertTrue(GroundCannon.isInBarrel(gun, recruit) || recruit.m_20202_() == null);
        Game.tick(server, 2);
        assertEquals(null, recruit.m_20202_());
        // Set down exactly 1.5 blocks from the gun's centre on the ground plane.
        assertEquals(1.5, Math.hypot(recruit.m_20185_() - gun.m_20185_(), recruit.m_20189_() - gun.m_20189_()), 1e-6);
        SiegeEngineerEntity engineer = Game.spawn(level, ModEntityTypes.SIEGE_ENGINEER.get(), 0.5, 0.5);
        // Ordered to mount this gun, the engineer must end riding it, not in the barrel, with the
        // mount order cleared.
        engineer.shouldMount(true, gun.m_20148_());
        engineer.m_20260_(true);
        engineer.m_20329_(gun);
        Game.tick(server, 20);
        assertTrue(engineer.m_20202_() == gun && !GroundCannon.isInBarrel(gun, engineer) && !engineer.getShouldMount());
    }

    @Test
    void CMD_J22_theBridgeReachesTheInstalledShipMod() {
        sea(-20, -20, 20, 20);
        ShipEntity ship = ship(0.5, 0.5, -90F);
        assertTrue(Main.isSmallShipsLoaded && Main.isSmallShipsCompatible && SmallShipsBridge.isAvailable() && GroundCannon.isAvailable());
        assertTrue(SmallShipsBridge.isShip(ship) && !SmallShipsBridge.isShip(owner));
        // Cannons in slots 1 and 4 give a count of 2; after one is removed slot 4 is empty and the
        // profile shows 1 starboard cannon.
        ship.setCannonInSlot(1, true);
        ship.setCannonInSlot(4, true);
        assertEquals(2, SmallShipsBridge.countCannons(ship));
        assertTrue(SmallShipsBridge.removeCannon(ship));
        assertFalse(ship.isCannonInSlot(4));
        assertEquals(1, SmallShipsBridge.getProfile(ship).m_128451_("CannonsStarboard"));
        // Only the first key flag is set; after 20 ticks the ship must have speed and have moved
        // east of x 0.5.
        SmallShipsBridge.pressKeys(ship, true, false, false, false);
        Game.tick(server, 20);
        assertTrue(SmallShipsBridge.getSpeed(ship) > 0 && ship.m_20185_() > 0.5);
    }
}
