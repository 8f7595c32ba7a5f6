/*
 * Builds a one-shot NBT snapshot of a claim's village plan for display, reading the governor's
 * data tag and live world state. write is the only entry point: it migrates the road grid first,
 * then packs roads, stray path tiles, gates, player roads, plots, scanned boxes, owned work areas
 * and points of interest. Most coordinate data is stored as flat int lists with a fixed stride
 * (pairs, triples or quadruples) rather than nested tags, so a reader must know each stride. The
 * class keeps no state, and every call derives everything again from md and the level.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.world.WorkAreaIndex;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class GovernorPlan {

    private GovernorPlan() {
    }

    /**
     * Chooses a template path and modification time for each key of slots. write passes the plot
     * dimensions tag, so only keys that have player plot dimensions are considered. Villager work
     * keys go through the job planner and other keys through production steps. Keys that resolve
     * to no job, step or template are left out of the result.
     */
    private static CompoundTag plotTemplates(GovernorContext ctx, CompoundTag md, CompoundTag slots) {
        CompoundTag out = new CompoundTag();
        // without an owner there is no inventory to choose templates from
        if (ctx.getOwner() == null) return out;
        ServerLevel level = ctx.getLevel();
        // The inventory is collected once and shared by every key's template choice.
        ClaimInventory inv = ClaimInventory.collect(level, ctx.getClaim(), ctx.getOwner());
        for (String key : slots.m_128431_()) {
            // steps with an area size take no template
            if (VillageLayout.areaSize(key) > 0) continue;
            TemplateInfo info = null;
            if (key.startsWith("villager_work")) {
                String job = TemplateSlot.job(key);
                if (job != null) info = VillagerJobPlanner.templateFor(ctx, md, inv, job);
            } else {
                ProductionStep step = ProductionStep.fromKey(key);
                if (step != null) info = GovernorProduction.chooseTemplate(level, ctx, md, inv, step, false);
            }
            if (info == null) continue;
            CompoundTag e = new CompoundTag();
            e.m_128359_("path", info.path());
            e.m_128356_("time", info.lastModified());
            out.m_128365_(key, e);
        }
        return out;
    }

    /**
     * migrateGrid runs before anything else because roads and the paths loop both read the roads
     * grid and must see it in the migrated form. Unlike plotTemplates and areas, most sections are
     * written even when the claim has no owner.
     */
    public static CompoundTag write(GovernorContext ctx, CompoundTag md) {
        CompoundTag t = new CompoundTag();

        RoadPlanner.migrateGrid(md);
        // center is copied only when present, so a reader must treat it as optional.
        if (md.m_128441_("center")) {
            t.m_128356_("center", md.m_128454_("center"));
        }
        t.m_128408_("roads", roads(md));

        // road tiles found on the ground that are not part of the planned network
        List<Integer> paths = new ArrayList<>();
        CompoundTag grid = md.m_128469_("roads");
        for (String k : ClaimScan.roadTiles(md).keySet()) {
            // Any key in the grid counts as planned, whatever its status, and is skipped. The
            // remaining tiles go out as x,z pairs cast to int.
            if (grid.m_128441_(k)) continue;
            long[] p = RoadPlanner.parse(k);
            paths.add((int) p[0]);
            paths.add((int) p[1]);
        }
        t.m_128408_("paths", paths);

        List<Integer> gates = new ArrayList<>();
        CompoundTag pg = md.m_128469_("playerGates");
        // Type 8 selects string entries. Each gate becomes four ints: chunk x, chunk z, direction
        // index, and 1 if the same key is in playerGates, else 0. Keys that parseGate cannot read
        // are dropped without shifting the others.
        ListTag gateKeys = md.m_128437_("gateKeys", 8);
        for (int i = 0; i < gateKeys.size(); i++) {
            Object[] gate = WallPlanner.parseGate(gateKeys.m_128778_(i));
            if (gate == null) continue;
            ChunkPos cp = (ChunkPos) gate[0];
            gates.add(cp.f_45578_);
            gates.add(cp.f_45579_);
            gates.add(((Direction) gate[1]).m_122416_());
            gates.add(pg.m_128441_(gateKeys.m_128778_(i)) ? 1 : 0);
        }
        t.m_128408_("gates", gates);

        List<Integer> playerRoads = new ArrayList<>();
        // Only the keys of playerRoads are used, and each parses to an x,z pair.
        for (String k : md.m_128469_("playerRoads").m_128431_()) {
            long[] p = RoadPlanner.parse(k);
            playerRoads.add((int) p[0]);
            playerRoads.add((int) p[1]);
        }
        t.m_128408_("playerRoads", playerRoads);

        t.m_128365_("plots", plots(md));
        CompoundTag dims = new CompoundTag();
        // Plannable keys with no player plot dimensions get no entry here, and so no template
        // below.
        for (String key : VillageLayout.plannable()) {
            int[] dim = VillageLayout.playerPlotDims(ctx, md, key);
            if (dim != null) dims.m_128385_(key, dim);
        }
        t.m_128365_("plotDims", dims);
        t.m_128365_("plotTemplates", plotTemplates(ctx, md, dims));
        t.m_128365_("plannable", plannableList());
        // Each scan list is flattened to four ints per box.
        t.m_128385_("boxes", flatten(ClaimScan.obstacles(md)));
        t.m_128385_("houses", flatten(ClaimScan.villageHouses(md)));
        t.m_128385_("built", flatten(ClaimScan.scannedBuildings(md)));
        t.m_128385_("walls", flatten(ClaimScan.wallBoxes(md)));
        t.m_128385_("fields", flatten(ClaimScan.fieldBoxes(md)));
        t.m_128385_("water", flatten(ClaimScan.waterBoxes(md)));
        t.m_128385_("demolish", flatten(GovernorDemolish.boxes(md)));

        t.m_128365_("areas", areas(ctx));
        writePois(ctx.getLevel(), ctx.getClaim(), t);
        // Readers take the cut, fill and tree limits by position, so this order matters.
        t.m_128385_("limits", new int[]{Terraform.maxCut(), Terraform.maxFill(), Terraform.treeCut(), 4});
        return t;
    }

    /**
     * Status codes carried in the third int of each roads triple.
     */
    public static final int ROAD_PLANNED = 0;
    public static final int ROAD_BUILDING = 1;
    public static final int ROAD_BUILT = 2;
    public static final int ROAD_UPGRADE = 3;

    /**
     * Emits x, z, status triples. Stored upgrade tiles are dropped, and built and building tiles
     * pass through unchanged. Any other stored value becomes ROAD_UPGRADE when the scanned surface
     * map holds 1 for the key, and ROAD_PLANNED otherwise. For example, a stored 0 with a surfaced
     * value of 1 is sent as 3, while a key missing from surfaced compares as null and is sent as
     * 0.
     */
    private static List<Integer> roads(CompoundTag md) {
        Map<String, Integer> surfaced = ClaimScan.roadTiles(md);
        CompoundTag grid = md.m_128469_("roads");
        List<Integer> flat = new ArrayList<>();
        for (String k : grid.m_128431_()) {
            int st = grid.m_128451_(k);
            // tiles marked for upgrade are not shown
            if (st == ROAD_UPGRADE) continue;
            int status = st == ROAD_BUILT ? ROAD_BUILT
                    : (st == ROAD_BUILDING ? ROAD_BUILDING
                    : (Objects.equals(surfaced.get(k), Integer.valueOf(1)) ? ROAD_UPGRADE : ROAD_PLANNED));
            long[] p = RoadPlanner.parse(k);
            flat.add((int) p[0]);
            flat.add((int) p[1]);
            flat.add(status);
        }
        return flat;
    }

    /**
     * Kind codes carried in the third int of each pois triple.
     */
    public static final int POI_HOME = 0;
    public static final int POI_JOB = 1;
    public static final int POI_BELL = 2;

    /**
     * Type 10 reads the layout's plots as compound tags. The player flag is written only when
     * true, and cancel is written only when a build is running for the plot.
     */
    private static ListTag plots(CompoundTag md) {
        ListTag out = new ListTag();
        CompoundTag builds = md.m_128469_("builds");
        ListTag list = md.m_128469_("layout").m_128437_("plots", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            CompoundTag e = new CompoundTag();
            e.m_128359_("step", p.m_128461_("step"));
            e.m_128385_("box", VillageLayout.rect(p));
            e.m_128405_("state", p.m_128451_("state"));
            e.m_128405_("id", p.m_128451_("id"));
            if (p.m_128471_("player")) e.m_128379_("player", true);
            String cancelKey = runningBuild(builds, p);
            if (cancelKey != null) e.m_128359_("cancel", cancelKey);
            out.add(e);
        }
        return out;
    }

    /**
     * Returns the builds key of the build on this plot. The plot's area id wins when builds holds
     * it. Otherwise the first build whose plot int equals the plot id, in key iteration order, is
     * returned, and null when none matches.
     */
    @Nullable
    private static String runningBuild(CompoundTag builds, CompoundTag plot) {
        if (plot.m_128403_("area") && builds.m_128441_(plot.m_128342_("area").toString())) {
            return plot.m_128342_("area").toString();
        }
        int id = plot.m_128451_("id");
        for (String k : builds.m_128431_()) {
            CompoundTag b = builds.m_128469_(k);
            if (b.m_128441_("plot") && b.m_128451_("plot") == id) return k;
        }
        return null;
    }

    private static ListTag plannableList() {
        ListTag l = new ListTag();
        for (String key : VillageLayout.plannable()) l.add(StringTag.m_129297_(key));
        return l;
    }

    /**
     * Lists the owner's live work areas inside the claimed chunks. With no owner the list is
     * empty.
     */
    private static ListTag areas(GovernorContext ctx) {
        ListTag out = new ListTag();
        UUID owner = ctx.getOwner();
        if (owner == null) return out;
        for (AbstractWorkAreaEntity area : WorkAreaIndex.get(ctx.getLevel())
                .inChunks(AbstractWorkAreaEntity.class, ctx.getClaim().getClaimedChunks())) {
            if (!area.m_6084_() || !owner.equals(area.getPlayerUUID())) continue;
            AABB a = area.getArea();
            CompoundTag e = new CompoundTag();
            e.m_128359_("name", area.m_6095_().m_20675_());
            // The first two bounds are floored and the last two ceiled minus one, giving inclusive
            // block coordinates, so a span from 10.0 to 15.0 yields 10 and 14.
            e.m_128385_("box", new int[]{
                    (int) Math.floor(a.f_82288_), (int) Math.floor(a.f_82290_),
                    (int) Math.ceil(a.f_82291_) - 1, (int) Math.ceil(a.f_82293_) - 1});
            out.add(e);
        }
        return out;
    }

    /**
     * Writes pois as x, z, kind triples and jobs as profession ids. jobs gets a string only for
     * POI_JOB entries, so the nth jobs string belongs to the nth triple of kind POI_JOB, not to
     * the nth triple overall.
     */
    private static void writePois(ServerLevel level, RecruitsClaim claim, CompoundTag t) {
        List<Integer> flat = new ArrayList<>();
        ListTag jobs = new ListTag();
        PoiManager manager = level.m_8904_();
        for (ChunkPos cp : claim.getClaimedChunks()) {
            // Claimed chunks that fail this level check are skipped rather than queried.
            if (!level.m_7232_(cp.f_45578_, cp.f_45579_)) continue;
            // ANY occupancy lists both taken and free POIs, and the filter accepts every type so
            // that the sorting happens below.
            for (PoiRecord record : manager.m_27117_(type -> true, cp, PoiManager.Occupancy.ANY).toList()) {
                Holder<PoiType> type = record.m_218018_();
                boolean home = type.m_203565_(PoiTypes.f_218060_);
                boolean bell = type.m_203565_(PoiTypes.f_218061_);
                ResourceLocation prof = home || bell ? null : professionOf(type);
                if (!home && !bell && prof == null) continue; // not a home, bell or workstation
                int kind = home ? POI_HOME : (bell ? POI_BELL : POI_JOB);
                flat.add(record.m_27257_().m_123341_());
                flat.add(record.m_27257_().m_123343_());
                flat.add(kind);
                if (prof != null) jobs.add(StringTag.m_129297_(prof.toString()));
            }
        }
        t.m_128408_("pois", flat);
        t.m_128365_("jobs", jobs);
    }

    /**
     * Returns the registry id of the matching profession. When two professions match, registry
     * iteration order decides which one wins.
     */
    @Nullable
    private static ResourceLocation professionOf(Holder<PoiType> type) {
        // the first profession, other than none, whose job site matches the POI type
        if (!VillagerProfession.f_219627_.test(type)) return null;
        for (VillagerProfession profession : BuiltInRegistries.f_256735_) {
            if (profession == VillagerProfession.f_35585_) continue;
            if (profession.f_219628_().test(type)) return BuiltInRegistries.f_256735_.m_7981_(profession);
        }
        return null;
    }

    /**
     * Packs the boxes four ints each, in list order. Each array must hold at least four ints, and
     * entries past the fourth are ignored. An empty list gives an empty array.
     */
    private static int[] flatten(List<int[]> boxes) {
        int[] out = new int[boxes.size() * 4];
        for (int i = 0; i < boxes.size(); i++) System.arraycopy(boxes.get(i), 0, out, i * 4, 4);
        return out;
    }
}
