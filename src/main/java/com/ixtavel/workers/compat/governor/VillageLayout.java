package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * The village plan: plots beside the road net (md "layout": "plots", "net", "nextId"), their
 * terraform ("shaping") builds, and the geometry the planners and the plan tab share.
 * A plot is {id, step, tile, facing, size, box, state 0 planned / 1 shaping / 2 built, player,
 * shaped, area}. Only the geometry helpers are used on the client.
 */
public final class VillageLayout {

    /** Plot sides in blocks of the plan tab's S, M and L sizes. */
    public static final int[] PLOT_SIZES = {8, 12, 16};

    /** Road tiles of the net tried per plot search, nearest the centre first. */
    private static final int MAX_TRIED = 400;

    private VillageLayout() {
    }

    // --- centre, roads -------------------------------------------------------------------------

    /** The village centre: the town hall, else the first bell, else the claim's anchor. */
    public static BlockPos center(GovernorContext ctx, ClaimInventory inv) {
        CompoundTag md = ctx.getModuleData();
        if (md.m_128441_("townHall")) return BlockPos.m_122022_(md.m_128454_("townHall"));
        List<BlockPos> bells = GovernorManager.findBells(ctx.getLevel(), ctx.getClaim());
        return bells.isEmpty() ? inv.anchor() : bells.get(0);
    }

    /** Scanned road tiles mostly covered by road: paved ones count as built, paths are to be surfaced. */
    public static Map<String, Integer> adoptedRoads(CompoundTag md) {
        Map<String, Integer> out = new HashMap<>();
        Map<String, Integer> weights = ClaimScan.roadWeights(md);
        for (Map.Entry<String, Integer> e : ClaimScan.roadTiles(md).entrySet()) {
            if (weights.getOrDefault(e.getKey(), 0) < 3) continue;
            out.put(e.getKey(), e.getValue() == ClaimScan.PAVED ? RoadPlanner.BUILT : RoadPlanner.PLANNED);
        }
        return out;
    }

    /** The known tiles nearest the centre tile (within 8 tiles), where a new net starts. */
    public static Set<String> seeds(Tiles tiles, BlockPos center) {
        Set<String> out = new HashSet<>();
        long[] c = RoadPlanner.tileOf(center.m_123341_(), center.m_123343_());
        for (int r = 0; r <= 8 && out.isEmpty(); r++) {
            for (long x = c[0] - r; x <= c[0] + r; x++) {
                for (long z = c[1] - r; z <= c[1] + r; z++) {
                    if (Math.max(Math.abs(x - c[0]), Math.abs(z - c[1])) == r && tiles.height(x, z) != Integer.MIN_VALUE) {
                        out.add(x + "," + z);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Shortest tile path (breadth first, one block of height per step) from one of the starts to
     * a goal tile, at most maxLen tiles long, start and goal included; null when there is none.
     */
    @Nullable
    public static List<long[]> search(Tiles tiles, List<long[]> starts, @Nullable Set<String> avoid,
                                      Set<String> goal, int maxLen) {
        Map<String, String> from = new HashMap<>();
        Map<String, Integer> depth = new HashMap<>();
        ArrayDeque<long[]> open = new ArrayDeque<>();
        for (long[] s : starts) {
            String k = RoadPlanner.key(s);
            if (goal.contains(k)) return new ArrayList<>(List.of(s));
            if (from.putIfAbsent(k, "") == null) { depth.put(k, 1); open.add(s); }
        }
        while (!open.isEmpty()) {
            long[] t = open.poll();
            String k = RoadPlanner.key(t);
            if (depth.get(k) >= maxLen) continue;
            int h = tiles.height(t[0], t[1]);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                long[] n = {t[0] + side.m_122429_(), t[1] + side.m_122431_()};
                String nk = RoadPlanner.key(n);
                if (from.containsKey(nk) || (avoid != null && avoid.contains(nk))) continue;
                int nh = tiles.height(n[0], n[1]);
                boolean end = goal.contains(nk);
                if (!end && (nh == Integer.MIN_VALUE || Math.abs(nh - h) > 1)) continue;
                from.put(nk, k);
                depth.put(nk, depth.get(k) + 1);
                if (end) {
                    List<long[]> path = new ArrayList<>();
                    for (String p = nk; !p.isEmpty(); p = from.get(p)) path.add(0, RoadPlanner.parse(p));
                    return path;
                }
                open.add(n);
            }
        }
        return null;
    }

    // --- geometry (client safe) ----------------------------------------------------------------

    /** A plot's inclusive block box {minX, minZ, maxX, maxZ}. */
    public static int[] rect(CompoundTag plot) {
        int[] box = plot.m_128465_("box");
        if (box.length == 4) return box;
        int size = plot.m_128451_("size");
        return rect(RoadPlanner.parse(plot.m_128461_("tile")), Direction.m_122407_(plot.m_128451_("facing")), size, size);
    }

    /** The footprint beside a road tile on its facing side: depth along facing, width centred across. */
    public static int[] rect(long[] tile, Direction facing, int width, int depth) {
        return rect(tile, facing, width, depth, 2);
    }

    public static int[] rect(long[] tile, Direction facing, int width, int depth, int grid) {
        int x0 = (int) tile[0] * grid, z0 = (int) tile[1] * grid;
        int across = (grid - width) / 2;
        return switch (facing) {
            case SOUTH -> new int[]{x0 + across, z0 + grid, x0 + across + width - 1, z0 + grid + depth - 1};
            case NORTH -> new int[]{x0 + across, z0 - depth, x0 + across + width - 1, z0 - 1};
            case EAST -> new int[]{x0 + grid, z0 + across, x0 + grid + depth - 1, z0 + across + width - 1};
            default -> new int[]{x0 - depth, z0 + across, x0 - 1, z0 + across + width - 1};
        };
    }

    public static int[] grow(int[] r, int n) {
        return new int[]{r[0] - n, r[1] - n, r[2] + n, r[3] + n};
    }

    /** A coastal box split along its facing: {land half at the back, water half in front}. */
    public static int[][] coastSplit(int[] box, Direction facing) {
        int[] land = box.clone(), water = box.clone();
        boolean alongX = facing.m_122434_() == Direction.Axis.X;
        int lo = alongX ? box[0] : box[1], hi = alongX ? box[2] : box[3];
        int cut = lo + (hi - lo + 1) / 2;
        boolean positive = (alongX ? facing.m_122429_() : facing.m_122431_()) > 0;
        int a = alongX ? 0 : 1;
        // The land half holds the first half along the facing: with facing south it is the north half.
        if (positive) { land[a + 2] = cut - 1; water[a] = cut; } else { water[a + 2] = hi - (cut - lo); land[a] = hi - (cut - lo) + 1; }
        return new int[][]{land, water};
    }

    /** Side of the square a work-area step takes; 0 for steps built from a template. */
    public static int areaSize(String step) {
        if (ProductionStep.FARM.getKey().equals(step)) return GovernorFields.FIELD_WIDTH;
        return ProductionStep.LUMBER.getKey().equals(step) ? GovernorFields.LUMBER_WIDTH : 0;
    }

    public static boolean isCoastal(String step) {
        return ProductionStep.FISHER.getKey().equals(step);
    }

    public static boolean insideClaim(ClaimInventory inv, int x0, int z0, int x1, int z1) {
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!inv.containsChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    // --- plots ---------------------------------------------------------------------------------

    private static ListTag plots(CompoundTag md) {
        return md.m_128469_("layout").m_128437_("plots", 10);
    }

    private static void store(CompoundTag md, ListTag plots) {
        CompoundTag layout = md.m_128469_("layout");
        layout.m_128365_("plots", plots);
        md.m_128365_("layout", layout);
    }

    @Nullable
    private static CompoundTag plot(CompoundTag md, int id) {
        ListTag list = plots(md);
        for (int i = 0; i < list.size(); i++) if (list.m_128728_(i).m_128451_("id") == id) return list.m_128728_(i);
        return null;
    }

    private static CompoundTag addPlot(CompoundTag md, String step, String tile, Direction facing, int[] box, boolean player) {
        CompoundTag layout = md.m_128469_("layout");
        int id = layout.m_128451_("nextId");
        layout.m_128405_("nextId", id + 1);
        md.m_128365_("layout", layout);
        CompoundTag p = new CompoundTag();
        p.m_128405_("id", id);
        p.m_128359_("step", step);
        p.m_128359_("tile", tile);
        p.m_128405_("facing", facing.m_122416_());
        p.m_128405_("size", Math.max(box[2] - box[0], box[3] - box[1]) + 1);
        p.m_128385_("box", box);
        p.m_128405_("state", 0);
        if (player) p.m_128379_("player", true);
        ListTag list = plots(md);
        list.add(p);
        store(md, list);
        return p;
    }

    /** Drops the plots the test accepts; true when one was dropped. */
    private static boolean drop(CompoundTag md, java.util.function.Predicate<CompoundTag> test) {
        ListTag list = plots(md);
        boolean removed = list.removeIf(t -> test.test((CompoundTag) t));
        if (removed) store(md, list);
        return removed;
    }

    /** A player plot of the step not built yet. */
    public static boolean hasPlayerPlot(CompoundTag md, String step) {
        ListTag list = plots(md);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            if (p.m_128471_("player") && p.m_128461_("step").equals(step) && p.m_128451_("state") < 2) return true;
        }
        return false;
    }

    /** Reserved player plots of a work-area step. */
    public static List<CompoundTag> playerAreas(CompoundTag md, String step) {
        List<CompoundTag> out = new ArrayList<>();
        ListTag list = plots(md);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            if (p.m_128471_("player") && p.m_128461_("step").equals(step) && p.m_128451_("state") == 0) out.add(p);
        }
        return out;
    }

    /** A work area was placed on the plot. */
    public static void areaPlaced(CompoundTag md, int plotId) {
        ListTag list = plots(md);
        for (int i = 0; i < list.size(); i++) if (list.m_128728_(i).m_128451_("id") == plotId) list.m_128728_(i).m_128405_("state", 2);
        store(md, list);
    }

    /** Frees the step's reserved plot the Governor chose himself; player plots stay. */
    public static void release(CompoundTag md, String step) {
        drop(md, p -> !p.m_128471_("player") && p.m_128451_("state") == 0 && p.m_128461_("step").equals(step));
    }

    /** A terraform build runs on a plot of the step. */
    public static boolean isShaping(CompoundTag md, CompoundTag builds, String step) {
        for (String key : builds.m_128431_()) {
            CompoundTag b = builds.m_128469_(key);
            if (!b.m_128461_("type").equals("terraform")) continue;
            CompoundTag p = plot(md, b.m_128451_("plot"));
            if (p != null && p.m_128461_("step").equals(step)) return true;
        }
        return false;
    }

    public static void onBuildStarted(CompoundTag md, int plotId, UUID area) {
        edit(md, plotId, p -> { p.m_128405_("state", 2); p.m_128362_("area", area); });
    }

    /** The shaping ended: the plot is planned again, and counts as shaped. */
    public static void onShapeEnded(CompoundTag md, int plotId) {
        edit(md, plotId, p -> { p.m_128405_("state", 0); p.m_128379_("shaped", true); });
    }

    public static void onBuildCancelled(CompoundTag md, int plotId) {
        edit(md, plotId, p -> { p.m_128405_("state", 0); p.m_128473_("area"); });
    }

    private static void edit(CompoundTag md, int plotId, java.util.function.Consumer<CompoundTag> change) {
        if (plotId < 0) return;
        ListTag list = plots(md);
        for (int i = 0; i < list.size(); i++) if (list.m_128728_(i).m_128451_("id") == plotId) change.accept(list.m_128728_(i));
        store(md, list);
    }

    /** Removes a reserved (state 0) plot by its id; false when there is none. */
    public static boolean removePlannedPlot(CompoundTag md, String plotId) {
        int id;
        try {
            id = Integer.parseInt(plotId);
        } catch (RuntimeException bad) {
            return false;
        }
        return drop(md, p -> p.m_128451_("id") == id && p.m_128451_("state") == 0);
    }

    public static void removePlot(CompoundTag md, int plotId) {
        drop(md, p -> p.m_128451_("id") == plotId);
    }

    /** Step keys a player may plot: the production steps and the villager workplaces. */
    public static List<String> plannable() {
        List<String> out = new ArrayList<>();
        for (ProductionStep step : ProductionStep.NORMAL_ORDER) out.add(step.getKey());
        for (String job : VillagerJobPlanner.professions()) out.add(TemplateSlot.of(BuildingType.VILLAGER_WORK, job));
        return out;
    }

    /** {width, depth} a player plot of the step takes, or null without a template. */
    @Nullable
    public static int[] playerPlotDims(GovernorContext ctx, CompoundTag md, String step) {
        int side = areaSize(step);
        if (side > 0) return new int[]{side, side};
        if (ctx.getOwner() == null) return null;
        ClaimInventory inv = ClaimInventory.collect(ctx.getLevel(), ctx.getClaim(), ctx.getOwner());
        TemplateInfo info;
        if (step.startsWith(VillagerJobPlanner.TYPE)) {
            String job = TemplateSlot.job(step);
            info = job == null ? null : VillagerJobPlanner.templateFor(ctx, md, inv, job);
        } else {
            ProductionStep s = ProductionStep.fromKey(step);
            info = s == null ? null : GovernorProduction.chooseTemplate(ctx.getLevel(), ctx, md, inv, s, false);
        }
        return info == null ? null : new int[]{info.width(), info.depth()};
    }

    /**
     * A player plot from the plan tab: "step|x,z" (work area corner), "step|x,z|facing|free"
     * (coastal box corner) or "step|tileX,tileZ|facing" (beside a road tile). Null when stored,
     * else the reason.
     */
    @Nullable
    public static String placePlayerPlot(GovernorContext ctx, CompoundTag md, String arg) {
        String[] part = arg.split("\\|");
        if (part.length < 2 || !plannable().contains(part[0]) || ctx.getOwner() == null) return "invalid";
        String step = part[0];
        int[] dims = playerPlotDims(ctx, md, step);
        if (dims == null) return "no_template";
        ClaimInventory inv = ClaimInventory.collect(ctx.getLevel(), ctx.getClaim(), ctx.getOwner());
        Occupancy occupancy = new Occupancy(md, inv);
        long[] at;
        Direction facing;
        try {
            at = RoadPlanner.parse(part[1]);
            facing = part.length > 2 ? Direction.m_122407_(Integer.parseInt(part[2])) : Direction.EAST;
        } catch (RuntimeException bad) {
            return "invalid";
        }
        int[] box;
        boolean area = areaSize(step) > 0, free = part.length > 3 && part[3].equals("free");
        if (area) {
            box = new int[]{(int) at[0], (int) at[1], (int) at[0] + dims[0] - 1, (int) at[1] + dims[1] - 1};
        } else if (free) {
            boolean alongX = facing.m_122434_() == Direction.Axis.X;
            int sx = alongX ? dims[1] : dims[0], sz = alongX ? dims[0] : dims[1];
            box = new int[]{(int) at[0], (int) at[1], (int) at[0] + sx - 1, (int) at[1] + sz - 1};
        } else {
            if (!occupancy.network.contains(RoadPlanner.key(at))) return "no_road";
            box = rect(at, facing, dims[0], dims[1]);
        }
        if (!insideClaim(inv, box[0] - 1, box[1] - 1, box[2] + 1, box[3] + 1)) return "outside";
        if (occupancy.blocked(box[0], box[1], box[2], box[3]) || occupancy.coversRoad(box[0], box[1], box[2], box[3])) return "taken";
        if (!area) {
            int[] land = box;
            if (free || isCoastal(step)) {
                int[][] halves = coastSplit(box, facing);
                if (waterShare(inv.level, halves[1]) < 0.6) return "no_water";
                if (waterShare(inv.level, halves[0]) > 0.5) return "too_much_water";
                land = halves[0];
            } else if (waterShare(inv.level, box) > 0.5) {
                return "too_much_water";
            }
            Terraform.Ground ground = Terraform.read(inv.level, land[0], land[1], land[2], land[3]);
            if (ground == null || !shapeable(ground)) return "steep";
        }
        addPlot(md, step, RoadPlanner.key(at), facing, box, true);
        md.m_128379_("replan", true);
        return null;
    }

    private static boolean shapeable(Terraform.Ground g) {
        return g.maxY() - g.targetY() <= Terraform.maxCut() && g.targetY() - g.minY() <= Terraform.maxFill();
    }

    /** Share of the box's columns whose surface is a fluid. */
    private static double waterShare(ServerLevel level, int[] box) {
        int water = 0, all = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box[0]; x <= box[2]; x++) {
            for (int z = box[1]; z <= box[3]; z++) {
                all++;
                if (!level.m_8055_(p.m_122178_(x, Terraform.groundY(level, p, x, z), z)).m_60819_().m_76178_()) water++;
            }
        }
        return all == 0 ? 0 : water / (double) all;
    }

    // --- preparing a site ----------------------------------------------------------------------

    /**
     * Finds the step's plot (the player's first, else one the Governor reserves beside the road
     * net near the centre) and returns its site when the ground is level; otherwise starts a
     * terraform build that levels it. The levelling materials go into shapeNeeds when missing.
     */
    public static Prepared prepare(GovernorContext ctx, CompoundTag md, ClaimInventory inv, Occupancy occupancy,
                                   CompoundTag builds, BlockPos center, String step, int width, int depth,
                                   Map<Item, Integer> shapeNeeds) {
        ServerLevel level = inv.level;
        CompoundTag plot = null;
        ListTag list = plots(md);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            if (p.m_128461_("step").equals(step) && p.m_128451_("state") < 2 && (plot == null || p.m_128471_("player"))) plot = p;
        }
        if (plot == null) plot = reserve(md, inv, occupancy, center, step, width, depth);
        if (plot == null) return new Prepared(null, null, GovernorProduction.STATE_BLOCKED, "no_site", "", -1);
        int id = plot.m_128451_("id");
        if (plot.m_128451_("state") == 1) return new Prepared(null, null, GovernorProduction.STATE_BUILDING, "shaping", "", id);
        Direction facing = Direction.m_122407_(plot.m_128451_("facing"));
        int[] box = rect(plot);
        // A reserved plot beside a road follows the size of the template chosen now.
        if (!plot.m_128471_("player") && !Arrays.equals(box, rect(RoadPlanner.parse(plot.m_128461_("tile")), facing, width, depth))) {
            int[] old = box;
            occupancy.boxes.removeIf(b -> Arrays.equals(b, old));
            box = rect(RoadPlanner.parse(plot.m_128461_("tile")), facing, width, depth);
            if (!insideClaim(inv, box[0] - 1, box[1] - 1, box[2] + 1, box[3] + 1)
                    || occupancy.blocked(box[0], box[1], box[2], box[3]) || occupancy.coversRoad(box[0], box[1], box[2], box[3])) {
                removePlot(md, id);
                return prepare(ctx, md, inv, occupancy, builds, center, step, width, depth, shapeNeeds);
            }
            occupancy.boxes.add(box);
            edit(md, id, p -> p.m_128385_("box", rect(RoadPlanner.parse(p.m_128461_("tile")), facing, width, depth)));
        }
        int[] land = isCoastal(step) ? coastSplit(box, facing)[0] : box;
        Terraform.Ground ground = Terraform.read(level, land[0], land[1], land[2], land[3]);
        if (ground == null) return new Prepared(null, null, GovernorProduction.STATE_BLOCKED, "no_site", "", id);
        if (ground.isFlat() || plot.m_128471_("shaped")) {
            return new Prepared(null, new SiteFinder.Site(origin(box, facing, ground.targetY()), facing), 0, "", "", id);
        }
        if (!shapeable(ground)) return new Prepared(null, null, GovernorProduction.STATE_BLOCKED, "steep", "", id);
        int y = ground.targetY();
        Map<Item, Integer> missing = new LinkedHashMap<>();
        List<ItemStack> materials = Terraform.netMaterials(level, land[0], land[1], land[2], land[3], y);
        String[] problem = GovernorProduction.costProblem(ctx, materials, inv, missing);
        if (problem != null) {
            missing.forEach((item, n) -> shapeNeeds.merge(item, n, Integer::sum));
            return new Prepared(null, null, GovernorProduction.STATE_BLOCKED, problem[0], problem[1], id);
        }
        BlockPos origin = Terraform.origin(land[2], land[1], y);
        if (!GovernorWalk.ready(ctx, origin)) return new Prepared(null, null, GovernorProduction.STATE_WAITING, "governor_walking", "", id);
        int clear = VillageHouses.clearHeight(level, land[0], land[1], land[2], land[3], y);
        BuildArea area = GovernorProduction.createArea(level, ctx, inv, land[2] - land[0] + 1, 1 + clear, land[3] - land[1] + 1,
                Terraform.slab(level, land[0], land[1], land[2], land[3], y), false, true);
        area.clearHeight = clear;
        GovernorProduction.startBuild(level, area, origin, Direction.SOUTH);
        String[] unpaid = GovernorProduction.payStarted(ctx, area);
        if (unpaid != null) return new Prepared(null, null, GovernorProduction.STATE_BLOCKED, unpaid[0], unpaid[1], id);
        CompoundTag build = new CompoundTag();
        build.m_128359_("type", "terraform");
        build.m_128405_("plot", id);
        build.m_128356_("day", ctx.getDay());
        builds.m_128365_(area.m_20148_().toString(), build);
        edit(md, id, p -> p.m_128405_("state", 1));
        return new Prepared(area.m_20148_(), null, GovernorProduction.STATE_BUILDING, "shaping", "", id);
    }

    /** Reserves a free plot beside the net nearest the centre; seeds the net first when it is empty. */
    @Nullable
    private static CompoundTag reserve(CompoundTag md, ClaimInventory inv, Occupancy occupancy, BlockPos center,
                                       String step, int width, int depth) {
        if (occupancy.network.isEmpty()) {
            Set<String> seeds = seeds(new Tiles(inv, occupancy), center);
            CompoundTag layout = md.m_128469_("layout");
            CompoundTag net = layout.m_128469_("net");
            for (String key : seeds) net.m_128405_(key, 1);
            layout.m_128365_("net", net);
            md.m_128365_("layout", layout);
            occupancy.network.addAll(seeds);
            if (!seeds.isEmpty()) md.m_128379_("replan", true);
        }
        List<long[]> tiles = new ArrayList<>();
        for (String key : occupancy.network) tiles.add(RoadPlanner.parse(key));
        tiles.sort(Comparator.comparingDouble(t -> sqr(RoadPlanner.middle(t[0]) - center.m_123341_()) + sqr(RoadPlanner.middle(t[1]) - center.m_123343_())));
        for (int i = 0; i < tiles.size() && i < MAX_TRIED; i++) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                int[] box = rect(tiles.get(i), facing, width, depth);
                if (!insideClaim(inv, box[0] - 1, box[1] - 1, box[2] + 1, box[3] + 1)
                        || occupancy.blocked(box[0], box[1], box[2], box[3]) || occupancy.coversRoad(box[0], box[1], box[2], box[3])) continue;
                Terraform.Ground ground = Terraform.readAwayFromWater(inv.level, box[0], box[1], box[2], box[3], null);
                if (ground == null || !shapeable(ground)) continue;
                occupancy.boxes.add(box);
                return addPlot(md, step, RoadPlanner.key(tiles.get(i)), facing, box, false);
            }
        }
        return null;
    }

    private static double sqr(double v) {
        return v * v;
    }

    /** The corner a build of the box starts from, so that depth runs along facing and width to its right. */
    private static BlockPos origin(int[] box, Direction facing, int y) {
        Direction right = facing.m_122427_();
        int x = facing.m_122429_() + right.m_122429_() > 0 ? box[0] : box[2];
        int z = facing.m_122431_() + right.m_122431_() > 0 ? box[1] : box[3];
        return new BlockPos(x, y, z);
    }

    /** Ground taken in the plan: scanned obstacles, plots and work areas, and the road net's tile keys. */
    public static class Occupancy {
        public final List<int[]> boxes = new ArrayList<>();
        public final Set<String> network = new HashSet<>();

        public Occupancy(CompoundTag md, ClaimInventory inv) {
            boxes.addAll(ClaimScan.obstacles(md));
            ListTag list = plots(md);
            for (int i = 0; i < list.size(); i++) boxes.add(rect(list.m_128728_(i)));
            for (AbstractWorkAreaEntity area : inv.areas) {
                AABB a = area.getArea();
                if (a != null) boxes.add(new int[]{(int) Math.floor(a.f_82288_), (int) Math.floor(a.f_82290_),
                        (int) Math.ceil(a.f_82291_) - 1, (int) Math.ceil(a.f_82293_) - 1});
            }
            CompoundTag roads = md.m_128469_("roads");
            for (String key : roads.m_128431_()) if (roads.m_128451_(key) != RoadPlanner.SKIPPED) network.add(key);
            Set<String> struck = md.m_128469_("noRoad").m_128431_();
            for (String key : md.m_128469_("layout").m_128469_("net").m_128431_()) if (!struck.contains(key)) network.add(key);
        }

        public boolean blocked(int minX, int minZ, int maxX, int maxZ) {
            for (int[] b : boxes) {
                if (b[0] <= maxX && minX <= b[2] && b[1] <= maxZ && minZ <= b[3]) return true;
            }
            return false;
        }

        public boolean coversRoad(int minX, int minZ, int maxX, int maxZ) {
            for (long x = Math.floorDiv(minX, 2); x <= Math.floorDiv(maxX, 2); x++) {
                for (long z = Math.floorDiv(minZ, 2); z <= Math.floorDiv(maxZ, 2); z++) {
                    if (network.contains(x + "," + z)) return true;
                }
            }
            return false;
        }
    }

    /** Ground height of road tiles, read once each; Integer.MIN_VALUE outside the claim, unloaded, on water or taken ground. */
    public static class Tiles {
        private final ClaimInventory inv;
        private final Occupancy occupancy;
        private final Map<String, Integer> heights = new HashMap<>();
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Tiles(ClaimInventory inv, Occupancy occupancy) {
            this.inv = inv;
            this.occupancy = occupancy;
        }

        public int height(long tx, long tz) {
            return heights.computeIfAbsent(tx + "," + tz, k -> {
                int x = (int) tx * 2, z = (int) tz * 2;
                ServerLevel level = inv.level;
                if (!inv.containsChunk(x >> 4, z >> 4) || !level.m_7232_(x >> 4, z >> 4)
                        || occupancy.blocked(x, z, x + 1, z + 1)) return Integer.MIN_VALUE;
                int y = Terraform.groundY(level, pos, x, z);
                return level.m_8055_(pos.m_122178_(x, y, z)).m_60819_().m_76178_() ? y : Integer.MIN_VALUE;
            });
        }
    }

    /** What prepare found: the shaping build started (its area), or a site, or the state to show. */
    public record Prepared(@Nullable UUID shaping, @Nullable SiteFinder.Site site, int state, String reason,
                           String arg, int plotId) {
    }
}
