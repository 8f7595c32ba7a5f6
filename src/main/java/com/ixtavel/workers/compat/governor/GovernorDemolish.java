/*
 * Queues demolition orders in the governor data under the "demolish" list and drives them until
 * they are done. Each entry holds an id, an inclusive box x0,z0,x1,z1, a plot and the chunk parts
 * it still covers. order, orderRoad and cancel add entries through queue. next is called over and
 * over and turns entries into BuildArea builds registered in the "builds" tag, which point back to
 * their entry by id. onFinished drops a finished part, and finish retires the entry and tells the
 * plot layout or road planner. Most changes set the "replan" flag so planning runs again.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.workers.entities.workarea.BuildArea;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The demolition side: orders to take a building down and removals of roads. Every order is
 * queued first and started by {@link #next}, one chunk part at a time for buildings and up to
 * {@link #MAX_ROAD_AREAS} at once for roads.
 */
final class GovernorDemolish {

    static final String BUILD_TYPE = "demolish";
    /**
     * Both the key of the queued-entry list in the governor data and the type stored on every
     * build this class starts; next, undo, startRoad and onFinished find their own builds by this
     * value.
     */
    static final String TYPE = "demolish";

    /** Most road removals running at the same time. */
    private static final int MAX_ROAD_AREAS = 4;
    /** Highest a column is scanned above the target ground for blocks to take away. */
    private static final int MAX_VOID = 48;
    /** Deepest a column is scanned below the target ground for built blocks to remove
     *  (see {@link #below}). */
    private static final int MAX_BELOW = 8;

    private GovernorDemolish() {
    }

    /**
     * A box spanning 64 or more blocks on either axis is refused by order: x 0..63 gives a span of
     * 63 and passes, while x 0..64 gives 64 and returns "too_big".
     */
    private static final int MAX_SIZE = 64;

    // ----------------------------------------------------------------------- ordering

    /**
     * Queues a demolition.
     *
     * @param arg {@code x0,z0,x1,z1|plot} — the optional last field names the plot the building
     *            stood on (-1 when it has none)
     * @return null on success, otherwise the failure reason
     */
    @Nullable
    static String order(GovernorContext ctx, CompoundTag md, String arg) {
        // The plot field after the bar is optional: "10,20,30,40|3" gives box {10,20,30,40} and
        // plot 3, while "10,20,30,40" leaves plot at -1.
        String[] halves = arg.split("\\|");
        String[] coords = halves[0].split(",");
        if (coords.length != 4) return "invalid";

        int[] box = new int[4];
        int plot = -1;
        try {
            for (int i = 0; i < 4; i++) box[i] = Integer.parseInt(coords[i].trim());
            if (halves.length > 1) plot = Integer.parseInt(halves[1].trim());
        } catch (NumberFormatException e) {
            return "invalid";
        }
        // Corners must come min first and max second; a reversed box is refused, not swapped,
        // because queue, overlapsQueued and the chunk loops all assume box[0] <= box[2] and box[1]
        // <= box[3].
        if (box[2] < box[0] || box[3] < box[1]) return "invalid";
        if (box[2] - box[0] >= MAX_SIZE || box[3] - box[1] >= MAX_SIZE) return "too_big";

        // inClaim needs only one touched chunk to be claimed, so a box may reach past the claim
        // edge; next later drops the parts outside the claim inventory.
        if (!inClaim(ctx, box)) return "outside";
        // A box whose x/z footprint holds one of the claim's bells is refused at any height.
        if (protectsBell(ctx, box)) return "bell";
        // Overlapping entries are refused, so two queued demolitions never work the same columns.
        if (overlapsQueued(md, box)) return "queued";

        queue(md, box, plot);
        // The message names the integer centre of the box: box 10,20,31,41 is reported as 20, 30.
        GovernorProduction.addEvent(md, Component.m_264642_(
                "chat.workers.governor.demolish.ordered",
                "Ordered: the building at %s, %s is taken away", (box[0] + box[2]) / 2, (box[1] + box[3]) / 2));
        md.m_128379_("replan", true);
        return null;
    }

    // -------------------------------------------------------------------- cancelling

    /**
     * Cancels a running build. Its area is discarded, the planners it belongs to are told,
     * and for builds that were not themselves clearing work the area it covered is queued
     * for demolition.
     *
     * @return whether a build with that id was registered
     */
    static boolean cancel(GovernorContext ctx, CompoundTag md, String id) {
        UUID buildId;
        try {
            // An id that is not a UUID returns false and changes nothing.
            buildId = UUID.fromString(id.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        CompoundTag builds = md.m_128469_("builds");
        String key = buildId.toString();
        if (!builds.m_128441_(key)) return false;
        CompoundTag info = builds.m_128469_(key);
        String type = info.m_128461_("type");

        ServerLevel level = ctx.getLevel();
        // The area may be missing or belong to another claim; box then stays null and nothing is
        // queued at the end, but the planners are still told and the build is still unregistered.
        Entity entity = level.m_8791_(buildId);
        int[] box = null;
        if (entity instanceof BuildArea area && ctx.getClaimId().equals(area.governorClaim)) {
            AABB ab = area.getArea();
            // Turns the area bounds into an inclusive block box: an area spanning x 10.0 to 20.0
            // gives columns 10..19.
            box = new int[]{(int) Math.floor(ab.f_82288_), (int) Math.floor(ab.f_82290_),
                    (int) Math.ceil(ab.f_82291_) - 1, (int) Math.ceil(ab.f_82293_) - 1};
            area.setBeingWorkedOn(false);
            area.m_146870_();
        }

        // Each build type hands its cancellation to its own planner; terraform builds and builds
        // on a plot also hand their plot back.
        if (type.equals("wall")) WallPlanner.onCancelled(md, info.m_128461_("piece"));
        else if (type.equals("road")) RoadPlanner.onBuildEnded(md, info, false);
        else if (type.equals("terraform")) {
            VillageLayout.onShapeEnded(md, info.m_128451_("plot"));
            VillageLayout.removePlannedPlot(md, Integer.toString(info.m_128451_("plot")));
        } else if (info.m_128441_("plot")) {
            // a build on a plot gives the plot back
            VillageLayout.onBuildCancelled(md, info.m_128451_("plot"));
            VillageLayout.removePlannedPlot(md, Integer.toString(info.m_128451_("plot")));
        }
        // Cancelling one part of a demolition removes the whole queued entry, so its parts not yet
        // started are dropped too.
        if (type.equals(TYPE)) dropEntry(md, info.m_128451_("entry"));

        builds.m_128473_(key);
        md.m_128365_("builds", builds);

        // Whatever a non-clearing build left standing in its area is queued for removal.
        boolean clearing = type.equals(TYPE) || type.equals("clear_house") || type.equals("clear_farm")
                || type.equals("terraform");
        // If the box fails any of these checks nothing is queued, yet cancel still reports
        // success.
        if (box != null && !clearing
                && box[2] >= box[0] && box[3] >= box[1] && inClaim(ctx, box) && !overlapsQueued(md, box))
            queue(md, box, -1);

        GovernorProduction.addEvent(md, Component.m_264642_(
                "chat.workers.governor.demolish.cancelled", "Build cancelled: %s",
                Component.m_237115_("gui.workers.governor.step." + (type.isEmpty() ? "building" : type))));
        md.m_128379_("replan", true);
        return true;
    }

    // -------------------------------------------------------------------- undo

    /**
     * Queues the removal of a road section whose surface lies at {@code y}.
     *
     * @return null on success, otherwise the failure reason
     */
    @Nullable
    static String orderRoad(GovernorContext ctx, CompoundTag md, int[] box, String roadId, int y) {
        // Unlike order, a road removal has no size or bell check.
        if (!inClaim(ctx, box)) return "outside";
        if (overlapsQueued(md, box)) return "queued";
        queue(md, box, -1);
        ListTag demolish = md.m_128437_(TYPE, 10);
        // queue has just appended, so the last element is the new entry; the "road" key set here
        // is what next, undo and finish use to tell road entries from building entries.
        CompoundTag entry = demolish.m_128728_(demolish.size() - 1);
        entry.m_128359_("road", roadId);
        entry.m_128405_("y", y);
        demolish.set(demolish.size() - 1, entry);
        md.m_128365_(TYPE, demolish);
        md.m_128379_("replan", true);
        return null;
    }

    /** Appends a demolition entry covering every chunk the box touches. */
    private static void queue(CompoundTag md, int[] box, int plot) {
        ListTag demolish = md.m_128437_(TYPE, 10);
        // Ids come from a counter kept in the same data and stay unique even after entries are
        // dropped, so a running build's "entry" field never matches a later entry.
        int id = md.m_128451_("demolishId") + 1;
        md.m_128405_("demolishId", id);
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("id", id);
        entry.m_128385_("box", box);
        entry.m_128405_("plot", plot);
        ListTag parts = new ListTag();
        // The shift maps block columns to chunks, flooring for negatives too: x 10..40 and z 5..20
        // touch chunks x 0..2 and z 0..1, six parts in all.
        for (int cx = box[0] >> 4; cx <= box[2] >> 4; cx++)
            for (int cz = box[1] >> 4; cz <= box[3] >> 4; cz++)
                parts.add(LongTag.m_128882_(ChunkPos.m_45589_(cx, cz)));
        entry.m_128365_("parts", parts);
        demolish.add(entry);
        md.m_128365_(TYPE, demolish);
    }

    /**
     * Undoes an order from chat, which only knows the coordinates. Stops a running
     * demolition first.
     */
    static boolean undo(GovernorContext ctx, CompoundTag md, String coords) {
        // The plot suffix is not accepted here: "1,2,3,4|5" splits into four fields, but the last
        // one fails to parse, so false is returned.
        String[] p = coords.split(",");
        if (p.length != 4) return false;
        int[] box = new int[4];
        try {
            for (int i = 0; i < 4; i++) box[i] = Integer.parseInt(p[i].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        ListTag demolish = md.m_128437_(TYPE, 10);
        for (int i = 0; i < demolish.size(); i++) {
            CompoundTag entry = demolish.m_128728_(i);
            // Only an entry with exactly the same box matches, and only the first match is undone.
            if (!Arrays.equals(entry.m_128465_("box"), box)) continue;
            int id = entry.m_128451_("id");
            if (entry.m_128441_("road")) RoadPlanner.onRemovalUndone(md, entry.m_128461_("road"));

            CompoundTag builds = md.m_128469_("builds");
            // The keys are copied because entries are removed from builds inside the loop.
            for (String key : new ArrayList<>(builds.m_128431_())) {
                CompoundTag info = builds.m_128469_(key);
                if (!info.m_128461_("type").equals(TYPE) || info.m_128451_("entry") != id) continue;
                try {
                    // A key that is not a UUID is still removed from builds below; only the entity
                    // lookup is skipped.
                    Entity e = ctx.getLevel().m_8791_(UUID.fromString(key));
                    if (e != null) e.m_146870_();
                } catch (IllegalArgumentException ignored) {
                }
                builds.m_128473_(key);
            }
            md.m_128365_("builds", builds);
            // Unlike finish, this drops the entry without removing its plot or announcing the
            // removal.
            dropEntry(md, id);
            md.m_128379_("replan", true);
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------- planning

    /** The queued areas. */
    static List<int[]> boxes(CompoundTag md) {
        List<int[]> result = new ArrayList<>();
        ListTag demolish = md.m_128437_(TYPE, 10);
        for (int i = 0; i < demolish.size(); i++) {
            int[] box = demolish.m_128728_(i).m_128465_("box");
            // Entries whose box is not four ints are skipped, so callers such as overlapsQueued
            // can index all four corners.
            if (box.length == 4) result.add(box);
        }
        return result;
    }

    // ------------------------------------------------------------------------ driving

    private record RoadStart(@Nullable String area, boolean finished, @Nullable String[] problem) {}

    /**
     * The next step of the demolition queue, if anything is queued.
     *
     * @param blocked  a reason nothing may be started, or null
     * @param mayStart whether new demolitions may be started; roads are only started while
     *                 no building demolition runs, and a building only while nothing else
     *                 of the queue runs
     * @param shortage collects the items missing for the next start
     */
    @Nullable
    static CompoundTag next(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                            CompoundTag builds, @Nullable String blocked, boolean mayStart, Map<Item, Integer> shortage) {
        ListTag demolish = md.m_128437_(TYPE, 10);
        if (demolish.isEmpty()) return null;

        // The same status tag is filled by every return below, with a state number, a reason key
        // and its argument through state.
        CompoundTag status = new CompoundTag();
        status.m_128359_("type", TYPE);

        // count running road removals and note whether a building removal runs
        int running = 0;
        boolean building = false;
        String sample = null;
        // Road removals are flagged with a boolean "road" on their build info; any other
        // demolition build means a building removal is running. sample keeps one running build id
        // for the status.
        for (String key : builds.m_128431_()) {
            CompoundTag info = builds.m_128469_(key);
            if (!info.m_128461_("type").equals(TYPE)) continue;
            sample = key;
            if (info.m_128471_("road")) running++;
            else building = true;
        }
        if (sample != null) status.m_128359_("area", sample);

        // When blocked, running work is still reported as demolishing with the queue length; only
        // an idle queue reports the blocking reason.
        if (blocked != null) {
            return sample != null ? state(status, 1, "demolishing", Integer.toString(demolish.size()))
                    : state(status, 2, blocked, "");
        }

        String[] problem = null;
        int added = 0;
        // Roads start only while no building removal runs, and running plus newly started roads
        // stay within MAX_ROAD_AREAS: with 3 running, only one more starts.
        if (mayStart && !building) {
            for (int i = 0; i < demolish.size() && running + added < MAX_ROAD_AREAS; i++) {
                CompoundTag entry = demolish.m_128728_(i);
                if (!entry.m_128441_("road")) continue;
                RoadStart road = startRoad(ctx, md, inv, builds, entry, shortage);
                if (road.finished()) {
                    // finish removes the entry, so the list is read again and the index stepped
                    // back; the entry that moved into slot i is checked next.
                    finish(md, entry);
                    demolish = md.m_128437_(TYPE, 10);
                    i--;
                } else if (road.area() != null) {
                    added++;
                    status.m_128359_("area", road.area());
                } else if (road.problem() != null && problem == null) {
                    problem = road.problem();
                }
            }
        }

        // Finished road entries may have emptied the queue.
        if (demolish.isEmpty()) return null;
        if (added > 0) status.m_128379_("started", true);
        // A building removal is started only when no other demolition runs, roads included.
        if (added > 0 || running > 0 || building)
            return state(status, 1, "demolishing", Integer.toString(demolish.size()));
        if (!mayStart) return state(status, 4, "builder_busy", "");

        ServerLevel level = inv.level;
        // Only one building part is started per call; the first entry, in queue order, with a
        // startable part wins.
        for (int i = 0; i < demolish.size(); i++) {
            CompoundTag entry = demolish.m_128728_(i);
            if (entry.m_128441_("road")) continue;
            int[] box = entry.m_128465_("box");
            ListTag parts = entry.m_128437_("parts", 4);
            // A malformed or emptied entry is finished and the whole pass restarts on the updated
            // list; each restart removes one entry, so it ends.
            if (box.length != 4 || parts.isEmpty()) {
                finish(md, entry);
                return next(ctx, md, inv, builds, blocked, mayStart, shortage);
            }
            // The ground the cleared site is brought down to: the stored level, or the
            // ground around the box.
            int ground = entry.m_128441_("y") ? entry.m_128451_("y") : VillageHouses.groundAround(level, box);
            for (int p = 0; p < parts.size(); p++) {
                ChunkPos chunk = new ChunkPos(((LongTag) parts.get(p)).m_7046_());
                // Parts outside the claim inventory's chunks are dropped for good, not retried.
                if (!inv.containsChunk(chunk.f_45578_, chunk.f_45579_)) {
                    parts.remove(p--);
                    continue;
                }
                // unloaded parts wait for a later pass
                if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue;
                // The box is clipped to the chunk: for box x 10..40, chunk x 1 gives 16..31 and
                // chunk x 2 gives 32..40.
                int minX = Math.max(box[0], chunk.m_45604_());
                int minZ = Math.max(box[1], chunk.m_45605_());
                int maxX = Math.min(box[2], chunk.m_45608_());
                int maxZ = Math.min(box[3], chunk.m_45609_());

                List<BlockPos> targets = buildingBlocks(level, minX, minZ, maxX, maxZ, ground);
                // the filler for the ground below has to be paid for
                List<ItemStack> costs = new ArrayList<>();
                // The filler is taken from the material around the part and paid as one item per
                // fill position.
                BlockState top = Terraform.surroundingMaterial(level, minX, minZ, maxX, maxZ);
                Below below = below(level, minX, minZ, maxX, maxZ, ground);
                // built blocks below the ground are removed too
                targets.addAll(below.built());
                if (!below.fill().isEmpty())
                    addMaterial(costs, top.m_60734_().m_5456_(), below.fill().size());
                // A part with nothing to remove and nothing to fill is dropped, so the entry can
                // finish without a build.
                if (targets.isEmpty() && costs.isEmpty()) {
                    // nothing to remove or fill in this part
                    parts.remove(p--);
                    continue;
                }
                Map<Item, Integer> missing = new LinkedHashMap<>();
                // Missing items are added to the caller's shortage map, and the entry is saved
                // with the parts dropped so far before returning.
                String[] lack = GovernorProduction.costProblem(ctx, costs, inv, missing);
                if (lack != null) {
                    for (Map.Entry<Item, Integer> e : missing.entrySet())
                        shortage.merge(e.getKey(), e.getValue(), Integer::sum);
                    save(md, demolish, entry, parts);
                    return state(status, 2, lack[0], lack[1]);
                }
                // The origin sits at the max-x, min-z corner at the bottom of the fill, matching
                // the template, whose y values count up from ground minus depth.
                BlockPos origin = Terraform.origin(maxX, minZ, ground - below.depth());
                // Nothing is created until the governor is ready at the origin; the same part is
                // tried again on a later call.
                if (!GovernorWalk.ready(ctx, origin)) {
                    save(md, demolish, entry, parts);
                    return state(status, 4, "governor_walking", "");
                }
                CompoundTag template = fillTemplate(below, minX, minZ, maxX, maxZ, ground, top);
                // Height depth + 1 covers the deepest fill up to the target ground inclusive.
                BuildArea area = GovernorProduction.createArea(level, ctx, inv,
                        maxX - minX + 1, below.depth() + 1, maxZ - minZ + 1, template, false, false);
                area.setDemolishTargets(targets);
                GovernorProduction.startBuild(level, area, origin, Direction.SOUTH);

                // The build is started before payment; if payment fails the call returns the
                // invoice reason and the build is not registered here.
                String[] invoice = GovernorProduction.payStarted(ctx, area);
                if (invoice != null) { // not paid for: the demolition waits
                    save(md, demolish, entry, parts);
                    return state(status, 2, invoice[0], invoice[1]);
                }

                // onFinished later uses "entry" and "part" to drop exactly this chunk from the
                // entry.
                CompoundTag info = new CompoundTag();
                info.m_128359_("type", TYPE);
                info.m_128405_("entry", entry.m_128451_("id"));
                info.m_128356_("part", chunk.m_45588_());
                info.m_128356_("day", ctx.getDay());
                builds.m_128365_(area.m_20148_().toString(), info);

                // The started part stays in the list until onFinished removes it; meanwhile the
                // running build sets the building flag, so next starts nothing else.
                save(md, demolish, entry, parts);
                status.m_128379_("started", true);
                status.m_128359_("area", area.m_20148_().toString());
                return state(status, 1, "demolishing", Integer.toString(demolish.size()));
            }
            // Parts of this entry that were all skipped as unloaded leave it in place, and the
            // scan goes on to the next building entry.
            save(md, demolish, entry, parts);
            // an entry whose parts were all dropped this pass is finished
            if (parts.isEmpty()) {
                finish(md, entry);
                return next(ctx, md, inv, builds, blocked, mayStart, shortage);
            }
        }
        // A road problem is reported only when no building part was started or blocked.
        if (problem != null) return state(status, 2, problem[0], problem[1]);
        // everything still queued sits on unloaded ground
        return state(status, 4, "not_loaded", "");
    }

    /**
     * Starts the removal of one queued road section, unless one is already running for it.
     * The blocks above the road and its paving are the targets.
     */
    private static RoadStart startRoad(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                       CompoundTag builds, CompoundTag entry, Map<Item, Integer> shortage) {
        int id = entry.m_128451_("id");
        // A section with a running build is neither finished nor a problem; the caller just moves
        // on.
        for (String key : builds.m_128431_()) {
            CompoundTag info = builds.m_128469_(key);
            if (info.m_128461_("type").equals(TYPE) && info.m_128451_("entry") == id) return new RoadStart(null, false, null);
        }

        ServerLevel level = inv.level;
        int[] box = entry.m_128465_("box");
        // A malformed box counts as finished, so the caller retires the entry.
        if (box.length != 4) return new RoadStart(null, true, null);
        // Only the two corner chunks are checked for being loaded.
        if (!level.m_7232_(box[0] >> 4, box[1] >> 4) || !level.m_7232_(box[2] >> 4, box[3] >> 4))
            return new RoadStart(null, false, new String[]{"not_loaded", ""});

        // everything built above the road surface
        int y = entry.m_128451_("y");
        // Using the road surface as ground takes only what stands above it; the paving itself is
        // added in the loop below.
        List<BlockPos> targets = buildingBlocks(level, box[0], box[1], box[2], box[3], y);
        // with dirt around, path blocks are left in place
        boolean keepBorder = Terraform.surroundingMaterial(level, box[0], box[1], box[2], box[3])
                .m_60713_(Blocks.f_50493_);
        // and the paving at the surface level
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean paved = false;
        for (int x = box[0]; x <= box[2]; x++)
            for (int z = box[1]; z <= box[3]; z++) {
                BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
                if (!ClaimScan.isRoadSurface(state)) continue;
                paved = true;
                // With that border kept, path blocks stay, while every other road surface block is
                // still removed.
                if (keepBorder && ClaimScan.isPath(state)) continue;
                targets.add(cursor.m_7949_());
            }
        // A section with nothing above it and no paving left is finished, which also ends a
        // section whose earlier removal cleared it.
        if (targets.isEmpty() && !paved) return new RoadStart(null, true, null);

        List<ItemStack> costs = VillageHouses.materials(level, box[0], box[1], box[2], box[3], y);
        Map<Item, Integer> missing = new LinkedHashMap<>();
        String[] lack = GovernorProduction.costProblem(ctx, costs, inv, missing);
        if (lack != null) {
            for (Map.Entry<Item, Integer> e : missing.entrySet())
                shortage.merge(e.getKey(), e.getValue(), Integer::sum);
            return new RoadStart(null, false, lack);
        }

        // A single layer at the road surface, sized to the whole box.
        CompoundTag template = Terraform.slab(level, box[0], box[1], box[2], box[3], y, true);
        BuildArea area = GovernorProduction.createArea(level, ctx, inv,
                box[2] - box[0] + 1, 1, box[3] - box[1] + 1, template, false, false);
        area.setDemolishTargets(targets);
        GovernorProduction.startBuild(level, area, Terraform.origin(box[2], box[1], y), Direction.SOUTH);

        String[] invoice = GovernorProduction.payStarted(ctx, area);
        if (invoice != null) return new RoadStart(null, false, invoice);

        CompoundTag info = new CompoundTag();
        info.m_128359_("type", TYPE);
        info.m_128379_("road", true);
        info.m_128405_("entry", id);
        // the part of the entry the build is registered with
        ListTag parts = entry.m_128437_("parts", 4);
        // The build is tied to the first stored part; if the entry has several, onFinished drops
        // only this one, and the next pass rescans the section, starting again if anything is left
        // or reporting it finished.
        long part = parts.isEmpty()
                ? ChunkPos.m_45589_(box[0] >> 4, box[1] >> 4) : ((LongTag) parts.get(0)).m_7046_();
        info.m_128356_("part", part);
        info.m_128356_("day", ctx.getDay());
        builds.m_128365_(area.m_20148_().toString(), info);
        return new RoadStart(area.m_20148_().toString(), false, null);
    }

    /**
     * Called when a demolition build is finished: drops its part from the entry and finishes
     * the entry once no part is left.
     */
    static void onFinished(CompoundTag md, CompoundTag info) {
        ListTag demolish = md.m_128437_(TYPE, 10);
        int id = info.m_128451_("entry");
        long part = info.m_128454_("part");
        // If the entry was undone or cancelled meanwhile, no id matches and nothing happens.
        for (int i = 0; i < demolish.size(); i++) {
            CompoundTag entry = demolish.m_128728_(i);
            if (entry.m_128451_("id") != id) continue;
            ListTag parts = entry.m_128437_("parts", 4);
            // The part is matched by its chunk value, so a part already removed is ignored.
            parts.removeIf(t -> t instanceof LongTag l && l.m_7046_() == part);
            entry.m_128365_("parts", parts);
            demolish.set(i, entry);
            md.m_128365_(TYPE, demolish);
            if (parts.isEmpty()) finish(md, entry);
            return;
        }
    }

    // ---------------------------------------------------------------------------------

    /** Built blocks below the target ground, the positions to fill, and the deepest fill. */
    private record Below(int depth, List<BlockPos> built, List<BlockPos> fill) {}

    /**
     * Walks down every column from the target ground, at most {@link #MAX_BELOW} blocks, until
     * it meets fluid, natural ground or an unbreakable block. Built blocks on the way are
     * removed and everything from there up to the target ground is filled in.
     */
    private static Below below(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int ground) {
        List<BlockPos> built = new ArrayList<>();
        List<BlockPos> fill = new ArrayList<>();
        int depth = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                // A floor above the ground means the column gets no fill.
                int floor = ground + 1;
                // The walk stops after MAX_BELOW steps below the ground or before the bound from
                // m_141937_, whichever comes first.
                for (int y = ground; y >= ground - MAX_BELOW && y > level.m_141937_(); y--) {
                    BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
                    // Fluid or natural ground ends the column; nothing under it is removed or
                    // filled.
                    if (!state.m_60819_().m_76178_() || SiteFinder.isNaturalGround(state)) break;
                    // Air and replaceable blocks are only filled over; other blocks are removed
                    // first.
                    if (!state.m_60795_() && !state.m_247087_()) {
                        if (state.m_60800_(level, cursor) < 0) break; // unbreakable: not ours to remove
                        built.add(cursor.m_7949_());
                    }
                    floor = y; // the fill starts down here
                }
                // Example: ground 64, air at 64 and 63, planks at 62, natural ground at 61. The
                // planks are removed, floor is 62, positions 62..64 are filled and depth is 2.
                for (int y = floor; y <= ground; y++)
                    fill.add(new BlockPos(x, y, z));
                if (floor <= ground) depth = Math.max(depth, ground - floor);
            }
        return new Below(depth, built, fill);
    }

    /**
     * A template of nothing but the filler, at the footprint of the part and a height that
     * reaches from the deepest fill up to the target ground.
     */
    private static CompoundTag fillTemplate(Below below, int minX, int minZ, int maxX, int maxZ,
                                            int ground, BlockState top) {
        // Template y counts up from the deepest fill, so a fill position at the target ground gets
        // y = depth, the top layer.
        int bottom = ground - below.depth();
        ListTag blocks = new ListTag();
        for (BlockPos p : below.fill()) {
            CompoundTag b = new CompoundTag();
            b.m_128405_("x", p.m_123341_() - minX);
            b.m_128405_("y", p.m_123342_() - bottom);
            b.m_128405_("z", p.m_123343_() - minZ);
            b.m_128365_("state", NbtUtils.m_129202_(top));
            blocks.add(b);
        }
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("width", maxX - minX + 1);
        nbt.m_128405_("height", below.depth() + 1);
        nbt.m_128405_("depth", maxZ - minZ + 1);
        // "south" matches the Direction.SOUTH that next starts the build with.
        nbt.m_128359_("facing", "south");
        nbt.m_128365_("blocks", blocks);
        return nbt;
    }

    /** Adds {@code count} of an item, or tops up an existing stack — one line per item. */
    private static void addMaterial(List<ItemStack> costs, Item item, int count) {
        // Stacks are merged by item, so each item appears once in the cost list.
        for (ItemStack s : costs)
            if (s.m_150930_(item)) {
                s.m_41769_(count);
                return;
            }
        costs.add(new ItemStack(item, count));
    }

    /**
     * Blocks above {@code ground}, up to {@link #MAX_VOID} higher, that are neither air,
     * fluid, replaceable, natural ground nor unbreakable.
     */
    private static List<BlockPos> buildingBlocks(ServerLevel level, int minX, int minZ, int maxX, int maxZ,
                                                 int ground) {
        List<BlockPos> result = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                // The scan starts at the lower of one below the heightmap surface and ground +
                // MAX_VOID: ground 64 with the surface at 130 scans from 112 down to 65.
                int top = Math.min(level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1, ground + MAX_VOID);
                // The ground layer itself is excluded; below handles it and everything under it.
                for (int y = top; y > ground; y--) {
                    BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
                    if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_247087_()) continue;
                    if (SiteFinder.isNaturalGround(state)) continue;
                    if (state.m_60800_(level, cursor) < 0) continue; // unbreakable
                    result.add(cursor.m_7949_());
                }
            }
        return result;
    }

    // ------------------------------------------------------------------ bookkeeping

    private static void finish(CompoundTag md, CompoundTag entry) {
        // Only building demolitions ordered with a plot free that plot.
        int plot = entry.m_128451_("plot");
        if (plot >= 0) VillageLayout.removePlot(md, plot);
        dropEntry(md, entry.m_128451_("id"));
        int[] box = entry.m_128465_("box");
        // Road entries report to the road planner; building entries with a valid box get the done
        // message instead.
        if (entry.m_128441_("road")) {
            RoadPlanner.onRemoved(md, entry.m_128461_("road"));
        } else if (box.length == 4) {
            GovernorProduction.addEvent(md, Component.m_264642_(
                    "chat.workers.governor.demolish.done", "Taken away: the building at %s, %s",
                    (box[0] + box[2]) / 2, (box[1] + box[3]) / 2));
        }
        md.m_128379_("replan", true);
    }

    private static void dropEntry(CompoundTag md, int id) {
        ListTag demolish = md.m_128437_(TYPE, 10);
        // Every entry with that id is removed; an unknown id leaves the list unchanged.
        demolish.removeIf(t -> t instanceof CompoundTag c && c.m_128451_("id") == id);
        md.m_128365_(TYPE, demolish);
    }

    private static void save(CompoundTag md, ListTag demolish, CompoundTag entry, ListTag parts) {
        entry.m_128365_("parts", parts);
        for (int i = 0; i < demolish.size(); i++)
            if (demolish.m_128728_(i).m_128451_("id") == entry.m_128451_("id")) demolish.set(i, entry);
        md.m_128365_(TYPE, demolish);
    }

    private static boolean inClaim(GovernorContext ctx, int[] box) {
        // One claimed chunk anywhere under the box is enough for a true result.
        Set<ChunkPos> claimed = new HashSet<>(ctx.getClaim().getClaimedChunks());
        for (int cx = box[0] >> 4; cx <= (box[2] >> 4); cx++)
            for (int cz = box[1] >> 4; cz <= (box[3] >> 4); cz++)
                if (claimed.contains(new ChunkPos(cx, cz))) return true;
        return false;
    }

    private static boolean protectsBell(GovernorContext ctx, int[] box) {
        // Only x and z are compared, so a bell at any height inside the footprint counts.
        for (BlockPos bell : GovernorManager.findBells(ctx.getLevel(), ctx.getClaim()))
            if (bell.m_123341_() >= box[0] && bell.m_123341_() <= box[2]
                    && bell.m_123343_() >= box[1] && bell.m_123343_() <= box[3]) return true;
        return false;
    }

    private static boolean overlapsQueued(CompoundTag md, int[] box) {
        for (int[] other : boxes(md))
            if (box[0] <= other[2] && box[2] >= other[0] && box[1] <= other[3] && box[3] >= other[1]) return true;
        return false;
    }

    /**
     * Writes into the status tag passed in and returns that same tag, so the callers can return
     * its result directly.
     */
    private static CompoundTag state(CompoundTag status, int state, String reason, String arg) {
        status.m_128405_("state", state);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
        return status;
    }

}
