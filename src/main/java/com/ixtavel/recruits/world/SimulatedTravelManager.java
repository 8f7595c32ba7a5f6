package com.ixtavel.recruits.world;

import com.mojang.authlib.GameProfile;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.AbstractTravelEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** while nobody watches, a travelling group is stored away and moved on a timer instead of being walked in the world. */
public class SimulatedTravelManager {

    /** how often (in ticks) travelling groups are advanced. */
    private static final int INTERVAL = 20;
    /** extra radius (in blocks) around a group's watch range within which a player keeps it in the world. */
    private static final int WATCH_MARGIN = 16;
    /** additional radius for taking a group out, so it does not flicker between packed and unpacked. */
    private static final int WATCH_HYSTERESIS = 16;
    /** a travelling group only reappears while no player is this close, so it does not pop up right beside one. */
    private static final double MIN_APPEAR_DISTANCE = 48.0;
    /** minimum distance from a followed player at which a group that reached him reappears. */
    private static final int MIN_APPEAR_AT_TARGET = 16;
    /** seconds without progress after which a group counts as stuck. */
    public static final int STUCK_SECONDS = 30;
    /** seconds without progress before a group is taken out of the world even when players are near. */
    public static final int STUCK_HARD_SECONDS = 90;
    /** a stuck group is taken out of the world once no player is this close. */
    private static final double STUCK_PACK_DISTANCE = 64.0;
    /** blocks a stuck group has to travel out of the world before it may reappear on the way. */
    private static final double STUCK_SKIP = 48.0;
    /** blocks a group travels on before the next try when no spawn position was found. */
    private static final double SPAWN_SKIP = 16.0;
    /** blocks between two vessels when a group reappears back to back at sea. */
    private static final int SHIP_SPACING = 14;
    /** how far land units scatter around the point they appear at. */
    private static final int LAND_SPREAD = 12;
    /** for how long (in ticks) a just reappeared group may not be taken out of the world again. */
    private static final long UNPACK_DWELL = 100L;
    /** how long (in ticks) a walking traveller may go unseen before it is checked. */
    private static final long WALKER_SILENT = 60L;
    /** how long (in ticks) to wait before the next try to get a frozen traveller out of its chunk. */
    private static final long RECOVER_INTERVAL = 600L;
    /** after this many unanswered tries the traveller is given up on instead of loading chunks forever. */
    private static final int RECOVER_ATTEMPTS = 20;
    /** the longest time (in seconds) simulated in a single step. */
    private static final double MAX_STEP_SECONDS = 10.0;
    /** a packed group never moves slower than this. */
    private static final double MIN_SPEED = 0.5;

    /**
     * This is null until load runs, and the methods that read it check for null first.
     */
    private SimulatedTravelSaveData data;
    /** re-entrancy guard: packing is triggered from chunk events. */
    private boolean handlingChunk;
    private final SeaRoutePlanner seaPlanner = new SeaRoutePlanner();

    /** if a journey way ends more than this (blocks) away from the destination, it is asked again. */
    public static final double WAY_REPLAN_DISTANCE = 64.0;
    /** ticks (30 s) before the same way may be asked again. */
    public static final long WAY_REPLAN_TICKS = 600L;

    @Nullable
    public static SimulatedTravelManager get() {
        return RecruitEvents.simulatedTravelManager;
    }

    /**
     * Data is loaded through the overworld only; each travel and walker records its own dimension.
     */
    public void load(ServerLevel overworld) {
        data = SimulatedTravelSaveData.get(overworld);
    }

    /** is this group currently stored away instead of walked out in the world? */
    public boolean isOutOfWorld(UUID leader) {
        return data != null && data.travels.containsKey(leader);
    }

    @Nullable
    public SimulatedTravel getTravel(UUID leader) {
        return data == null ? null : data.travels.get(leader);
    }

    /**
     * asks the planner for a sea route for a captain.
     * the answer lands in {@link AbstractTravelEntity#onSeaRoute(SeaRoute)} of the current entity,
     * or is stored on the simulated plan when the group is packed meanwhile and sails a sea route.
     */
    public void planSeaRoute(AbstractTravelEntity leader, List<BlockPos> points, boolean cycle,
                             long signature, int depth, double radius, int surface) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return;
        UUID id = leader.m_20148_();
        seaPlanner.request(level, id, points, cycle, signature, depth, radius, surface, route -> {
            // The leader may have been packed or unpacked while the request was pending. The live
            // entity is therefore looked up first, and the packed record is used only when no
            // living entity is found.
            Entity found = level.m_8791_(id);
            if (found instanceof AbstractTravelEntity present && present.m_6084_()) {
                present.onSeaRoute(route);
                return;
            }
            SimulatedTravel travel = data == null ? null : data.travels.get(id);
            // Only a packed group sailing a route takes the answer; a packed journey or land plan
            // ignores it.
            if (travel != null && travel.plan.route && travel.plan.water) {
                travel.plan.setWay(route);
                data.m_77762_();
            }
        });
    }

    /**
     * asks the planner for a sea way from one point to another with an explicit goal reach.
     * The answer is handed to {@code done}.
     */
    public void planSeaWay(ServerLevel level, UUID owner, BlockPos from, BlockPos to, int goalReach,
                           long signature, int depth, double radius, int surface, Consumer<SeaRoute> done) {
        seaPlanner.request(level, owner, List.of(from, to), false, signature, depth, radius, surface, goalReach, done);
    }

    /**
     * asks the planner for a land way for a captain. The answer lands in
     * {@link AbstractTravelEntity#onLandRoute(SeaRoute)}, or is stored on the simulated plan.
     */
    public void planLandRoute(AbstractTravelEntity leader, List<BlockPos> points, boolean cycle, long signature) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return;
        planLandRoute(level, leader.m_20148_(), points, cycle, signature);
    }

    private void planLandRoute(ServerLevel level, UUID id, List<BlockPos> points, boolean cycle, long signature) {
        seaPlanner.requestLand(level, id, points, cycle, signature, route -> {
            Entity found = level.m_8791_(id);
            if (found instanceof AbstractTravelEntity present && present.m_6084_()) {
                present.onLandRoute(route);
                return;
            }
            SimulatedTravel travel = data == null ? null : data.travels.get(id);
            // A packed land route takes any land answer. A packed land journey takes only the
            // answer matching its current waySignature, so a late answer for an older destination
            // is dropped. Sea plans never take a land answer here.
            if (travel != null && !travel.plan.water && (travel.plan.route || travel.plan.waySignature == route.signature)) {
                travel.plan.setWay(route);
                data.m_77762_();
            }
        });
    }

    /** asks a land way for a journey (not a route, not at sea) from {@code from} to {@code to}. */
    public static void askJourneyWay(ServerLevel level, UUID id, TravelPlan plan, BlockPos from, BlockPos to) {
        SimulatedTravelManager manager = get();
        if (manager == null || plan.route || plan.water) {
            return;
        }
        // The signature mixes both end points, so an answer for an older pair of ends does not
        // match. planLandRoute stores an answer on a packed journey only when it carries this
        // exact signature.
        plan.waySignature = 31L * to.m_121878_() + from.m_121878_() + 1L;
        plan.wayEnd = to.m_7949_();
        manager.planLandRoute(level, id, List.of(from.m_7949_(), to.m_7949_()), false, plan.waySignature);
    }

    /**
     * whether the journey way of a captain following a target was never asked or ends more than
     * 64 blocks away from where the target now is.
     */
    public static boolean wayOutdated(TravelPlan plan, Vec3 destination) {
        if (plan.route || plan.water || plan.turnedBack || !plan.followsTarget()) {
            return false;
        }
        // A followed journey that never asked for a way has no wayEnd and always counts as
        // outdated, so the next advance round may ask one.
        if (plan.wayEnd == null) {
            return true;
        }
        // 4096 is 64 * 64, the square of WAY_REPLAN_DISTANCE.
        return Vec3.m_82512_(plan.wayEnd).m_82531_(destination.f_82479_, plan.wayEnd.m_123342_() + 0.5, destination.f_82481_) > 4096.0;
    }

    /**
     * records that this travelling leader was seen and takes its group out of the world
     * when nobody is near enough any more, or when it is stuck.
     */
    public void track(AbstractTravelEntity leader, int stuckSeconds) {
        if (data == null || !(leader.m_9236_() instanceof ServerLevel level)) return;
        long now = gameTime(level.m_7654_());
        SimulatedTravelSaveData.Walker walker = data.walkers.get(leader.m_20148_());
        if (walker == null) {
            walker = new SimulatedTravelSaveData.Walker(level.m_46472_().m_135782_(), leader.m_20183_());
            data.walkers.put(leader.m_20148_(), walker);
        }
        walker.dimension = level.m_46472_().m_135782_();
        walker.pos = leader.m_20183_();
        walker.lastSeen = now;
        walker.attempts = 0; // it is loaded again, whatever was before failed
        data.m_77762_();
        if (now < walker.noPackBefore) return; // just reappeared; do not take it out again right away

        List<Entity> roots = roots(leader);
        boolean stuck = stuckSeconds >= STUCK_SECONDS;
        boolean pack;
        // Packing and unpacking use different radii. A group comes back when a player is within
        // watchRange + WATCH_MARGIN, but it is only taken out when no player is within watchRange
        // + WATCH_MARGIN + WATCH_HYSTERESIS. With a watch range of 128, a group appears at 144
        // blocks and leaves only beyond 160, so a player moving between 144 and 160 changes
        // nothing.
        if (stuckSeconds >= STUCK_HARD_SECONDS) {
            // it will not get itself out; take it out even though players may be watching
            pack = true;
        } else if (stuck) {
            // only take it out when nobody is near it any more
            pack = !anyPlayerWithin(level, roots, STUCK_PACK_DISTANCE);
        } else {
            // take it out once the group may no longer be seen
            pack = !anyPlayerWithin(level, roots, watchRange(level, roots) + WATCH_MARGIN + WATCH_HYSTERESIS);
        }
        // A stuck group gets STUCK_SKIP (48 blocks) to cover before shouldUnpack lets it back on
        // the way, so it does not reappear where it got stuck. A group at its destination may
        // still come back at once.
        if (pack) pack(level, leader, roots, stuck ? STUCK_SKIP : 0.0);
    }

    /** records a travelling leader as seen, without taking it out of the world. */
    public void watch(AbstractTravelEntity leader) {
        if (data == null || !(leader.m_9236_() instanceof ServerLevel level)) return;
        SimulatedTravelSaveData.Walker walker = data.walkers.get(leader.m_20148_());
        if (walker == null) {
            walker = new SimulatedTravelSaveData.Walker(level.m_46472_().m_135782_(), leader.m_20183_());
            data.walkers.put(leader.m_20148_(), walker);
        }
        walker.dimension = level.m_46472_().m_135782_();
        walker.pos = leader.m_20183_();
        walker.lastSeen = gameTime(level.m_7654_());
        walker.attempts = 0;
        data.m_77762_();
    }

    /**
     * takes travelling leaders whose chunk drops to {@code INACCESSIBLE} out of the world
     * (the same way {@link #pack} does) before the chunk unloads.
     */
    public void onChunkLevelChanged(ServerLevel level, long chunk, int oldLevel, int newLevel) {
        if (data == null || handlingChunk || data.walkers.isEmpty()) return;
        if (ChunkLevel.m_287264_(newLevel) != FullChunkStatus.INACCESSIBLE) return;
        if (ChunkLevel.m_287264_(oldLevel) == FullChunkStatus.INACCESSIBLE) return; // already stranded
        // do not touch entities while the server is not running
        if (!level.m_7654_().m_130010_()) return;

        int chunkX = ChunkPos.m_45592_(chunk);
        int chunkZ = ChunkPos.m_45602_(chunk);
        List<AbstractTravelEntity> leaving = null;
        for (Map.Entry<UUID, SimulatedTravelSaveData.Walker> entry : data.walkers.entrySet()) {
            SimulatedTravelSaveData.Walker walker = entry.getValue();
            // Block coordinates become chunk coordinates by an arithmetic shift, which rounds
            // down: block x -1 gives chunk -1, block x 15 gives chunk 0. Neighbouring chunks pass
            // as well because the stored position is only as fresh as the last track or watch
            // call. The exact chunk is checked on the live entity below.
            boolean mightSitInChunk = Math.abs((walker.pos.m_123341_() >> 4) - chunkX) <= 1
                    && Math.abs((walker.pos.m_123343_() >> 4) - chunkZ) <= 1
                    && walker.dimension.equals(level.m_46472_().m_135782_());
            if (!mightSitInChunk) continue; // the stored position is far from this chunk
            if (!(level.m_8791_(entry.getKey()) instanceof AbstractTravelEntity leader) || !leader.m_6084_()) continue;
            // The chunk compared is that of the entity the leader rides on, not the leader's own,
            // matching how roots() builds the group.
            if (leader.m_20201_().m_146902_().m_45588_() != chunk) continue; // not the chunk unloading right now
            // Leaders are only collected here. Packing removes entries from data.walkers, so it
            // must not run while that map is being iterated.
            if (leaving == null) leaving = new ArrayList<>();
            leaving.add(leader);
        }
        if (leaving == null) return;

        // packing may fire new chunk events
        handlingChunk = true;
        // The flag is cleared in finally, so a failed pack cannot block every later chunk event.
        try {
            for (AbstractTravelEntity leader : leaving) {
                packStranded(level, leader);
            }
        } catch (RuntimeException e) {
            Main.LOGGER.error("Recruits: could not take a travelling group out of the world "
                    + "before its chunk unloads", e);
        } finally {
            handlingChunk = false;
        }
    }

    /** takes a travelling leader whose chunk is unloading out of the world right now. */
    private void packStranded(ServerLevel level, AbstractTravelEntity leader) {
        // A leader on a mission without a travel plan is told it is stranded first, so it can start
        // travelling. Only then is it decided whether to pack it or drop it.
        if (!leader.isTravelling()) {
            leader.onTravelStranded();
        }
        if (leader.isTravelling()) {
            pack(level, leader, roots(leader), 0.0);
        } else if (data.walkers.remove(leader.m_20148_()) != null) {
            // it no longer travels; stop tracking it
            data.m_77762_();
        }
    }

    /** drops a tracked travelling leader. */
    public void untrack(UUID leader) {
        if (data == null) return;
        if (data.walkers.remove(leader) != null) {
            data.m_77762_();
        }
    }

    public void tick(MinecraftServer server) {
        if (data == null) return;
        // Everything below runs only once every INTERVAL (20) server ticks. advance sizes its step
        // from game time, not from how often it is called.
        if (server.m_129921_() % INTERVAL != 0) return;
        long now = gameTime(server);

        if (!data.walkers.isEmpty()) {
            checkWalkers(server, now);
        }

        if (data.travels.isEmpty()) return;

        // The loop runs over a copy because unpack removes the group from data.travels during it.
        for (SimulatedTravel travel : new ArrayList<>(data.travels.values())) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, travel.dimension));
            if (level == null) continue; // dimension not available right now — keep the group

            // The group is moved before shouldUnpack, so the unpack check sees this round's
            // position.
            advance(server, level, travel, now);

            if (shouldUnpack(level, travel)) {
                unpack(level, travel, now);
                // After an unpack attempt the group is done for this round. This holds even when
                // no spawn was found and it stays packed with a skip of SPAWN_SKIP.
                continue;
            }
            if (travel.atDestination && travel.plan.targetCompanion != null) {
                arriveOutOfWorld(level, travel);
            }

            if (RecruitEvents.recruitsCompanionManager != null) {
                RecruitEvents.recruitsCompanionManager.updateTravelling(travel.leader, travel.dimension,
                        BlockPos.m_274561_(travel.x, travel.y, travel.z), now);
            }
        }
        // The data is marked dirty once per round, since advance changes every group's position
        // and times.
        data.m_77762_();
    }

    /**
     * checks walking travellers not seen for {@link #WALKER_SILENT} ticks: frozen ones in chunks that
     * no longer tick are taken out of the world, ones that are no longer travellers are dropped, and
     * lost ones are searched for by loading their last known chunk.
     */
    private void checkWalkers(MinecraftServer server, long now) {
        List<AbstractTravelEntity> frozen = null;
        Iterator<Map.Entry<UUID, SimulatedTravelSaveData.Walker>> iterator = data.walkers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SimulatedTravelSaveData.Walker> entry = iterator.next();
            SimulatedTravelSaveData.Walker walker = entry.getValue();
            // checkWalkers runs every INTERVAL (20) ticks. A walker seen within the last
            // WALKER_SILENT (60) ticks, three seconds, is left alone.
            if (now - walker.lastSeen < WALKER_SILENT) continue;

            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, walker.dimension));
            if (level == null) continue;
            Entity entity = level.m_8791_(entry.getKey());

            // A living leader on a mission is never dropped in this branch. It is only packed, and
            // only when its position has stopped ticking.
            if (entity instanceof AbstractTravelEntity leader && leader.m_6084_() && leader.isOnMission()) {
                // a travelling leader, or one that was fetched by a recovery ticket, counts as frozen
                // when its position does not tick
                boolean fetched = walker.attempts > 0;
                // attempts above zero means a recovery ticket already loaded this leader's chunk.
                // Such a leader is handled as frozen even when it no longer travels, so
                // packStranded can settle it either way.
                if ((leader.isTravelling() || fetched) && !level.m_143340_(leader.m_20183_())) {
                    if (frozen == null) frozen = new ArrayList<>();
                    frozen.add(leader);
                }
                continue;
            }

            if (entity != null) {
                // no longer a travelling leader — no longer this manager's business
                iterator.remove();
                // An entity that exists but is not a living traveller on a mission is dropped at
                // once, without recovery tries.
                data.m_77762_();
                continue;
            }

            // the traveller could not be found; only try while players are online
            if (now < walker.nextRecover || server.m_6846_().m_11309_() == 0) continue;
            // attempts is raised before the check. With RECOVER_ATTEMPTS at 20, the chunk is
            // loaded on 20 checks and the 21st gives the walker up. At RECOVER_INTERVAL, 600 ticks
            // apart, that is about 12000 ticks, ten minutes, of tries, and the clock only counts
            // down while players are online.
            if (++walker.attempts > RECOVER_ATTEMPTS) {
                Main.LOGGER.warn("Recruits: travelling leader {} was not found again at {} and is given up",
                        entry.getKey(), walker.pos);
                iterator.remove();
                data.m_77762_();
                continue;
            }
            // nextRecover is set before the ticket, so the same chunk is not asked for again on
            // the next 20-tick check.
            walker.nextRecover = now + RECOVER_INTERVAL;
            // load the chunk of its last known position so it can be found again
            level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(walker.pos), 1, walker.pos);
        }

        // Frozen leaders are packed after the loop because packStranded removes entries from
        // data.walkers.
        if (frozen != null) {
            for (AbstractTravelEntity leader : frozen) {
                packStranded((ServerLevel) leader.m_9236_(), leader);
            }
        }
    }

    /**
     * takes a group out of the world and into the saved data.
     * {@code skip} is how many blocks it has to travel before it may reappear on the way.
     */
    private boolean pack(ServerLevel level, AbstractTravelEntity leader, List<Entity> roots, double skip) {
        // Without a plan there is nothing to simulate. The group keeps walking, and the next track
        // call tries again.
        TravelPlan plan = leader.getTravelPlan();
        if (plan == null) return false;

        // riding mobs and passengers travel with their root, so it is saved once per group;
        // a group carrying a player is never taken out of the world
        for (Entity root : roots) {
            // Passengers of every root are checked, so a player riding any unit keeps the whole
            // group in the world.
            if (root.m_20199_().anyMatch(passenger -> passenger instanceof Player)) return false;
        }
        List<CompoundTag> saved = new ArrayList<>();
        List<Entity> savedRoots = new ArrayList<>();
        for (Entity root : roots) {
            CompoundTag tag = new CompoundTag();
            // roots.get(0) is the leader's root, as roots() always puts it first. A companion root
            // that fails to save stays in the world and is left out of the packed group.
            if (root.m_20086_(tag)) {
                saved.add(tag);
                savedRoots.add(root);
            } else if (root == roots.get(0)) {
                return false; // not even the leader could be saved. keep the group where it is
            }
        }

        // Speed never drops below MIN_SPEED: a group reporting 0.2 blocks/s with a factor of 1.0
        // still travels at 0.5 blocks/s.
        double speed = Math.max(MIN_SPEED, leader.getTravelSpeed(savedRoots)
                * RecruitsServerConfig.TravelSpeedFactor.get());
        long now = gameTime(level.m_7654_());

        SimulatedTravel travel = new SimulatedTravel(
                leader.m_20148_(),
                leader.getOwnerUUID(),
                level.m_46472_().m_135782_(),
                leader.m_20185_(), leader.m_20186_(), leader.m_20189_(), leader.m_146908_(),
                plan,
                speed,
                now,
                skip,
                watchRange(level, roots),
                saved
        );

        // The group is recorded as packed and dropped from the walkers before any entity is
        // removed, so the saved data already holds it when the entities leave.
        data.walkers.remove(leader.m_20148_());
        data.travels.put(travel.leader, travel);
        data.m_77762_();

        // take the saved roots and all their passengers out of the world
        for (Entity root : savedRoots) {
            // Passengers are gathered into a list first, and the root is removed after them.
            List<Entity> all = new ArrayList<>();
            root.m_146897_().forEach(all::add);
            all.add(root);
            for (Entity entity : all) {
                entity.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
            }
        }

        if (RecruitEvents.recruitsCompanionManager != null) {
            RecruitEvents.recruitsCompanionManager.snapshot(leader);
            RecruitEvents.recruitsCompanionManager.updateTravelling(travel.leader, travel.dimension, leader.m_20183_(), now);
        }

        Main.LOGGER.debug("Recruits travel: {} left the world at {} with {} companions, {} blocks/s, skip {}",
                leader.m_7755_().getString(), leader.m_20183_(), saved.size() - 1,
                String.format("%.2f", speed), skip);
        return true;
    }

    /** the group that travels together: the leader's root vehicle and those of its living companions in the same level. */
    private static List<Entity> roots(AbstractTravelEntity leader) {
        // The leader's root always comes first; pack and leaderCopy rely on index 0 being the
        // leader's group. Companions sharing one vehicle add that root only once.
        List<Entity> roots = new ArrayList<>();
        roots.add(leader.m_20201_());
        for (Entity companion : leader.getTravelCompany()) {
            if (companion == null || !companion.m_6084_() || companion.m_9236_() != leader.m_9236_()) continue;
            Entity root = companion.m_20201_();
            if (!roots.contains(root) && root.m_6084_()) roots.add(root);
        }
        return roots;
    }

    private static void advance(MinecraftServer server, ServerLevel level, SimulatedTravel travel, long now) {
        // A step covers the ticks since the last one, capped at MAX_STEP_SECONDS. Normally 20
        // ticks give 1 s; after a 400-tick pause the step is still only 10 s, and the rest is
        // lost.
        double seconds = Math.min(MAX_STEP_SECONDS, (now - travel.lastStep) / 20.0);
        // lastStep is updated before any early return, so time spent waiting at a stop or without
        // a destination is not saved up for later.
        travel.lastStep = now;
        if (seconds <= 0.0) return;

        TravelPlan plan = travel.plan;

        // lingering at a stop of a route
        if (plan.route && plan.waiting) {
            // While waiting at a route stop a group is never at its destination, so shouldUnpack
            // treats it as on the way.
            travel.atDestination = false;
            if (now < plan.waitUntil) return;
            plan.waiting = false;
            plan.advanceRoute();
        }

        Vec3 destination = travel.plan.resolve(server, level.m_46472_(), now);
        if (destination == null) {
            // nowhere to go; at destination unless it still waits for its target
            travel.atDestination = !travel.plan.isWaitingForTarget();
            return;
        }
        // ask a new way when the old one no longer leads to the destination.
        // This only asks, never waits: the answer lands when it lands.
        if (wayOutdated(plan, destination) && now - plan.wayAskedAt >= WAY_REPLAN_TICKS) {
            // wayAskedAt is set before asking, so a slow answer does not trigger another request
            // for WAY_REPLAN_TICKS (600 ticks, 30 s).
            plan.wayAskedAt = now;
            askJourneyWay(level, travel.leader, plan,
                    BlockPos.m_274561_(travel.x, travel.y, travel.z), BlockPos.m_274446_(destination));
        }

        // This is how far the group may go this step, spread over the stops below. For example,
        // 2.5 blocks/s over 1 s gives 2.5 blocks.
        double left = travel.speed * seconds;
        // Height is not simulated; the group takes the destination's height at once.
        travel.y = destination.f_82480_;

        boolean arrived = false;
        // pass at most 16 stops of the way per step
        for (int corner = 0; corner < 16 && !arrived; corner++) {
            // Distance left after reaching a stop carries over to the next stop in the same step.
            Vec3 stop = plan.seaStop(travel.x, travel.z, destination);
            if (stop == null) {
                // With no stop and no turning back, the group stays where it is this step and does
                // not count as arrived.
                if (plan.shouldTurnBack()) {
                    plan.turnBack();
                    destination = plan.resolve(server, level.m_46472_(), now);
                    if (destination == null) return;
                } else {
                    travel.atDestination = false;
                    return;
                }
            } else {
                // face the way the group actually moves
                double dx = stop.f_82479_ - travel.x;
                double dz = stop.f_82481_ - travel.z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > 0.01) {
                    // Below 0.01 blocks the heading is kept as it was.
                    travel.yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                }
                // Only part of a leg is covered. The group moves left blocks along it, and skip
                // shrinks by what was actually covered.
                if (distance > left) {
                    travel.x += dx / distance * left;
                    travel.z += dz / distance * left;
                    travel.skip = Math.max(0.0, travel.skip - left);
                    travel.atDestination = false;
                    return;
                }
                // Arrival is an identity test on the Vec3 from seaStop: only the destination
                // object itself ends the walk, and an equal copy would not.
                travel.x = stop.f_82479_;
                travel.z = stop.f_82481_;
                travel.skip = Math.max(0.0, travel.skip - distance);
                left -= distance;
                // only reaching the destination itself ends the walk; a way point does not
                arrived = stop == destination;
            }
        }
        if (!arrived) {
            // out of laps in this round — go on next time instead of claiming to be there
            travel.atDestination = false;
            return;
        }

        // Arrival clears any remaining skip, so shouldUnpack can let the group appear at once.
        travel.skip = 0.0;
        if (plan.route) {
            // wait at the stop before heading to the next point
            travel.atDestination = false;
            plan.waiting = true;
            // Waits are given in seconds and stored in ticks: 5 s becomes now + 100.
            plan.waitUntil = now + plan.currentWaitSeconds() * 20L;
        } else {
            // A target follower stays at its destination. A journey arrives only when nextPoint
            // has no further point.
            travel.atDestination = plan.followsTarget() || !plan.nextPoint();
        }
    }

    /** the saved first root rebuilt into a throwaway entity to ask the captain itself. */
    @Nullable
    private static Entity leaderCopy(ServerLevel level, SimulatedTravel travel) {
        // The copy is never added to the level. It only answers callbacks and is written back by
        // keepLeaderCopy.
        if (travel.entities.isEmpty()) return null;
        Entity root = EntityType.m_20645_(travel.entities.get(0), level, entity -> entity);
        if (root == null) return null;
        // place the copy at the simulated position
        for (Entity entity : root.m_20199_().toList()) {
            entity.m_7678_(travel.x, travel.y, travel.z, travel.yaw, 0.0F);
        }
        return root;
    }

    /** finds the leader among the root and its passengers. */
    @Nullable
    private static AbstractTravelEntity leaderOf(Entity root, UUID leader) {
        for (Entity entity : root.m_20199_().toList()) {
            if (entity instanceof AbstractTravelEntity traveller && entity.m_20148_().equals(leader)) {
                return traveller;
            }
        }
        return null;
    }

    /** a leader copy changed by a callback must be stored again, or the unpack restores the old one. */
    private void keepLeaderCopy(SimulatedTravel travel, Entity root) {
        CompoundTag tag = new CompoundTag();
        if (root.m_20086_(tag)) {
            // Only the first saved root is replaced. If saving fails, the old tag stays.
            travel.entities.set(0, tag);
        }
        data.m_77762_();
    }

    /**
     * the simulated group reached the companion it headed for and the captain may choose
     * his next errand out of the world.
     */
    private void arriveOutOfWorld(ServerLevel level, SimulatedTravel travel) {
        TravelPlan next = null;
        try {
            Entity root = leaderCopy(level, travel);
            AbstractTravelEntity leader = root == null ? null : leaderOf(root, travel.leader);
            if (leader != null) {
                next = leader.onTravelArrivedOutOfWorld(travel.plan);
                keepLeaderCopy(travel, root);
            }
        } catch (RuntimeException e) {
            Main.LOGGER.error("Recruits: travelling leader {} could not do his errand out of the world", travel.leader, e);
        }
        // Without a new plan the companion target is cleared. Otherwise the errand would run again
        // every round the group sits at its destination, including after the callback threw.
        if (next != null) {
            travel.plan = next;
        } else {
            // drop the companion target so the errand is not done again
            travel.plan.targetCompanion = null;
        }
        travel.atDestination = false;
        data.m_77762_();
    }

    /**
     * applies an order to a captain that currently has no entity in the world, through a copy of
     * its saved leader, and stores the resulting plan.
     *
     * @return whether the captain was out of the world at all
     */
    public boolean orderOutOfWorld(ServerLevel anyLevel, UUID leaderId, Consumer<AbstractTravelEntity> change) {
        SimulatedTravel travel = data == null ? null : data.travels.get(leaderId);
        if (travel == null) return false;
        ServerLevel level = anyLevel.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, travel.dimension));
        if (level == null) return false;
        Entity root = leaderCopy(level, travel);
        AbstractTravelEntity leader = root == null ? null : leaderOf(root, leaderId);
        if (leader == null) return false;

        // The change runs inside changeOutOfWorld on the copy, and keepLeaderCopy then stores what
        // it changed.
        TravelPlan next = leader.changeOutOfWorld(travel.plan, () -> change.accept(leader));
        keepLeaderCopy(travel, root);

        // Without a plan from the captain, the group holds at its simulated position. It keeps its
        // sea or land mode, so a fleet is not turned into a land group.
        if (next == null) {
            next = TravelPlan.toPoint(BlockPos.m_274561_(travel.x, travel.y, travel.z));
            next.water = travel.plan.water;
        }
        travel.plan = next;
        travel.atDestination = false;
        data.m_77762_();
        return true;
    }

    /**
     * true when a simulated group should be put back into the world: its position must tick and
     * a player must be within its watch range. A group at its destination comes back right away,
     * one on the way only when it has no skip left and no player is very close.
     */
    private static boolean shouldUnpack(ServerLevel level, SimulatedTravel travel) {
        BlockPos pos = BlockPos.m_274561_(travel.x, travel.y, travel.z);
        // Nothing comes back at a position that does not tick, however near a player is.
        if (!level.m_143340_(pos)) return false;

        if (!anyPlayerWithin(level, travel.x, travel.z, travel.watchRange + WATCH_MARGIN)) return false;
        if (travel.atDestination) return true;
        // a group with skip left has to travel on first
        if (travel.skip > 0.0) return false;
        // do not let it appear right beside a player
        return !anyPlayerWithin(level, travel.x, travel.z, MIN_APPEAR_DISTANCE);
    }

    /** brings the group back into the world at its simulated position. */
    private void unpack(ServerLevel level, SimulatedTravel travel, long now) {
        BlockPos spawn = findSpawnPos(level, travel);
        // shouldUnpack refuses while skip is above zero, so after a failed spawn the group travels
        // SPAWN_SKIP (16) blocks before the next try. A group at its destination always gets a
        // position from findSpawnPos.
        if (spawn == null) {
            // no free spot here; travel on a bit and try again
            travel.skip = SPAWN_SKIP;
            return;
        }
        // away feeds catchUpAwayTime and is clamped to zero should game time be behind packedAt.
        long away = Math.max(0L, now - travel.packedAt);
        RandomSource random = level.m_213780_();

        AbstractTravelEntity leader = null;
        // sea units appear single file behind the first one, land units spread on distinct columns
        Set<Long> taken = new HashSet<>();
        for (int i = 0; i < travel.entities.size(); i++) {
            Entity root = EntityType.m_20645_(travel.entities.get(i), level, entity -> entity);
            if (root == null) {
                Main.LOGGER.warn("Recruits: could not load a travelling entity of {}", travel.leader);
                continue;
            }
            BlockPos pos = spawn;
            if (travel.plan.water) {
                if (i > 0) {
                    // At yaw 0, back is 90 degrees, so unit i lands at (0, 0, -14 * i) from the
                    // spawn: -14 for the first, -28 for the second. Each is then moved to open
                    // water within 3 blocks when one is found.
                    double back = Math.toRadians(travel.yaw + 90.0F);
                    BlockPos astern = spawn.m_7918_(
                            (int) Math.round(-Math.cos(back) * SHIP_SPACING * i),
                            0,
                            (int) Math.round(-Math.sin(back) * SHIP_SPACING * i));
                    BlockPos near = findFreeNear(level, astern, 0, 3, true, random);
                    if (near != null) pos = near;
                }
            } else {
                // freeSpot skips columns already in taken. If it finds nothing, a random spot is
                // tried, then a fixed grid offset.
                BlockPos near = freeSpot(level, spawn, taken);
                if (near == null) near = findFreeNear(level, spawn, 0, LAND_SPREAD, false, random);
                pos = near != null ? near : spreadFallback(spawn, i);
            }
            // Every placed root's column goes into taken, sea units included.
            taken.add(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()));

            double px = pos.m_123341_() + 0.5;
            double py = pos.m_123342_();
            double pz = pos.m_123343_() + 0.5;
            // riders with their mounts, passengers with their vehicle: everything appears together
            for (Entity entity : root.m_20199_().toList()) {
                entity.m_7678_(px, py, pz, travel.yaw, 0.0F);
            }

            // A root the level refuses is skipped, and the others still appear.
            if (!level.m_8860_(root)) {
                Main.LOGGER.warn("Recruits: could not put a travelling entity of {} back into the world at {}", travel.leader, pos);
                continue;
            }
            // let the recruits catch up on the time they were away
            for (Entity entity : root.m_20199_().toList()) {
                if (entity instanceof AbstractRecruitEntity recruit) {
                    recruit.catchUpAwayTime(away);
                }
                if (entity instanceof AbstractTravelEntity traveller && entity.m_20148_().equals(travel.leader)) {
                    leader = traveller;
                }
            }
        }

        // The packed record is dropped once every saved root was tried, whether or not each came
        // back.
        data.travels.remove(travel.leader);
        data.m_77762_();

        // Without the leader back in the world there is nothing to track or resume.
        if (leader == null) return;

        // track the leader as a walker again, not to be packed again right away
        SimulatedTravelSaveData.Walker walker = new SimulatedTravelSaveData.Walker(travel.dimension, leader.m_20183_());
        walker.lastSeen = now;
        // UNPACK_DWELL (100 ticks, 5 s) stops track from packing the group again right after it
        // appeared.
        walker.noPackBefore = now + UNPACK_DWELL;
        data.walkers.put(travel.leader, walker);

        // carry on with the same plan and destination
        leader.resumeTravel(travel.plan);

        Main.LOGGER.debug("Recruits travel: {} is back in the world at {} after {} s",
                leader.m_7755_().getString(), spawn, away / 20);
    }

    /** where to put the group back: its current point if it arrived there, otherwise a free spot near its position. */
    @Nullable
    private static BlockPos findSpawnPos(ServerLevel level, SimulatedTravel travel) {
        boolean water = travel.plan.water;
        BlockPos center = BlockPos.m_274561_(travel.x, travel.y, travel.z);
        // a group that reached a followed player appears a bit away from him
        boolean atTargetPlayer = travel.atDestination && travel.plan.followsPlayer();
        // a group that reached a point (not a target) appears right on it when there is room
        if (travel.atDestination && !travel.plan.followsTarget()) {
            // A reached route or journey point is used directly when its chunk is loaded and there
            // is room. Otherwise the search falls back to the simulated position.
            BlockPos point = travel.plan.currentPoint();
            if (point != null && level.m_46805_(point)) {
                if (isFree(level, point.m_7494_(), water)) return point.m_7494_();
                if (isFree(level, point, water)) return point;
            }
        }
        // The search band runs 0..6 blocks by land and 0..10 at sea. Beside a followed player it
        // runs 16..22 by land or 16..26 at sea.
        int min = atTargetPlayer ? MIN_APPEAR_AT_TARGET : 0;
        BlockPos free = findFreeNear(level, center, min, min + (water ? 10 : 6), water, level.m_213780_());
        // Only a group at its destination is forced to appear. One on the way gets null, and
        // unpack sets a skip.
        if (free == null && travel.atDestination) {
            // at the destination it has to appear somewhere: the surface, or the position itself
            BlockPos fallback = surface(level, center, water);
            return fallback != null ? fallback : center;
        }
        return free;
    }

    /** rings around the arrival point for land units: the nearest dry, free column not taken yet. */
    @Nullable
    private static BlockPos freeSpot(ServerLevel level, BlockPos center, Set<Long> taken) {
        // Rings are square: ring r holds the columns whose larger offset is exactly r, 8 * r of
        // them. Up to LAND_SPREAD 12 that is 625 columns in all.
        for (int ring = 0; ring <= LAND_SPREAD; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    BlockPos pos = surface(level, center.m_7918_(dx, 0, dz), false);
                    if (pos == null || !isFree(level, pos, false)) continue;
                    if (taken.contains(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()))) continue;
                    return pos;
                }
            }
        }
        return null;
    }

    /** deterministic offsets on a 7x7 grid around a point when nothing free could be found at all. */
    private static BlockPos spreadFallback(BlockPos spawn, int index) {
        // Index 0 goes to (-3, -3) and index 10 to (0, -2). From index 49 the offsets repeat.
        int side = 7;
        return spawn.m_7918_(index % side - side / 2, 0, (index / side) % side - side / 2);
    }

    @Nullable
    private static BlockPos findFreeNear(ServerLevel level, BlockPos center, int min, int max, boolean water, RandomSource random) {
        for (int i = 0; i < 16; i++) {
            int dx = 0;
            int dz = 0;
            // With min 0 the first try is the center itself. Every later try, and all of them when
            // min > 0, picks a random offset in [-max, max]. Tries inside the min band are thrown
            // away but still count toward the 16.
            if (i > 0 || min > 0) {
                dx = random.m_188503_(max * 2 + 1) - max;
                dz = random.m_188503_(max * 2 + 1) - max;
                if (Math.max(Math.abs(dx), Math.abs(dz)) < min) continue;
            }
            BlockPos pos = surface(level, center.m_7918_(dx, 0, dz), water);
            if (pos != null && isFree(level, pos, water)) return pos;
        }
        return null;
    }

    @Nullable
    private static BlockPos surface(ServerLevel level, BlockPos column, boolean water) {
        if (!level.m_46805_(column)) return null; // no guess without a loaded chunk
        if (!level.m_6042_().f_63856_()) {
            // At sea the WORLD_SURFACE heightmap is used and by land MOTION_BLOCKING_NO_LEAVES, so
            // land units are not set on top of leaves.
            return level.m_5452_(water ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        }
        // with a ceiling the heightmap is useless: search up and down for free space instead
        for (int d = 0; d <= 24; d++) {
            // Up is tried before down at each distance, up to 24 blocks each way, 49 heights at
            // most.
            if (isFree(level, column.m_6630_(d), water)) return column.m_6630_(d);
            if (isFree(level, column.m_6625_(d), water)) return column.m_6625_(d);
        }
        return null;
    }

    /** room for one unit, with solid dry ground for land units or open water for sea units. */
    private static boolean isFree(Level level, BlockPos pos, boolean water) {
        boolean open = level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_();
        // A sea spot needs the tagged fluid one lower at the spot and at four points 3 blocks out,
        // so a vessel is not placed in a tiny pool.
        if (water) {
            // water below and 3 blocks off to each side
            return open && level.m_6425_(pos).m_76178_()
                    && level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(pos.m_7918_(3, -1, 0)).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(pos.m_7918_(-3, -1, 0)).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(pos.m_7918_(0, -1, 3)).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(pos.m_7918_(0, -1, -3)).m_205070_(FluidTags.f_13131_);
        }
        // land units need solid ground and no fluid
        if (!level.m_8055_(pos.m_7495_()).m_280296_()) return false;
        return open && level.m_6425_(pos).m_76178_() && level.m_6425_(pos.m_7495_()).m_76178_();
    }

    private static long gameTime(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /** describes all groups travelling out of the world and all travelling leaders walking in the world. */
    public List<Component> describe(MinecraftServer server) {
        List<Component> lines = new ArrayList<>();
        if (data == null) {
            lines.add(Component.m_237113_("Simulated travel is not loaded.").m_130940_(ChatFormatting.RED));
            return lines;
        }

        long now = gameTime(server);
        lines.add(Component.m_237113_("Out of the world: " + data.travels.size()).m_130940_(ChatFormatting.GOLD));
        for (SimulatedTravel travel : data.travels.values()) {
            CompoundTag first = travel.entities.isEmpty() ? null : travel.entities.get(0);
            MutableComponent line = Component.m_237113_("- ")
                    .m_7220_(nameOf(first, travel.leader).m_6881_().m_130940_(ChatFormatting.AQUA));
            line.m_7220_(Component.m_237113_(" (" + ownerName(server, travel.owner) + ")").m_130940_(ChatFormatting.GRAY));
            line.m_130946_(" ").m_7220_(position(travel.dimension, travel.x, travel.y, travel.z));
            line.m_7220_(Component.m_237113_(String.format(Locale.ROOT, " %.1f b/s, %d units, away %ds",
                            travel.speed, travel.entities.size(), Math.max(0L, now - travel.packedAt) / 20))
                    .m_130940_(ChatFormatting.GRAY));
            lines.add(line);
            lines.add(Component.m_237113_("    " + describe(server, travel.plan)
                            + (travel.atDestination ? ", at destination" : "")
                            + (travel.skip > 0 ? String.format(Locale.ROOT, ", skip %.0f", travel.skip) : ""))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        lines.add(Component.m_237113_("Walking in the world: " + data.walkers.size()).m_130940_(ChatFormatting.GOLD));
        for (Map.Entry<UUID, SimulatedTravelSaveData.Walker> entry : data.walkers.entrySet()) {
            SimulatedTravelSaveData.Walker walker = entry.getValue();
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, walker.dimension));
            Entity entity = level == null ? null : level.m_8791_(entry.getKey());
            MutableComponent line = Component.m_237113_("- ");
            if (entity != null) {
                line.m_7220_(entity.m_7755_().m_6881_().m_130940_(ChatFormatting.AQUA));
                UUID owner = entity instanceof AbstractRecruitEntity recruit ? recruit.getOwnerUUID() : null;
                line.m_7220_(Component.m_237113_(" (" + ownerName(server, owner) + ")").m_130940_(ChatFormatting.GRAY));
                line.m_130946_(" ").m_7220_(position(walker.dimension, entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
            } else {
                line.m_7220_(Component.m_237113_(entry.getKey().toString()).m_130940_(ChatFormatting.AQUA));
                line.m_130946_(" ").m_7220_(position(walker.dimension, walker.pos.m_123341_(), walker.pos.m_123342_(), walker.pos.m_123343_()));
                line.m_7220_(Component.m_237113_(" not loaded").m_130940_(ChatFormatting.RED));
            }
            line.m_7220_(Component.m_237113_(String.format(Locale.ROOT, ", seen %ds ago", Math.max(0L, now - walker.lastSeen) / 20))
                    .m_130940_(ChatFormatting.GRAY));
            lines.add(line);
            if (entity instanceof AbstractTravelEntity traveller && traveller.getTravelPlan() != null) {
                lines.add(Component.m_237113_("    " + describe(server, traveller.getTravelPlan())).m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
        return lines;
    }

    /** a short text of what a plan heads for and its state. */
    private static String describe(MinecraftServer server, TravelPlan plan) {
        StringBuilder text = new StringBuilder();
        if (plan.targetPlayer != null) {
            text.append("to player ").append(ownerName(server, plan.targetPlayer));
        } else if (plan.targetCompanion != null) {
            text.append("to companion ").append(plan.targetCompanion);
        } else if (plan.route) {
            text.append(plan.cycle ? "route (cycle)" : "route (back and forth)");
        } else {
            text.append("journey");
        }
        text.append(plan.water ? ", by sea" : ", by land");
        BlockPos point = plan.currentPoint();
        if (!plan.points.isEmpty()) {
            // Points are shown one-based: index 0 of three reads 1/3.
            text.append(", point ").append(plan.index + 1).append("/").append(plan.points.size());
            if (point != null) {
                text.append(" at ").append(point.m_123341_()).append(" ").append(point.m_123342_())
                        .append(" ").append(point.m_123343_());
            }
        }
        if (plan.waiting) text.append(", waiting");
        if (plan.returning) text.append(", returning");
        if (plan.isWaitingForTarget()) text.append(", target gone");
        if (plan.targetLost) text.append(", target lost");
        if (plan.turnedBack) text.append(", turned back");
        if (plan.sea != null) {
            text.append(", way of ").append(plan.sea.legs()).append(" legs");
        } else {
            text.append(", no way yet");
        }
        return text.toString();
    }

    /** unit name from its saved tag: the custom name, else the entity type, else the UUID. */
    private static Component nameOf(@Nullable CompoundTag tag, UUID fallback) {
        if (tag != null && tag.m_128441_("CustomName")) {
            try {
                Component name = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
                if (name != null) return name;
            } catch (RuntimeException ignored) {
                // a broken custom name must not stop the overview
            }
        }
        if (tag != null && tag.m_128441_("id")) {
            EntityType<?> type = EntityType.m_20632_(tag.m_128461_("id")).orElse(null);
            if (type != null) return type.m_20676_();
        }
        return Component.m_237113_(fallback.toString());
    }

    private static String ownerName(MinecraftServer server, @Nullable UUID owner) {
        if (owner == null) return "no owner";
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player != null) return player.m_36316_().getName();
        // An offline owner is looked up in the server's stored profiles when there are any;
        // otherwise the UUID is shown.
        return server.m_129927_() == null ? owner.toString()
                : server.m_129927_().m_11002_(owner).map(GameProfile::getName).orElse(owner.toString());
    }

    /** the position as text with a click to suggest a teleport command there. */
    private static Component position(ResourceLocation dimension, double x, double y, double z) {
        String text = String.format(Locale.ROOT, "%d %d %d", (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        String command = "/execute in " + dimension + " run tp @s " + text;
        // Only the path is compared, so any dimension whose path is overworld shows no suffix.
        return Component.m_237113_("[" + text + (dimension.m_135815_().equals("overworld") ? "" : " " + dimension.m_135815_()) + "]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    /** the radius in blocks within which the group's entities are tracked by players. */
    private static int watchRange(ServerLevel level, List<Entity> roots) {
        int range = 0;
        for (Entity root : roots) {
            for (Entity entity : root.m_20199_().toList()) {
                // Each entity's value is multiplied by 16: 10 gives 160 blocks. The result is then
                // capped at the view distance times 16, so 8 gives 128.
                range = Math.max(range, entity.m_6095_().m_20681_() * 16);
            }
        }
        // never further than the server's view distance
        return Math.min(range, level.m_7654_().m_6846_().m_11312_() * 16);
    }

    private static boolean anyPlayerWithin(ServerLevel level, List<Entity> roots, double range) {
        for (Entity root : roots) {
            if (anyPlayerWithin(level, root.m_20185_(), root.m_20189_(), range)) return true;
        }
        return false;
    }

    /** are there players within {@code range} blocks of (x, z)? */
    private static boolean anyPlayerWithin(ServerLevel level, double x, double z, double range) {
        // Distance is horizontal only and the edge is inclusive. Squares are compared: a range of
        // 48 is tested against 2304.
        double rangeSqr = range * range;
        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            if (dx * dx + dz * dz <= rangeSqr) return true;
        }
        return false;
    }
}
