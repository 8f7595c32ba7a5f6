/*
 * Runs the governor's village-founding feature, one step per call to next, keeping all progress in
 * a "settlements" list inside the md tag and linking each running build back to its settlement
 * through the builds tag, keyed by build-area UUID. next picks the active settlement, cancels or
 * abandons it when its square build or bell has gone, moves settlers, and otherwise starts the
 * square (startSquare) or a villager house (startHouse). When the square build finishes,
 * onBuildFinished must run: it records the bell and moves the settlement to the houses phase,
 * which is what lets settle and startHouse work. Every path ends in state, which fills the
 * returned status tag.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsVillage;
import com.ixtavel.recruits.world.RecruitsVillageManager;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Village founding for the governor.
 *
 * When founding is enabled, every village is full of nobles and villagers are
 * wanted, a settlement begins: a fixed 5x5 "square" with a bell in the middle
 * is built at a distance from the source village and all other villages. The
 * square's bell becomes the founding bell of a new RecruitsVillage, jobless
 * residents of the source village are moved into beds there, and villager
 * houses are built until enough beds stand. Once enough settlers live there,
 * the settlement is done.
 */
final class VillageFounder {

    /** The production type of the whole feature. */
    static final String TYPE = "settlement";

    /**
     * Values of the "part" field in a build record; only PART_SQUARE triggers work in
     * onBuildFinished.
     */
    private static final String PART_SQUARE = "square";
    private static final String PART_HOUSE = "house";
    /** Site-search cooldown slot for the settlement houses. */
    private static final String HOUSE_SEARCH = TYPE + "_house";

    /**
     * Distances in blocks, measured on the horizontal plane by flatDistance: the square's middle
     * must lie 64 to 100 blocks from the source centre, houses at most HOUSE_RANGE from the bell,
     * and beds are looked for within BED_RANGE of the bell.
     */
    private static final int MIN_DISTANCE = 64;
    private static final int MAX_DISTANCE = 100;
    private static final int HOUSE_RANGE = 20;
    private static final int BED_RANGE = 36;

    /** Settlers needed before a settlement counts as founded. */
    static final int SETTLERS = 3;

    /** Beds wanted in the new village. */
    private static final int BEDS = 6;
    /** Villager houses built at most per settlement. */
    private static final int MAX_HOUSES = 3;
    /**
     * An odd size, so SQUARE_SIZE / 2 = 2 is the exact middle column, where the bell sits and from
     * which distances are measured.
     */
    private static final int SQUARE_SIZE = 5;

    /** Settlement progress phases ('phase'), readable from outside. */
    static final int PHASE_SQUARE = 0;
    /**
     * A settlement in PHASE_HOUSES always has a "bell" entry, since onBuildFinished writes both
     * together; PHASE_DONE settlements stay in the list and still count toward the founded-village
     * cap.
     */
    static final int PHASE_HOUSES = 1;
    static final int PHASE_DONE = 2;

    private VillageFounder() {}

    /**
     * Advances the settlement as far as possible: settling at an existing bell,
     * starting the square (at most one at a time) or a house.
     *
     * @return the status tag
     */
    static CompoundTag next(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                            VillageLayout.Occupancy occupancy, CompoundTag builds,
                            @Nullable String startReason, boolean mayStart, Map<Item, Integer> needs) {
        // The same tag is filled by every return path through state, so "type" is always present.
        CompoundTag status = new CompoundTag();
        status.m_128359_("type", TYPE);
        ServerLevel level = inv.level;
        ListTag settlements = md.m_128437_("settlements", 10);

        // the active settlement: the last one not yet done
        CompoundTag active = null;
        // Scans the whole list, so if several are unfinished the last one wins.
        for (int i = 0; i < settlements.size(); i++) {
            if (settlements.m_128728_(i).m_128451_("phase") != PHASE_DONE) active = settlements.m_128728_(i);
        }

        // is a settlement build (of this feature) in progress?
        String runningKey = null;
        // Finds at most one running settlement build; with several, the last key seen is kept.
        for (String key : builds.m_128431_()) {
            if (builds.m_128469_(key).m_128461_("type").equals(TYPE)) runningKey = key;
        }
        BuildArea running = null;
        // The record may outlive its area; running then stays null and progress is reported as
        // "0".
        for (BuildArea area : inv.governorBuilds()) {
            if (area.m_20148_().toString().equals(runningKey)) running = area;
        }

        // a square whose build vanished without finishing cancels the
        // settlement -- but only before the bell is down
        if (active != null && active.m_128451_("phase") == PHASE_SQUARE && runningKey == null
                && !active.m_128441_("bell")) {
            // Removing the settlement here also lets the code below treat it as absent and
            // possibly start a new square on this same call.
            settlements.remove(active);
            md.m_128365_("settlements", settlements);
            active = null;
        }

        // an established settlement: settlers come, then it counts as founded
        if (active != null && active.m_128451_("phase") == PHASE_HOUSES) {
            // The bell is stored as a packed long; it is only checked while its position is
            // loaded, so an unloaded bell is never taken as removed.
            BlockPos bell = BlockPos.m_122022_(active.m_128454_("bell"));
            if (level.m_46749_(bell) && !(level.m_8055_(bell).m_60734_() instanceof BellBlock)) {
                // the bell was taken down: the settlement is abandoned
                settlements.remove(active);
                md.m_128365_("settlements", settlements);
                // Returns at once, so an abandoned settlement neither reports a running build nor
                // starts a new one on this call.
                return state(status, 4, "not_needed", "");
            }
            // Settlers move on every call while the bell is loaded, even while a house build is
            // running.
            if (level.m_46749_(bell)) settle(ctx, level, active, bell);
        }

        // a build in progress only reports its progress
        if (runningKey != null) {
            // Build progress as a whole percentage, e.g. 0.456 becomes "46".
            String progress = running == null ? "0" : Integer.toString(Math.round(running.getProgress() * 100));
            return state(status, 1, "building", progress);
        }

        // start a piece: the square, then toward the settler goal
        if (active == null) {
            // "done" means the cap of founded villages is reached and is reported as state 0;
            // every other refusal is state 4.
            String reason = whyNot(ctx, md, settlements);
            if (reason != null) {
                int state = reason.equals("done") ? 0 : 4;
                return state(status, state, reason, "");
            }
            RecruitsVillageManager manager = VillageEvents.villageManager;
            RecruitsVillage source = GovernorManager.getMainVillage(level, ctx.getClaim());
            if (manager == null || source == null) return state(status, 4, "no_village", "");
            // the source village must keep more than 3 jobless residents
            int jobless = manager.findJoblessResidents(level, source).size();
            if (jobless <= 3) return state(status, 2, "no_settlers", "");
            if (startReason != null) return state(status, 2, startReason, "");
            if (!mayStart) return state(status, 4, "builder_busy", "");
            return startSquare(ctx, md, inv, occupancy, builds, settlements, source, status, needs);
        }
        // Reached only for a settlement still in the square phase whose build record exists but
        // whose bell is not yet set.
        if (active.m_128451_("phase") != PHASE_HOUSES) return state(status, 1, "building", "0");

        // enough beds or houses and settlers moved in: the settlement is founded
        BlockPos bell = BlockPos.m_122022_(active.m_128454_("bell"));
        // Without a loaded bell neither beds nor houses can be counted; the argument shows
        // settlers, e.g. "2/3".
        if (!level.m_46749_(bell)) return state(status, 4, "settling", settlersText(active));
        // Counts bed points within BED_RANGE of the bell, taken or free.
        int beds = (int) level.m_8904_().m_27121_(holder -> holder.m_203565_(PoiTypes.f_218060_), bell,
                BED_RANGE, PoiManager.Occupancy.ANY);
        int houses = active.m_128451_("houses");
        int settlers = active.m_128451_("settlers");
        // Done when settlers reach min(SETTLERS, beds) and either six beds stand or three houses
        // were started, with at least one bed; e.g. 2 beds, 3 houses, 2 settlers gives min(3, 2) =
        // 2, so it is founded, while 0 beds never finishes.
        if (settlers >= Math.min(SETTLERS, beds) && (beds >= BEDS || houses >= MAX_HOUSES) && beds > 0) {
            active.m_128405_("phase", PHASE_DONE);
            md.m_128365_("settlements", settlements);
            GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.settlement_done",
                    "A new village was founded, %s settlers moved in", settlers));
            return state(status, 0, "done", "");
        }

        // More houses are started only while both limits are unmet; the house counter rises on
        // start, not on completion.
        if (beds < BEDS && houses < MAX_HOUSES) {
            if (startReason != null) return state(status, 2, startReason, "");
            if (!mayStart) return state(status, 4, "builder_busy", "");
            return startHouse(ctx, md, inv, occupancy, builds, settlements, active, bell, status, needs);
        }
        // Beds or houses are enough but settlers have not yet reached the required count, so the
        // call only waits for settle.
        return state(status, 2, "no_settlers", "");
    }

    /**
     * Why a settlement may not start, or null when it may: all rules switched
     * on, at least one village, not too many settlements yet, every village
     * full of nobles and villagers wanted.
     */
    @Nullable
    private static String whyNot(GovernorContext ctx, CompoundTag md, ListTag settlements) {
        // Rules are checked in a fixed order, so the first failing one decides the reason that is
        // shown.
        if (!WorkersServerConfig.GovernorFoundVillages.get()
                || !RecruitsServerConfig.NobleVillagerSpawn.get()) return "not_needed";
        List<RecruitsVillage> villages = ctx.getVillages();
        if (villages.isEmpty()) return "no_village";
        // Done settlements count too; with a cap of 0 nothing was ever founded, so the reason is
        // "not_needed" rather than "done".
        if (settlements.size() >= WorkersServerConfig.GovernorMaxFoundedVillages.get()) {
            return settlements.isEmpty() ? "not_needed" : "done";
        }
        // A single village below its noble limit blocks founding.
        for (RecruitsVillage village : villages) {
            if (village.nobles.size() < RecruitsServerConfig.NobleMaxPerVillage.get()) {
                return "not_needed";
            }
        }
        // only when villagers are wanted at all
        if (md.m_128437_("wanted", 8).isEmpty()) return "not_needed";
        return null;
    }

    private static CompoundTag startSquare(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                           VillageLayout.Occupancy occupancy, CompoundTag builds,
                                           ListTag settlements, RecruitsVillage source,
                                           CompoundTag status, Map<Item, Integer> needs) {
        // The cost is checked before the site search, so a failed search is never spent while
        // materials are short; missing items are added into the caller's needs map.
        ServerLevel level = inv.level;
        CompoundTag nbt = square();
        Map<Item, Integer> missing = new LinkedHashMap<>();
        String[] cost = GovernorProduction.costProblem(ctx, level, nbt, inv, missing);
        if (cost != null) {
            for (Map.Entry<Item, Integer> e : missing.entrySet()) needs.merge(e.getKey(), e.getValue(), Integer::sum);
            return state(status, 2, cost[0], cost[1]);
        }

        // A site search that failed recently pauses further searches under this type's slot.
        if (SiteFinder.isPaused(level, md, TYPE)) return state(status, 2, "no_site", "");

        // between MIN_DISTANCE and MAX_DISTANCE from the source village, and at
        // least MIN_DISTANCE from every other bell and village center
        BlockPos from = source.getCenter();
        // The avoided centres are all claim bells plus all village centres, the source among them,
        // so the source is checked against both its 64-to-100 band and the 64-block gap.
        List<BlockPos> centers = new ArrayList<>(GovernorManager.findBells(level, ctx.getClaim()));
        for (RecruitsVillage village : ctx.getVillages()) centers.add(village.getCenter());
        SiteFinder.Site site = SiteFinder.find(inv, from, SQUARE_SIZE, SQUARE_SIZE, 3, SiteFinder.Requirement.NONE,
                1, occupancy, pos -> {
                    // The candidate origin is a corner; adding 2 on x and z gives the middle, e.g.
                    // origin (100, 70, 40) gives middle (102, 70, 42).
                    BlockPos middle = pos.m_7918_(SQUARE_SIZE / 2, 0, SQUARE_SIZE / 2);
                    double distance = flatDistance(middle, from);
                    if (distance < MIN_DISTANCE || distance > MAX_DISTANCE) return false;
                    for (BlockPos center : centers) {
                        if (flatDistance(middle, center) < MIN_DISTANCE) return false;
                    }
                    return true;
                });
        // Records whether the search succeeded, which drives the pause checked above.
        SiteFinder.searched(level, md, TYPE, site != null);
        if (site == null) return state(status, 2, "no_site", "");
        // Height 2 matches the template: the floor layer plus the bell layer.
        BuildArea area = GovernorProduction.createArea(level, ctx, inv, SQUARE_SIZE, 2, SQUARE_SIZE, nbt, false, true);
        GovernorProduction.startBuild(level, area, site.origin(), site.facing());
        String[] unpaid = GovernorProduction.payStarted(ctx, area);
        // A payment problem ends the call before any settlement or build record is written.
        if (unpaid != null) return state(status, 2, unpaid[0], unpaid[1]);

        // The settlement record stores its id, phase, source village id and start day; "bell",
        // "village", "houses" and "settlers" are added later.
        CompoundTag settlement = new CompoundTag();
        String id = UUID.randomUUID().toString();
        settlement.m_128359_("id", id);
        settlement.m_128405_("phase", PHASE_SQUARE);
        settlement.m_128362_("source", source.getId());
        settlement.m_128356_("day", ctx.getDay());
        settlements.add(settlement);
        md.m_128365_("settlements", settlements);

        // The build record is keyed by the area's UUID string, which next matches against
        // governorBuilds to find the running area, and "settlement" links it back to the record by
        // id.
        CompoundTag build = new CompoundTag();
        build.m_128359_("type", TYPE);
        build.m_128359_("part", PART_SQUARE);
        build.m_128359_("settlement", id);
        build.m_128356_("day", ctx.getDay());
        builds.m_128365_(area.m_20148_().toString(), build);

        GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.settlement_started",
                "Started: square of a new village at %s, %s, %s",
                site.origin().m_123341_(), site.origin().m_123342_(), site.origin().m_123343_()));

        status.m_128379_("started", true);
        return state(status, 1, "building", "0");
    }

    private static CompoundTag startHouse(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                          VillageLayout.Occupancy occupancy, CompoundTag builds,
                                          ListTag settlements, CompoundTag settlement, BlockPos bell,
                                          CompoundTag status, Map<Item, Integer> needs) {
        ServerLevel level = inv.level;
        // Template, template cost and materials are all checked before the site search.
        TemplateInfo template = GovernorProduction.chooseTemplate(level, ctx, md, inv, BuildingType.VILLAGER_HOUSE);
        if (template == null) return state(status, 2, "no_template", "");
        // the house cost is checked before its site search
        GovernorProduction.TemplateCost templateCost = GovernorProduction.templateCost(level, template);
        if (templateCost == null) return state(status, 2, "no_template", "");
        Map<Item, Integer> missing = new LinkedHashMap<>();
        String[] cost = GovernorProduction.costProblem(ctx, templateCost, inv, missing);
        if (cost != null) {
            for (Map.Entry<Item, Integer> e : missing.entrySet()) needs.merge(e.getKey(), e.getValue(), Integer::sum);
            return state(status, 2, cost[0], cost[1]);
        }
        // Houses use their own pause slot, so a failed house search does not block square searches
        // and the reverse.
        if (SiteFinder.isPaused(level, md, HOUSE_SEARCH)) return state(status, 2, "no_site", "");

        // keep away from every village other than the settlement itself
        List<BlockPos> others = new ArrayList<>();
        for (RecruitsVillage village : ctx.getVillages()) {
            // Skips the village centred on the bell itself, i.e. the settlement's own village, by
            // treating centres within one block of the bell as itself.
            if (flatDistance(village.getCenter(), bell) > 1.0) others.add(village.getCenter());
        }
        int width = template.width();
        int depth = template.depth();
        SiteFinder.Site site = SiteFinder.find(inv, bell, width, depth, template.height(),
                SiteFinder.Requirement.NONE, 3, occupancy, pos -> {
                    // Uses the house origin corner, not its middle: the corner must lie within 20
                    // blocks of the bell and at least 48 plus the larger side from other villages,
                    // e.g. 57 for a 9 by 7 house.
                    if (flatDistance(pos, bell) > HOUSE_RANGE) return false;
                    for (BlockPos center : others) {
                        if (flatDistance(pos, center) < 48 + Math.max(width, depth)) return false;
                    }
                    return true;
                });
        SiteFinder.searched(level, md, HOUSE_SEARCH, site != null);
        if (site == null) return state(status, 2, "no_site", "");
        // The template blocks are loaded only after a site is found.
        CompoundTag nbt = GovernorProduction.loadTemplate(template);
        if (nbt == null) return state(status, 2, "no_template", "");
        BuildArea area = GovernorProduction.createArea(level, ctx, inv, width, template.height(), depth, nbt, false, true);
        GovernorProduction.startBuilding(level, area, site.origin(), site.facing());
        String[] unpaid = GovernorProduction.payStarted(ctx, area);
        if (unpaid != null) return state(status, 2, unpaid[0], unpaid[1]);
        GovernorProduction.templateUsed(md, BuildingType.VILLAGER_HOUSE);
        // Counted when the build starts, so a house that is never finished still counts toward
        // MAX_HOUSES.
        settlement.m_128405_("houses", settlement.m_128451_("houses") + 1);
        md.m_128365_("settlements", settlements);

        CompoundTag build = new CompoundTag();
        build.m_128359_("type", TYPE);
        build.m_128359_("part", PART_HOUSE);
        build.m_128359_("settlement", settlement.m_128461_("id"));
        build.m_128356_("day", ctx.getDay());
        build.m_128359_("template", template.name());
        builds.m_128365_(area.m_20148_().toString(), build);

        // same wording as any other started build
        GovernorProduction.addEvent(md, Component.m_237110_("chat.workers.governor.started",
                Component.m_237115_("gui.workers.governor.step." + BuildingType.VILLAGER_HOUSE.getKey()),
                site.origin().m_123341_(), site.origin().m_123342_(), site.origin().m_123343_()));

        status.m_128379_("started", true);
        return state(status, 1, "building", "0");
    }

    /** A settlement build finished: the square becomes a real village. */
    static void onBuildFinished(GovernorContext ctx, CompoundTag md, CompoundTag build, BuildArea area) {
        // House builds need no follow-up here; their beds are counted by next.
        if (!build.m_128461_("part").equals(PART_SQUARE)) return;
        ListTag settlements = md.m_128437_("settlements", 10);
        CompoundTag settlement = null;
        for (int i = 0; i < settlements.size(); i++) {
            if (settlements.m_128728_(i).m_128461_("id").equals(build.m_128461_("settlement"))) {
                settlement = settlements.m_128728_(i);
            }
        }
        if (settlement == null) return;

        // the bell in the area becomes the founding bell
        ServerLevel level = ctx.getLevel();
        BlockPos bell = null;
        AABB box = area.getArea();
        // Scans every block of the area box, rounded outward with floor and ceil, and keeps the
        // first bell found.
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_),
                (int) Math.floor(box.f_82290_), (int) Math.ceil(box.f_82291_), (int) Math.ceil(box.f_82292_), (int) Math.ceil(box.f_82293_))) {
            if (level.m_8055_(pos).m_60734_() instanceof BellBlock) {
                // Stores an immutable copy, since the iterator hands back a reused mutable
                // position.
                bell = pos.m_7949_();
                break;
            }
        }
        // The settlement then stays in the square phase with no bell; because its build record is
        // gone, the next call of next cancels it.
        if (bell == null) return; // a square without bell stays in phase 0

        settlement.m_128356_("bell", bell.m_121878_());
        settlement.m_128405_("phase", PHASE_HOUSES);
        RecruitsVillageManager manager = VillageEvents.villageManager;
        // Founding the village can fail or the manager can be missing; settle then tries again and
        // stores the village id.
        if (manager != null) {
            RecruitsVillage village = manager.foundVillage(level, bell);
            if (village != null) settlement.m_128362_("village", village.getId());
        }
        md.m_128365_("settlements", settlements);
    }

    /**
     * Moves jobless residents of the source village into beds of the
     * settlement village, up to SETTLERS, while the source keeps more than
     * 3 jobless residents.
     */
    private static void settle(GovernorContext ctx, ServerLevel level, CompoundTag settlement, BlockPos bell) {
        // Tracks moved settlers across calls; once it reaches SETTLERS, no further villagers are
        // moved.
        int settlers = settlement.m_128451_("settlers");
        if (settlers >= SETTLERS) return;
        RecruitsVillageManager manager = VillageEvents.villageManager;
        if (manager == null || !settlement.m_128403_("source")) return;
        RecruitsVillage source = manager.getVillage(settlement.m_128342_("source"));
        // The source centre must be loaded, so villagers are only moved while both places are
        // loaded.
        if (source == null || !level.m_46749_(source.getCenter())) return;

        RecruitsVillage target = settlement.m_128403_("village") ? manager.getVillage(settlement.m_128342_("village")) : null;
        if (target == null) {
            // found a village at the bell, or take the one already there
            target = manager.foundVillage(level, bell);
            // When founding at the bell returns nothing, the village already containing the bell
            // is taken, found by dimension and position.
            if (target == null) target = manager.findVillage(level.m_46472_(), bell);
            if (target == null) return;
            settlement.m_128362_("village", target.getId());
        }
        RecruitsVillage newVillage = target;

        // Sorted by squared distance to the bell, so the closest jobless residents leave first.
        List<Villager> jobless = manager.findJoblessResidents(level, source);
        // settlers nearest to the new bell first
        jobless.sort(Comparator.comparingDouble(v -> v.m_20275_(bell.m_123341_(), bell.m_123342_(), bell.m_123343_())));
        PoiManager poi = level.m_8904_();
        long day = ctx.getDay();
        // Keeps at least three jobless residents in the source: with 5 jobless and 0 settlers, two
        // move and the loop stops when three remain.
        while (settlers < SETTLERS && jobless.size() > 3) {
            // Takes a bed point within BED_RANGE whose position lies in the new village, found by
            // identity of the village object.
            Optional<BlockPos> bed = poi.m_217946_(holder -> holder.m_203565_(PoiTypes.f_218060_),
                    (holder, pos) -> manager.findVillage(level.m_46472_(), pos) == newVillage,
                    bell, BED_RANGE);
            if (bed.isEmpty()) break; // no bed in the new village yet
            Villager villager = jobless.remove(0);
            // Both old memories are cleared first, so no stale home or meeting point remains when
            // a new one is not found.
            villager.m_35428_(MemoryModuleType.f_26359_);
            villager.m_35428_(MemoryModuleType.f_26362_);
            villager.m_6274_().m_21879_(MemoryModuleType.f_26359_,
                    GlobalPos.m_122643_(level.m_46472_(), bed.get()));
            // the founding bell becomes the villager's meeting point
            poi.m_217946_(holder -> holder.m_203565_(PoiTypes.f_218061_), (holder, pos) -> pos.equals(bell), bell, 1).ifPresent(pos ->
                    villager.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), pos)));
            // The villager is moved between the villages' resident maps by UUID, entered with the
            // current governor day, and the new village's last-seen time is set to the level's
            // game time.
            source.residents.remove(villager.m_20148_());
            newVillage.residents.put(villager.m_20148_(), day);
            newVillage.lastResidentSeenTime = level.m_46467_();
            settlers++;
        }
        // Written back once after the loop, including when no bed was found and nothing moved.
        settlement.m_128405_("settlers", settlers);
    }

    /** Bell positions of all recorded settlements. */
    static Set<BlockPos> bells(CompoundTag md) {
        // Only settlements whose square finished with a bell contribute, done ones included.
        Set<BlockPos> set = new HashSet<>();
        ListTag settlements = md.m_128437_("settlements", 10);
        for (int i = 0; i < settlements.size(); i++) {
            if (settlements.m_128728_(i).m_128441_("bell")) {
                set.add(BlockPos.m_122022_(settlements.m_128728_(i).m_128454_("bell")));
            }
        }
        return set;
    }

    /**
     * The 5x5 founding square: a floor layer with a bell in the middle.
     * No entities.
     */
    private static CompoundTag square() {
        ListTag blocks = new ListTag();
        // 25 floor entries, one for each x and z from 0 to 4 at y 0, then one block at (2, 1, 2)
        // above the middle.
        for (int x = 0; x < SQUARE_SIZE; x++) {
            for (int z = 0; z < SQUARE_SIZE; z++) {
                blocks.add(block(x, 0, z, Blocks.f_50652_.m_49966_()));
            }
        }
        blocks.add(block(SQUARE_SIZE / 2, 1, SQUARE_SIZE / 2, Blocks.f_50680_.m_49966_()));

        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("name", TYPE);
        nbt.m_128405_("width", SQUARE_SIZE);
        nbt.m_128405_("height", 2);
        nbt.m_128405_("depth", SQUARE_SIZE);
        // The facing is stored by its serialised name.
        nbt.m_128359_("facing", Direction.NORTH.m_122433_());
        nbt.m_128365_("blocks", blocks);
        nbt.m_128365_("entities", new ListTag());
        return nbt;
    }

    /**
     * One block entry holds the relative position, the block's registry key as a string and the
     * serialised block state.
     */
    private static CompoundTag block(int x, int y, int z, BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", x);
        tag.m_128405_("y", y);
        tag.m_128405_("z", z);
        tag.m_128359_("block", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        tag.m_128365_("state", NbtUtils.m_129202_(state));
        return tag;
    }

    /**
     * Ignores height: (0, 64, 0) to (3, 10, 4) gives 5.
     */
    private static double flatDistance(BlockPos a, BlockPos b) {
        return Math.hypot(a.m_123341_() - b.m_123341_(), a.m_123343_() - b.m_123343_());
    }

    private static String settlersText(CompoundTag settlement) {
        return settlement.m_128451_("settlers") + "/" + SETTLERS;
    }

    /**
     * Overwrites state, reason and argument on the shared status tag and returns that same tag, so
     * extra fields such as "started" stay.
     */
    private static CompoundTag state(CompoundTag status, int state, String reason, String arg) {
        status.m_128405_("state", state);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
        return status;
    }
}
