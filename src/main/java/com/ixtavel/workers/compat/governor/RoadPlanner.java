/*
 * Keeps a village's road network as a compound of tile keys to tile states and turns planned tiles
 * into road builds. next migrates the grid, replans through plan when asked or when no "roads"
 * exist, then takes the planned tile nearest the centre. It grows the longest straight run at one
 * height from that tile and starts one build, marking the run's tiles BUILDING. onBuildEnded later
 * sets them to BUILT, or back to PLANNED. Player commands edit "playerRoads", "noRoad" and "roads"
 * and usually set "replan" so that the next call plans again.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The village's road network on a grid of TILE x TILE block tiles.
 * Tile states are kept in the metadata compound "roads" (key "x,z" -> tile state),
 * the grid size in "roadGrid".
 *
 *  plan: collects kept, adopted, layout and player-drawn tiles and connects work areas
 *        and gates to the network.
 *  next: starts at most one build per call, a straight run of planned tiles at one height.
 */
public final class RoadPlanner {

    /**
     * Edge of a tile in blocks: tile (x,z) covers blocks x*TILE to x*TILE+TILE-1. For example,
     * tile "3,-1" covers x 6..7 and z -2..-1.
     */
    static final int TILE = 2;
    /** Grid size assumed for villages without a stored "roadGrid". */
    private static final int OLD_TILE = 3;
    /**
     * plan checks this cap only before each connection path, so kept, adopted, layout and drawn
     * tiles, or one long path, can push the count past it.
     */
    private static final int MAX_TILES = 900;
    /**
     * A run holds at most this many tiles, counting the first one: 7 tiles, or 14 blocks along the
     * run.
     */
    private static final int MAX_SEGMENT = 7;
    /**
     * Passed to VillageLayout.search as the limit for every path that connects a work area or
     * gate.
     */
    private static final int MAX_CONNECT = 60;
    /** Most entries read from one player road command. */
    private static final int MAX_DRAWN = 256;

    /**
     * In ground, the highest column may stand at most this far above the tile's median, and
     * Terraform.maxCut may lower the limit further.
     */
    private static final int MAX_TILE_CUT = 3;
    /**
     * In ground, the lowest column may lie at most this far below the median, and
     * Terraform.maxFill may lower the limit further.
     */
    private static final int MAX_TILE_FILL = 2;

    /* Tile states in "roads". */
    static final int PLANNED = 0, BUILDING = 1, BUILT = 2, SKIPPED = 3;

    /**
     * Only static helpers; there are no instances.
     */
    private RoadPlanner() {
    }

    /** Plans or continues the road network and starts at most one road build; returns the status tag. */
    public static CompoundTag next(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                   CompoundTag builds, @Nullable String startReason, boolean mayStart,
                                   boolean replan, Map<Item, Integer> needs) {
        // Filled by state() with "state", "reason" and "arg"; "started" is added only when a build
        // begins.
        CompoundTag status = new CompoundTag();
        status.m_128359_("type", "road_net");
        // Must run before any key in "roads" is read. A changed grid removes "roads", which makes
        // the next line plan again.
        migrateGrid(md);

        // Without a road template nothing is planned or counted, and the tile states stay as they
        // are.
        TemplateInfo shape = GovernorProduction.chooseTemplate(inv.level, ctx, md, inv,
                BuildingType.ROAD, false);
        if (shape == null) {
            return state(status, SKIPPED, GovernorProduction.noTemplateReason(md, BuildingType.ROAD.getKey()), "");
        }

        BlockPos center = VillageLayout.center(ctx, inv);
        // A full plan runs only on replan or when no plan is stored; otherwise the stored tile
        // states are used and changed.
        CompoundTag roads = replan || !md.m_128441_("roads") ? plan(inv, md, center) : md.m_128469_("roads");

        // SKIPPED tiles count on neither side. For example, 3 BUILT, 4 PLANNED, 1 BUILDING and 2
        // SKIPPED give the progress "3/8".
        int built = 0, left = 0;
        for (String key : roads.m_128431_()) {
            int st = roads.m_128451_(key);
            if (st == BUILT) {
                built++;
            } else if (st == PLANNED || st == BUILDING) {
                left++;
            }
        }
        String progress = built + "/" + (built + left);
        // Nothing is left to do. "not_needed" when no tile was ever built, "done" otherwise.
        if (left == 0) {
            return state(status, PLANNED, built == 0 ? "not_needed" : "done", "");
        }

        // Any BUILDING tile means a road build is running, and then later blocking reasons are
        // hidden behind "road_building".
        boolean busy = false;
        for (String key : roads.m_128431_()) {
            if (roads.m_128451_(key) == BUILDING) {
                busy = true;
            }
        }

        // A new build is tried only when there is no start reason and starting is allowed;
        // otherwise the status comes from the checks after this block.
        if (startReason == null && mayStart) {
            CompoundTag tile = GovernorProduction.loadTemplate(shape);
            if (tile == null) {
                return blocked(status, busy, progress, "no_template", "");
            }

            /* Planned tiles nearest to the village centre first. */
            List<long[]> planned = new ArrayList<>();
            for (String key : roads.m_128431_()) {
                if (roads.m_128451_(key) == PLANNED) {
                    planned.add(parse(key));
                }
            }
            // Sorted by squared distance from the tile's middle block to the centre. With TILE 2,
            // middle(t) is t*2, so tile (3,-1) is measured from block x 6, z -2.
            planned.sort(Comparator.comparingDouble(t -> sqr(middle(t[0]) - center.m_123341_()) + sqr(middle(t[1]) - center.m_123343_())));
            // The first planned tile with usable ground ends the call, with a started build or a
            // blocking reason. Tiles without ground are set SKIPPED and the loop moves on.
            for (long[] first : planned) {
                Integer y = buildY(inv.level, roads, first);
                if (y == null) {
                    /* No buildable ground here. */
                    roads.m_128405_(key(first), SKIPPED);
                    continue;
                }
                List<long[]> run = new ArrayList<>();
                // Because the comparison below is strict, ties keep the earlier direction in the
                // order EAST, WEST, SOUTH, NORTH. A tile with no planned neighbour builds alone
                // facing EAST.
                Direction runDir = Direction.EAST;
                /* The longest straight run of planned tiles at the same height wins. */
                for (Direction d : new Direction[]{Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH}) {
                    List<long[]> r = new ArrayList<>();
                    r.add(first);
                    // Walks away from the first tile one step at a time. getInt gives 0 (PLANNED)
                    // for a missing key, so the contains check is what stops the run at tiles that
                    // are not in the plan.
                    for (int i = 1; i < MAX_SEGMENT; i++) {
                        long[] t = {first[0] + (long) d.m_122429_() * i, first[1] + (long) d.m_122431_() * i};
                        if (roads.m_128451_(key(t)) != PLANNED || !roads.m_128441_(key(t))) {
                            break;
                        }
                        Integer ty = buildY(inv.level, roads, t);
                        // The whole run is placed at one y, so every tile in it must share the
                        // first tile's build height.
                        if (ty == null || ty.intValue() != y.intValue()) {
                            break;
                        }
                        r.add(t);
                    }
                    if (r.size() > run.size()) {
                        run = r;
                        runDir = d;
                    }
                }

                /* The tile template repeated once per tile of the run. */
                CompoundTag blueprint = repeat(tile, run.size());
                int width = blueprint.m_128451_("width");
                int depth = blueprint.m_128451_("depth");
                int minHeight = 1;
                // The height is at least 1, even for a template that stores 0 or none.
                int height = Math.max(minHeight, blueprint.m_128451_("height"));
                Direction right = runDir.m_122427_();
                int lx = (int) first[0] * TILE;
                int lz = (int) first[1] * TILE;
                // Picks the corner of the first tile where a build along runDir begins. Running
                // WEST from tile (3,5), the x step is -1, so posX is 7, the tile's highest x. posZ
                // then follows right's z step.
                int posX = start(lx, lx + TILE - 1, runDir.m_122429_(), right.m_122429_());
                int posZ = start(lz, lz + TILE - 1, runDir.m_122431_(), right.m_122431_());
                BlockPos pos = new BlockPos(posX, y, posZ);

                Map<Item, Integer> material = new LinkedHashMap<>();
                // A non-null result blocks the start. Whatever costProblem put in material is
                // added to needs and summed with earlier entries.
                String[] problem = GovernorProduction.costProblem(ctx, inv.level, blueprint, inv, material);
                if (problem != null) {
                    /* Report the missing materials as needs. */
                    for (Map.Entry<Item, Integer> need : material.entrySet()) {
                        needs.merge(need.getKey(), need.getValue(), Integer::sum);
                    }
                    // The plan is saved before every return, so tiles set SKIPPED earlier in this
                    // loop stay skipped.
                    md.m_128365_("roads", roads);
                    return blocked(status, busy, progress, problem[0], problem[1]);
                }
                // The build starts only once GovernorWalk reports the governor ready for this
                // position.
                if (!GovernorWalk.ready(ctx, pos)) {
                    md.m_128365_("roads", roads);
                    return blocked(status, busy, progress, "governor_walking", "");
                }
                BuildArea build = GovernorProduction.createArea(inv.level, ctx, inv, width, height, depth,
                        blueprint, false, true);
                // The area is created and started before payment. If payStarted reports a problem,
                // the tiles stay PLANNED and the blocking reason is returned.
                GovernorProduction.startBuild(inv.level, build, pos, runDir);
                String[] wallet = GovernorProduction.payStarted(ctx, build);
                if (wallet != null) {
                    md.m_128365_("roads", roads);
                    return blocked(status, busy, progress, wallet[0], wallet[1]);
                }

                // The run's tiles become BUILDING and are listed in the build's metadata under the
                // area's id string, so onBuildEnded can later settle exactly these tiles.
                ListTag keys = new ListTag();
                for (long[] t : run) {
                    roads.m_128405_(key(t), BUILDING);
                    keys.add(StringTag.m_129297_(key(t)));
                }
                md.m_128365_("roads", roads);
                CompoundTag meta = new CompoundTag();
                meta.m_128359_("type", "road");
                meta.m_128365_("tiles", keys);
                meta.m_128356_("day", ctx.getDay());
                builds.m_128365_(build.m_20148_().toString(), meta);
                status.m_128379_("started", true);
                return state(status, BUILDING, "road_building", progress);
            }
            // Every planned tile lacked usable ground and is now SKIPPED.
            md.m_128365_("roads", roads);
            return blocked(status, busy, progress, "no_site", "");
        }
        // No start was tried. A running build is reported first, then the caller's start reason
        // with state 2, else state 4 "road_later".
        if (busy) {
            return state(status, BUILDING, "road_building", progress);
        }
        if (startReason != null) {
            return state(status, 2, startReason, "");
        }
        return state(status, 4, "road_later", progress);
    }

    /** While a road is already building, that is reported instead of the blocking reason. */
    private static CompoundTag blocked(CompoundTag status, boolean busy, String progress,
                                       String reason, String arg) {
        // With a build already running, the status stays "road_building" with progress, whatever
        // blocked the new start.
        if (busy) {
            return state(status, BUILDING, "road_building", progress);
        }
        return state(status, 2, reason, arg);
    }

    /** A road build ended: its tiles become built, or planned again if it did not finish. */
    public static void onBuildEnded(CompoundTag md, CompoundTag meta, boolean completed) {
        // Type 8 reads the list as string tags. Only keys still in the plan are updated, so tiles
        // removed while building are not added back. An unfinished build makes its tiles PLANNED
        // for a retry.
        CompoundTag roads = md.m_128469_("roads");
        ListTag tiles = meta.m_128437_("tiles", 8);
        for (int i = 0; i < tiles.size(); i++) {
            String key = tiles.m_128778_(i);
            if (roads.m_128441_(key)) {
                roads.m_128405_(key, completed ? BUILT : PLANNED);
            }
        }
        md.m_128365_("roads", roads);
    }

    // --- Planning ----------------------------------------------------------

    private static CompoundTag plan(ClaimInventory inv, CompoundTag md, BlockPos center) {
        // The new plan is filled in priority order: kept tiles, adopted roads, layout net, drawn
        // tiles, then connection paths. Each later source skips keys that are already present.
        CompoundTag old = md.m_128469_("roads");
        CompoundTag roads = new CompoundTag();
        /* Tiles the player ordered removed. */
        Set<String> struck = md.m_128469_("noRoad").m_128431_();

        // existing holds the road tiles found by ClaimScan, and player holds the roads adopted
        // through VillageLayout.
        Map<String, Integer> existing = ClaimScan.roadTiles(md);
        Map<String, Integer> player = VillageLayout.adoptedRoads(md);

        /* Keep built and building tiles inside the claim, except built tiles the scan
           finds that are not adopted. */
        for (String key : old.m_128431_()) {
            int st = old.m_128451_(key);
            // A BUILT tile is dropped when the scan finds it but it is not adopted; adopted ones
            // return in the next loop. PLANNED and SKIPPED tiles are not kept here, and tiles
            // outside the claim are dropped.
            if (st == BUILT && existing.containsKey(key) && !player.containsKey(key)
                || (st != BUILT && st != BUILDING) || !inClaim(inv, parse(key))) {
                continue;
            }
            roads.m_128405_(key, st);
        }
        /* Adopted roads inside the claim. */
        for (Map.Entry<String, Integer> entry : player.entrySet()) {
            String key = entry.getKey();
            if (roads.m_128441_(key) || !inClaim(inv, parse(key))) {
                continue;
            }
            // An adopted road stored as BUILT is BUILT. Any other value takes the tile's previous
            // state through keep.
            roads.m_128405_(key, entry.getValue() == BUILT ? BUILT : keep(old, key));
        }
        // Layout net tiles are added unless the player ordered them removed through "noRoad".
        for (String key : md.m_128469_("layout").m_128469_("net").m_128431_()) {
            if (!roads.m_128441_(key) && !struck.contains(key)) {
                roads.m_128405_(key, keep(old, key));
            }
        }
        // Drawn tiles must lie in the claim. "noRoad" is not checked here, because drawing a tile
        // clears its removal.
        for (String key : md.m_128469_("playerRoads").m_128431_()) {
            if (!roads.m_128441_(key) && inClaim(inv, parse(key))) {
                roads.m_128405_(key, keep(old, key));
            }
        }
        md.m_128365_("roads", roads);

        /* Connect each work area, nearest to the centre first, to the network. */
        VillageLayout.Occupancy occupancy = new VillageLayout.Occupancy(md, inv);
        VillageLayout.Tiles tiles = new VillageLayout.Tiles(inv, occupancy);
        List<AbstractWorkAreaEntity> sources = new ArrayList<>();
        // Build and storage areas get no connection; all other work areas do.
        for (AbstractWorkAreaEntity area : inv.areas) {
            if (!(area instanceof BuildArea) && !(area instanceof StorageArea)) {
                sources.add(area);
            }
        }
        // The area nearest the village centre connects first, and later areas can then reach the
        // paths it added.
        sources.sort(Comparator.comparingDouble(a -> a.m_20275_(center.m_123341_(), center.m_123342_(), center.m_123343_())));
        for (AbstractWorkAreaEntity area : sources) {
            // The cap is checked once per area, so the last path added can go past MAX_TILES.
            if (roads.m_128440_() >= MAX_TILES) {
                break;
            }
            // An area with no ring tile of known height cannot be connected and is skipped.
            List<long[]> ring = around(tiles, area.getArea());
            if (ring.isEmpty()) {
                continue;
            }
            boolean connected = false;
            for (long[] t : ring) {
                // An area whose ring already touches the network needs no new path.
                if (occupancy.network.contains(key(t))) {
                    connected = true;
                }
            }
            if (connected) {
                continue;
            }
            // While the network is still empty, the seed tiles near the centre are the goal, so
            // the first path starts the network.
            Set<String> goal = occupancy.network.isEmpty() ? VillageLayout.seeds(tiles, center) : occupancy.network;
            if (goal.isEmpty()) {
                continue;
            }
            // A null result means no path was found within the limit, and the area stays
            // unconnected.
            List<long[]> path = VillageLayout.search(tiles, ring, null, goal, MAX_CONNECT);
            if (path == null) {
                continue;
            }
            for (long[] t : path) {
                String key = key(t);
                // Tiles already in the plan keep their state. New path tiles are added to
                // occupancy.network so that later areas and gates can end on them.
                if (roads.m_128441_(key)) {
                    continue;
                }
                roads.m_128405_(key, keep(old, key));
                occupancy.network.add(key);
            }
        }

        /* Connect the inside of each gate to the network. */
        ListTag gates = md.m_128437_("gateKeys", 8);
        // Gates run the same connection steps as areas, starting from the tiles just inside the
        // gate. The cap is checked before each gate.
        for (int i = 0; i < gates.size() && roads.m_128440_() < MAX_TILES; i++) {
            List<long[]> inside = insideGate(tiles, gates.m_128778_(i));
            if (inside.isEmpty()) {
                continue;
            }
            boolean connected = false;
            for (long[] t : inside) {
                if (occupancy.network.contains(key(t))) {
                    connected = true;
                }
            }
            if (connected) {
                continue;
            }
            Set<String> goal = occupancy.network.isEmpty() ? VillageLayout.seeds(tiles, center) : occupancy.network;
            if (goal.isEmpty()) {
                continue;
            }
            List<long[]> path = VillageLayout.search(tiles, inside, null, goal, MAX_CONNECT);
            if (path == null) {
                continue;
            }
            for (long[] t : path) {
                String key = key(t);
                if (roads.m_128441_(key)) {
                    continue;
                }
                roads.m_128405_(key, keep(old, key));
                occupancy.network.add(key);
            }
        }

        // Saved again so that the connection paths are stored with the rest of the plan.
        md.m_128365_("roads", roads);
        return roads;
    }

    /** Tiles with known height just inside a gate, from the first row (4 to 9 blocks
     *  inward from the wall side) that has any. */
    private static List<long[]> insideGate(VillageLayout.Tiles tiles, String key) {
        // An unreadable gate key gives an empty list, and the caller then skips that gate.
        Object[] gate = WallPlanner.parseGate(key);
        List<long[]> inside = new ArrayList<>();
        if (gate == null) {
            return inside;
        }
        ChunkPos chunk = (ChunkPos) gate[0];
        Direction side = (Direction) gate[1];
        double[] origin = WallPlanner.sideMiddle(chunk, side);
        Set<String> seen = new HashSet<>();
        // Rows 4 to 9 blocks inward, each 5 lanes wide (-2..2). Several blocks fall in the same
        // tile, so seen adds each tile once. The search stops at the first row with any tile of
        // known height.
        for (int depth = TILE * 2; depth <= TILE * 4 + 1; depth++) {
            for (int lane = -TILE; lane <= TILE; lane++) {
                Direction ahead = side.m_122427_();
                // Steps against the wall side to go inward and along ahead to go across. With side
                // EAST, depth 4 moves 4 blocks toward lower x from the side's middle.
                int x = (int) Math.floor(origin[0] - side.m_122429_() * depth + ahead.m_122429_() * lane);
                int z = (int) Math.floor(origin[1] - side.m_122431_() * depth + ahead.m_122431_() * lane);
                long[] tile = tileOf(x, z);
                // Integer.MIN_VALUE from tiles.height marks a tile of unknown height.
                if (seen.add(key(tile)) && tiles.height(tile[0], tile[1]) != Integer.MIN_VALUE) {
                    inside.add(tile);
                }
            }
            if (!inside.isEmpty()) {
                break;
            }
        }
        return inside;
    }

    /** The tile's previous state, skipped tiles become planned again. */
    private static int keep(CompoundTag old, String key) {
        // A new tile is PLANNED. A SKIPPED tile becomes PLANNED again, so a replan retries ground
        // that was unusable before. BUILT and BUILDING tiles keep their state.
        if (!old.m_128441_(key)) {
            return PLANNED;
        }
        int st = old.m_128451_(key);
        return st == SKIPPED ? PLANNED : st;
    }

    /** Tiles with known height on the ring just outside an area's box. */
    private static List<long[]> around(VillageLayout.Tiles tiles, AABB box) {
        List<long[]> ring = new ArrayList<>();
        // One block of margin below and one above the box, turned into tiles. For a box from x
        // 10.0 to 15.0: x0 = floorDiv(8,2) = 4 and x1 = floorDiv(16,2) = 8, while the box's blocks
        // 10..14 lie in tiles 5..7.
        long x0 = Math.floorDiv((int) Math.floor(box.f_82288_) - 2, TILE);
        long x1 = Math.floorDiv((int) Math.ceil(box.f_82291_) + 1, TILE);
        long z0 = Math.floorDiv((int) Math.floor(box.f_82290_) - 2, TILE);
        long z1 = Math.floorDiv((int) Math.ceil(box.f_82293_) + 1, TILE);
        for (long x = x0; x <= x1; x++) {
            for (long z = z0; z <= z1; z++) {
                // Only the border of that tile rectangle is kept, so the ring lies just outside
                // the area.
                if (x == x0 || x == x1 || z == z0 || z == z1) {
                    if (tiles.height(x, z) != Integer.MIN_VALUE) {
                        ring.add(new long[]{x, z});
                    }
                }
            }
        }
        return ring;
    }

    private static boolean inClaim(ClaimInventory inv, long[] tile) {
        // Both opposite corners of the tile must be in claimed chunks. With TILE 2 a tile starts
        // on an even block, so it never crosses a 16-block chunk edge: tile 7 covers 14..15 in
        // chunk 0, and tile 8 covers 16..17 in chunk 1.
        int x0 = (int) tile[0] * TILE;
        int z0 = (int) tile[1] * TILE;
        return inv.containsChunk(x0 >> 4, z0 >> 4) && inv.containsChunk((x0 + TILE - 1) >> 4, (z0 + TILE - 1) >> 4);
    }

    // --- Action ------------------------------------------------------------

    /** The height to build the tile at, or null where there is no usable ground. It stays
     *  within one block of the ground and at most one above the lowest neighbouring road tile. */
    @Nullable
    private static Integer buildY(ServerLevel level, CompoundTag roads, long[] tile) {
        // Only neighbours in the plan that are not SKIPPED are counted, whatever their build
        // state.
        Integer y = ground(level, tile);
        if (y == null) {
            return null;
        }
        int below = Integer.MAX_VALUE;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            long[] neighbour = {tile[0] + side.m_122429_(), tile[1] + side.m_122431_()};
            String key = key(neighbour);
            if (roads.m_128441_(key) && roads.m_128451_(key) != SKIPPED) {
                Integer ground = ground(level, neighbour);
                if (ground != null) {
                    below = Math.min(below, ground);
                }
            }
        }
        if (below == Integer.MAX_VALUE) {
            return y;
        }
        // The result is always y or y-1. With ground 70 and lowest neighbour 65: min(70,66) = 66,
        // max(69,66) = 69. With the lowest neighbour at 72: min(70,73) = 70, so 70.
        return Math.max(y - 1, Math.min(y, below + 1));
    }

    @Nullable
    static Integer surfaceY(ServerLevel level, long[] tile) {
        // Reads the tile's ground height without the neighbour adjustment of buildY; orderRemoval
        // uses it.
        return ground(level, tile);
    }

    /** The median surface height of the tile, or null if a column is unloaded, in big water,
     *  not natural ground or road surface, covered, or the tile is too uneven to level. */
    @Nullable
    private static Integer ground(ServerLevel level, long[] tile) {
        int x0 = (int) tile[0] * TILE;
        int z0 = (int) tile[1] * TILE;
        List<Integer> surfaces = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every column of the tile must pass each test below; one failing column makes the whole
        // tile unusable.
        SiteFinder.WaterBodies bodies = new SiteFinder.WaterBodies(level);
        for (int dx = 0; dx < TILE; dx++) {
            for (int dz = 0; dz < TILE; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    return null;
                }
                if (bodies.isBig(x, z)) {
                    return null;
                }
                // The heightmap gives the first free y, so minus one is the top solid block, with
                // leaves ignored.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                /* Step down past tagged blocks and fluids to the ground below. */
                while ((state.m_204336_(BlockTags.f_13106_)
                        || !state.m_60819_().m_76178_()
                        || state.m_204336_(BlockTags.f_13047_))
                        && y > level.m_141937_()) {
                    y--;
                    state = level.m_8055_(pos.m_122178_(x, y, z));
                }
                // The block reached must be natural ground or an existing road surface.
                if (!SiteFinder.isNaturalGround(state) && !ClaimScan.isRoadSurface(state)) {
                    return null;
                }
                // The block above the surface must be free, or the tile counts as covered.
                if (!SiteFinder.isFreeAbove(level.m_8055_(pos.m_122178_(x, y + 1, z)))) {
                    return null;
                }
                surfaces.add(y);
            }
        }
        Collections.sort(surfaces);
        // The median is the lower middle value. With TILE 2 there are 4 surfaces, so index 1 is
        // used. For 64,65,65,68 it is 65: 68-65 = 3 is within the cut and 65-64 = 1 is within the
        // fill. A top of 69 would give null.
        int y = surfaces.get((surfaces.size() - 1) / 2);
        int maxCut = Math.min(MAX_TILE_CUT, Terraform.maxCut());
        int maxFill = Math.min(MAX_TILE_FILL, Terraform.maxFill());
        if (surfaces.get(surfaces.size() - 1) - y > maxCut || y - surfaces.get(0) > maxFill) {
            return null;
        }
        return y;
    }

    /** The tile template, cut to at most TILE x TILE, repeated {@code length} times along z. */
    private static CompoundTag repeat(CompoundTag tile, int length) {
        CompoundTag out = new CompoundTag();
        // Template blocks beyond TILE in x or z are dropped. The height is taken over without a
        // limit.
        int width = Math.min(TILE, tile.m_128451_("width"));
        int depth = Math.min(TILE, tile.m_128451_("depth"));
        out.m_128405_("width", width);
        out.m_128405_("height", tile.m_128451_("height"));
        out.m_128405_("depth", depth * length);
        out.m_128359_("facing", tile.m_128461_("facing"));
        ListTag blocks = new ListTag();
        for (int k = 0; k < length; k++) {
            // Type 10 reads compound tags. Copy k is moved depth*k along z: a depth of 2 and a
            // length of 3 give a depth of 6, with copies at z offsets 0, 2 and 4.
            for (Tag block : tile.m_128437_("blocks", 10)) {
                CompoundTag src = ((CompoundTag) block).m_6426_();
                if (src.m_128451_("x") < width && src.m_128451_("z") < depth) {
                    src.m_128405_("z", src.m_128451_("z") + depth * k);
                    blocks.add(src);
                }
            }
        }
        out.m_128365_("blocks", blocks);
        return out;
    }

    /** The start coordinate on one axis so that the build, facing along the run, covers the tile. */
    private static int start(int min, int max, int axisStep, int laneStep) {
        // Along the run's own axis, a positive step starts at the low edge and a negative step at
        // the high edge. On the other axis, right's step decides the edge.
        if (axisStep > 0) {
            return min;
        }
        if (axisStep < 0) {
            return max;
        }
        return laneStep > 0 ? min : max;
    }

    static int middle(long tile) {
        // The tile's first block plus (TILE-1)/2. With TILE 2 that adds 0, so tile -3 gives -6.
        return (int) tile * TILE + (TILE - 1) / 2;
    }

    // --- Player-drawn roads -------------------------------------------------

    /** Adds player-drawn tiles ("x,z;x,z;..."). Tiles outside the claim or without known
     *  ground off the network are ignored. Returns how many were accepted; any sets "replan". */
    static int addPlayerRoads(GovernorContext ctx, CompoundTag md, String points) {
        // Nothing happens without an owner, since the claim inventory is collected for that owner.
        if (points == null || points.isEmpty() || ctx.getOwner() == null) {
            return 0;
        }
        migrateGrid(md);
        ClaimInventory inv = ClaimInventory.collect(ctx.getLevel(), ctx.getClaim(), ctx.getOwner());
        VillageLayout.Occupancy occupancy = new VillageLayout.Occupancy(md, inv);
        VillageLayout.Tiles tiles = new VillageLayout.Tiles(inv, occupancy);
        CompoundTag drawn = md.m_128469_("playerRoads");
        CompoundTag roads = md.m_128469_("roads");
        int accepted = 0;
        String[] parts = points.split(";");
        // Entries past MAX_DRAWN are ignored. Bad entries count toward the limit too.
        for (int i = 0; i < parts.length && i < MAX_DRAWN; i++) {
            long[] tile;
            // Entries such as "a,b" or "5" make parse throw a RuntimeException and are skipped.
            try {
                tile = parse(parts[i]);
            } catch (RuntimeException bad) {
                continue;
            }
            String key = key(tile);
            if (!inClaim(inv, tile)) {
                continue;
            }
            // A tile already on the network is accepted even when its height is unknown.
            if (!occupancy.network.contains(key) && tiles.height(tile[0], tile[1]) == Integer.MIN_VALUE) {
                continue;
            }
            drawn.m_128405_(key, 1);
            /* Drawing a road lifts an earlier removal of the tile. */
            CompoundTag noRoad = md.m_128469_("noRoad");
            if (noRoad.m_128441_(key)) {
                noRoad.m_128473_(key);
                md.m_128365_("noRoad", noRoad);
            }
            // New or SKIPPED tiles become PLANNED. BUILT and BUILDING tiles keep their state, yet
            // still count as accepted.
            if (!roads.m_128441_(key) || roads.m_128451_(key) == SKIPPED) {
                roads.m_128405_(key, PLANNED);
            }
            accepted++;
        }
        md.m_128365_("playerRoads", drawn);
        md.m_128365_("roads", roads);
        if (accepted > 0) {
            // The next call to next runs plan, which then connects the drawn tiles.
            md.m_128379_("replan", true);
        }
        return accepted;
    }

    /** Orders a road tile torn down. Null on success, otherwise the problem. */
    @Nullable
    static String orderRemoval(GovernorContext ctx, CompoundTag md, String key) {
        long[] tile;
        try {
            tile = parse(key);
        } catch (RuntimeException bad) {
            return "invalid";
        }
        // A tile without usable ground is reported as "invalid", just like a malformed key.
        Integer y = surfaceY(ctx.getLevel(), tile);
        if (y == null) {
            return "invalid";
        }
        int x0 = (int) tile[0] * TILE;
        int z0 = (int) tile[1] * TILE;
        // The inclusive block rectangle of the tile at its surface height is passed on. A problem
        // reported here leaves "noRoad" and the plan untouched.
        String problem = GovernorDemolish.orderRoad(ctx, md, new int[]{x0, z0, x0 + TILE - 1, z0 + TILE - 1}, key(tile), y);
        if (problem != null) {
            return problem;
        }
        CompoundTag noRoad = md.m_128469_("noRoad");
        // Marking the tile in "noRoad" stops plan from adding it back from the layout net.
        noRoad.m_128405_(key(tile), 1);
        md.m_128365_("noRoad", noRoad);
        /* Planned or skipped tiles leave the plan right away. */
        CompoundTag roads = md.m_128469_("roads");
        // Only PLANNED and SKIPPED tiles are dropped now. BUILDING and BUILT tiles stay until
        // onRemoved runs.
        if (roads.m_128441_(key(tile)) && (roads.m_128451_(key(tile)) == PLANNED || roads.m_128451_(key(tile)) == SKIPPED)) {
            roads.m_128473_(key(tile));
        }
        md.m_128365_("roads", roads);
        return null;
    }

    /** A removal was undone: the tile may be planned again. */
    static void onRemovalUndone(CompoundTag md, String key) {
        // Clearing the mark lets the layout net add the tile again at the replan.
        CompoundTag noRoad = md.m_128469_("noRoad");
        noRoad.m_128473_(key);
        md.m_128365_("noRoad", noRoad);
        md.m_128379_("replan", true);
    }

    /** A road tile was removed: it leaves the plan, the drawn roads and the layout net. */
    static void onRemoved(CompoundTag md, String key) {
        // The tile is cleared from every source that plan reads except adopted roads. The "noRoad"
        // mark keeps the layout from bringing it back.
        CompoundTag roads = md.m_128469_("roads");
        roads.m_128473_(key);
        md.m_128365_("roads", roads);
        CompoundTag drawn = md.m_128469_("playerRoads");
        drawn.m_128473_(key);
        md.m_128365_("playerRoads", drawn);
        CompoundTag layout = md.m_128469_("layout");
        CompoundTag net = layout.m_128469_("net");
        net.m_128473_(key);
        layout.m_128365_("net", net);
        md.m_128365_("layout", layout);
        CompoundTag noRoad = md.m_128469_("noRoad");
        noRoad.m_128405_(key, 1);
        md.m_128365_("noRoad", noRoad);
        md.m_128379_("replan", true);
    }

    /**
     * Only a tile the player drew can be removed this way, and only while it is PLANNED, SKIPPED
     * or not in the plan. BUILDING and BUILT tiles return false.
     */
    static boolean removePlayerRoad(CompoundTag md, String key) {
        CompoundTag drawn = md.m_128469_("playerRoads");
        if (key == null || !drawn.m_128441_(key)) {
            return false;
        }
        CompoundTag roads = md.m_128469_("roads");
        if (roads.m_128441_(key) && roads.m_128451_(key) != PLANNED && roads.m_128451_(key) != SKIPPED) {
            return false;
        }
        drawn.m_128473_(key);
        roads.m_128473_(key);
        md.m_128365_("playerRoads", drawn);
        md.m_128365_("roads", roads);
        md.m_128379_("replan", true);
        return true;
    }

    // --- Migration and geometry --------------------------------------------

    /** Moves a village from an older road grid to TILE: drops the roads and the layout net,
     *  keeps only used or player plots, maps them to the new grid and asks for a replan. */
    static void migrateGrid(CompoundTag md) {
        // A village with no "roadGrid" is treated as having the old 3-block grid. Once the grid
        // matches, later calls return at once.
        int grid = md.m_128441_("roadGrid") ? md.m_128451_("roadGrid") : OLD_TILE;
        if (grid == TILE) {
            return;
        }
        md.m_128405_("roadGrid", TILE);
        // Dropping "roads" makes the next call to next plan from scratch on the new grid.
        md.m_128473_("roads");
        CompoundTag layout = md.m_128469_("layout");
        layout.m_128473_("net");
        ListTag plots = layout.m_128437_("plots", 10);
        ListTag kept = new ListTag();
        for (int i = 0; i < plots.size(); i++) {
            CompoundTag p = plots.m_128728_(i);
            int state = p.m_128451_("state");
            // Plots are kept when their state is not 0 or when they are player plots. For state 2,
            // "box" is computed on the old grid before the tile key changes.
            if (state != 0 || p.m_128471_("player")) {
                long[] oldTile = parse(p.m_128461_("tile"));
                Direction fac = Direction.m_122407_(p.m_128451_("facing"));
                if (state == 2) {
                    p.m_128385_("box", VillageLayout.rect(oldTile, fac, p.m_128451_("size"), p.m_128451_("size"), grid));
                }
                // The middle block of the old tile is mapped to a new tile. Grid 3, old tile
                // (4,-2): x = 13 and z = -5, which gives the new tile (6,-3).
                int x = (int) oldTile[0] * grid + (grid - 1) / 2;
                int z = (int) oldTile[1] * grid + (grid - 1) / 2;
                p.m_128359_("tile", key(tileOf(x, z)));
                kept.add(p);
            }
        }
        layout.m_128365_("plots", kept);
        md.m_128365_("layout", layout);
        md.m_128379_("replan", true);
    }

    static long[] tileOf(int x, int z) {
        // floorDiv rounds toward negative infinity, so block -1 lies in tile -1 and not tile 0.
        return new long[]{Math.floorDiv(x, TILE), Math.floorDiv(z, TILE)};
    }

    static String key(long[] tile) {
        return tile[0] + "," + tile[1];
    }

    static long[] parse(String key) {
        // Throws on a missing part or a non-number. Callers that take player input catch the
        // RuntimeException.
        String[] part = key.split(",");
        return new long[]{Long.parseLong(part[0]), Long.parseLong(part[1])};
    }

    private static double sqr(double v) {
        return v * v;
    }

    private static CompoundTag state(CompoundTag status, int code, String reason, String arg) {
        // State codes: PLANNED, BUILDING and SKIPPED come from the constants, and 2 and 4 are
        // passed as plain numbers.
        status.m_128405_("state", code);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
        return status;
    }
}
