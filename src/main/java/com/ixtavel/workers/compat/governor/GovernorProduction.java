/*
 * Plans a claim's production on every Governor tick. It collects the claim inventory, puts workers
 * to work and requests hires, scores the production steps and starts build areas within a
 * per-builder slot budget. The resulting step states, wanted units, stock and report events are
 * written into the module data compound that the menu reads. update is the full pass, with daily
 * requests and reports; updateBuilds is a throttled quick pass; both go through planBuilds.
 * planBuilds fills a buildNeeds compound of encoded item lists, which SupplyPlanner turns into
 * purchases. State kept between ticks lives in that compound (running builds under "builds", saved
 * steps, priorities, savings, template use), plus two static caches of template NBT and costs
 * keyed by template path.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.HireOffer;
import com.ixtavel.recruits.api.governor.HireRequest;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.workers.config.BuildPaymentMode;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.BuilderEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.entities.workarea.HomeArea;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.world.BuildingPrice;
import com.ixtavel.workers.world.template.BiomeStyle;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateIndex;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The Governor's production planning: hires workers, scores and orders the production
 * steps, starts builds for free builders and writes the step states the menu shows
 * (DONE, BUILDING, BLOCKED with its reason, IMPOSSIBLE, WAITING).
 */
public final class GovernorProduction {

    /**
     * Each step compound stores one of these under "state". The menu, writeNext, hireWanderers and
     * buildersHaveRoom all compare against these numbers, so changing a value changes how stored
     * steps are read.
     */
    public static final int STATE_DONE = 0;
    public static final int STATE_BUILDING = 1;
    public static final int STATE_BLOCKED = 2;
    /**
     * Only impossibleReason leads to this state, when terrain rules a step out. writeNext and
     * hireWanderers skip it just as they skip DONE steps.
     */
    public static final int STATE_IMPOSSIBLE = 3;
    /** The Governor does not build by himself but knows the step. */
    public static final int STATE_WAITING = 4;

    /** Villager beds the Governor keeps free. */
    public static final int FREE_VILLAGER_BEDS = 2;

    /** Villager beds kept free while the village is meant to grow. */
    public static final int GROWTH_FREE_BEDS = 4;

    /** Radius around a bell within which free beds are counted. */
    private static final int VILLAGE_RADIUS = 48;

    /** Events kept for the report. */
    private static final int MAX_EVENTS = 12;

    /** Steps waiting for a builder before another builder is hired. */
    public static final int MAX_WAITING_BUILDS = 4;

    /** How many builds one builder may run at once. */
    static final int BUILDS_PER_BUILDER = 3;

    static final int BUILDER_CHECK_TICKS = 200;

    /** Minimum ticks between two quick plans. */
    private static final int QUICK_PLAN_TICKS = 100;

    /** The priority tiers, in the saved order. */
    public static final int PRIORITY_AUTO = 0;
    /**
     * The tiers index PRIORITY_POINTS: LOW takes 40 points off a step's score, MEDIUM adds 20,
     * HIGH adds 60 and AUTO adds nothing. getPriority maps any stored value outside 0..3 back to
     * AUTO, so the array index cannot go out of range.
     */
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;

    /**
     * Holds only static members and is never instantiated.
     */
    private GovernorProduction() {}

    /** Building is on unless the module data switches it off. */
    public static boolean isBuildingEnabled(CompoundTag md) {
        // A missing "build" key counts as enabled, so fresh module data builds; only a stored
        // false switches building off.
        return !md.m_128441_("build") || md.m_128471_("build");
    }

    // --- the manager --------------------------------------------------------------

    /**
     * One production tick: refresh terrain, scan and inventory, hire workers, evaluate
     * the steps, start builds and order supplies.
     * @param daily true once a day, when events are written and one-time requests are sent
     */
    public static void update(GovernorContext ctx, boolean daily) {
        UUID owner = ctx.getOwner();
        // Without an owner or claimed chunks nothing is planned. The inventory, terrain and hiring
        // steps below all rely on both.
        if (owner == null || ctx.getClaim().getClaimedChunks().isEmpty()) return;

        ServerLevel world = ctx.getLevel();
        CompoundTag md = ctx.getModuleData();

        // Pick up templates added while the world is running.
        TemplateIndex templates = TemplateIndex.get();
        // Without an index nothing is refreshed here; later template choices then return null and
        // the steps report a missing or switched-off template.
        if (templates != null) templates.refresh(false);

        // Terrain and claim scan run before planning because planBuilds reads the terrain totals
        // back from the module data to decide which steps are impossible.
        GovernorTerrain.update(world, ctx.getClaim(), md, daily);
        ClaimScan.update(world, ctx.getClaim(), md, daily);

        // The inventory is collected once. Hiring, planning, supply and stock writing all work on
        // this same collection within the tick.
        ClaimInventory inv = ClaimInventory.collect(world, ctx.getClaim(), owner);

        int inhabitants = ctx.getInhabitants();

        // A full plan runs when chunks or work areas changed, when something set "replan", or on
        // the daily pass. The flag is removed at once, so one request gives exactly one full plan.
        boolean fullPlan = areasChanged(md, inv) || md.m_128471_("replan") || daily;
        md.m_128473_("replan");

        // Free beds are recounted only on a full plan or when the value was never stored.
        // wantedHouse and homesWanted read the stored number, not a fresh count.
        if (fullPlan || !md.m_128441_("freeBeds")) {
            md.m_128405_("freeBeds", freeVillagerBeds(ctx, inv));
        }

        // Insertion order keeps wanted units in the order they were found, and that is the order
        // written for the menu.
        Set<ResourceLocation> wanted = new LinkedHashSet<>();
        hireWorkers(ctx, inv, wanted);
        // The seed choice gets the food flag: true when the food stock is below the minimum for
        // the current inhabitants.
        GovernorFields.updateSeeds(inv, md,
                GovernorMarket.foodStock(inv) < GovernorMarket.foodMinimum(inv, inhabitants),
                daily);
        boolean growth = GovernorVillagers.needsGrowth(ctx, md);
        // The growth flag is stored before planning because isNeeded, score, wantedHouse and
        // homesWanted read it from the module data rather than take it as an argument.
        md.m_128379_("growth", growth);
        // planBuilds fills this with one encoded item list per step or kind of work that lacks
        // materials; SupplyPlanner reads it to decide what to buy.
        CompoundTag buildNeeds = new CompoundTag();

        // --- the production list --------------------------------------------------
        List<CompoundTag> built = isBuildingEnabled(md)
                ? planBuilds(ctx, md, inv, buildNeeds, inhabitants, fullPlan)
                : List.of();
        // The whole steps list is replaced each tick, so a step no longer planned also disappears
        // from the menu.
        ListTag statusList = new ListTag();
        statusList.addAll(built);
        md.m_128365_("steps", statusList);

        // A step blocked for lack of its worker keeps that worker wanted.
        for (CompoundTag status : built) {
            // Only the "no_worker" reason adds the unit; steps blocked for materials or storage
            // leave wanted as it is. The set ignores duplicates, so several blocked steps of one
            // worker kind add it once.
            if (status.m_128451_("state") == STATE_BLOCKED && status.m_128461_("reason").equals("no_worker")) {
                ProductionStep step = ProductionStep.fromKey(status.m_128461_("type"));
                if (step != null && step.getWorker() != null) wanted.add(step.getWorker());
            }
        }

        // Wanted must be complete before this write: hireWorkers and the blocked steps above both
        // add to it.
        writeWanted(ctx, md, wanted);
        // Runs on this tick's step states, so only steps still open after planning can trigger a
        // wanderer hire.
        hireWanderers(ctx, md, inv, built);

        // The supply result gives items to buy, reserved items, missing tools and items only the
        // player can provide. These drive the trade setup here and the daily messages below.
        SupplyPlanner supply = SupplyPlanner.run(ctx, inv, buildNeeds);
        boolean merchant = GovernorMarket.updateTrades(inv, md, supply.buy, supply.reserved,
                inhabitants, daily);
        // Merchants funded each tick are summed under "fundedSinceReport" and reported once on the
        // daily pass, not every tick.
        int funded = GovernorMarket.fundMerchant(ctx, inv, supply.buy);
        if (funded > 0) {
            md.m_128405_("fundedSinceReport", md.m_128451_("fundedSinceReport") + funded);
        }

        // The copy the menu shows.
        writeStock(md, inv, inhabitants);

        // writeNext reads the list just stored under "steps", so it must come after that write.
        writeNext(md);

        // Everything below runs only on the daily pass.
        if (!daily) return;

        // One-time requests and the report once a day, so nothing floods the player.
        saveUp(ctx, md);
        if (!supply.missingTools.isEmpty()) {
            addEvent(md, Component.m_237110_("chat.workers.governor.no_tools",
                    countOf(supply.missingTools), names(supply.missingTools)));
        }
        // askOnce stores a signature of the item set, so the same shortage is announced once until
        // the set of items changes or the key is cleared below. Because of the short-circuit, the
        // signature is only written when there is something to buy and no merchant.
        if (!supply.buy.isEmpty() && !merchant && askOnce(md, "askedMerchant", supply.buy)) {
            addEvent(md, Component.m_237110_("chat.workers.governor.no_merchant",
                    names(supply.buy)));
        }
        if (!supply.player.isEmpty() && askOnce(md, "askedPlayer", supply.player)) {
            addEvent(md, Component.m_237110_("chat.workers.governor.player_needed",
                    names(supply.player)));
        }
        // Clearing the signature once nothing is needed from the player lets the same request be
        // announced again if it comes back later.
        if (supply.player.isEmpty()) md.m_128473_("askedPlayer");
        // One daily report instead of one per funded merchant.
        if (md.m_128451_("fundedSinceReport") > 0) {
            // The counter is removed right after the line is written, so the next report counts
            // from zero.
            addEvent(md, Component.m_237110_("chat.workers.governor.merchant_funded",
                    md.m_128451_("fundedSinceReport")));
            md.m_128473_("fundedSinceReport");
        }
        // Once the shortage is covered, the next one is reported again.
        if (supply.buy.isEmpty() || merchant) md.m_128473_("askedMerchant");

        // Daily report of a blocked step, at most one line.
        for (CompoundTag status : built) {
            // Steps are in score order, so the first blocked one is the most urgent; the break
            // keeps the report to one line.
            if (status.m_128451_("state") == STATE_BLOCKED) {
                Component name = Component.m_237115_("gui.workers.governor.step." + status.m_128461_("type"));
                addEvent(md, Component.m_237110_("chat.workers.governor.blocked",
                        name, reasonText(status.m_128461_("reason"), status.m_128461_("arg"))));
                break;
            }
        }
    }

    /**
     * The quick pass: plan the builds, start what the builders have room for and write
     * the menu data, without hiring workers or picking seeds. Runs at most once every
     * {@link #QUICK_PLAN_TICKS} ticks.
     */
    public static void updateBuilds(GovernorContext ctx) {
        UUID owner = ctx.getOwner();
        // Unlike update, this pass also requires the Governor to be loaded, and it stops early
        // when building is switched off.
        if (owner == null || !ctx.isLoaded() || ctx.getClaim().getClaimedChunks().isEmpty()) return;
        CompoundTag md = ctx.getModuleData();
        if (!isBuildingEnabled(md)) return;
        ServerLevel world = ctx.getLevel();
        long now = world.m_46467_();
        long last = md.m_128454_("quickPlanTick");
        // Throttle: with a stored tick 1000 and now 1050 the difference is 50, below
        // QUICK_PLAN_TICKS, so the pass returns. A negative difference, as after game time moved
        // back, does not block, and the stored tick is overwritten.
        if (md.m_128441_("quickPlanTick") && now - last >= 0 && now - last < QUICK_PLAN_TICKS) return;
        md.m_128356_("quickPlanTick", now);
        ClaimInventory inv = ClaimInventory.collect(world, ctx.getClaim(), owner);
        int inhabitants = ctx.getInhabitants();
        // There is no daily flag here, so only changed areas or a pending replan request give a
        // full plan.
        boolean fullPlan = areasChanged(md, inv) || md.m_128471_("replan");
        md.m_128473_("replan");
        if (fullPlan || !md.m_128441_("freeBeds")) {
            md.m_128405_("freeBeds", freeVillagerBeds(ctx, inv));
        }
        CompoundTag buildNeeds = new CompoundTag();
        List<CompoundTag> built = planBuilds(ctx, md, inv, buildNeeds, inhabitants, fullPlan);
        ListTag statusList = new ListTag();
        statusList.addAll(built);
        md.m_128365_("steps", statusList);
        writeNext(md);
        // Supply runs only to refresh the trades. Hiring, merchant funding, stock writing and
        // reports are left to update, and the trade update gets false for its daily flag.
        SupplyPlanner supply = SupplyPlanner.run(ctx, inv, buildNeeds);
        GovernorMarket.updateTrades(inv, md, supply.buy, supply.reserved, inhabitants, false);
    }

    /**
     * Whether a builder would have something to start: free build slots and a road or
     * wall step in progress, or a building step waiting for a builder.
     */
    static boolean buildersHaveRoom(CompoundTag md) {
        if (!isBuildingEnabled(md)) return false;
        // This is the builder count writeStock stored on the last full update, not a live count.
        int builders = md.m_128451_("builders");
        if (builders <= 0) return false;
        CompoundTag running = md.m_128469_("builds");
        int buildings = 0;
        for (String key : running.m_128431_()) {
            String type = running.m_128469_(key).m_128461_("type");
            if (!type.equals("road") && !type.equals("wall")) buildings++;
        }
        // Total slots are builders times BUILDS_PER_BUILDER, and every running entry counts, roads
        // and walls included. For example, 2 builders with 6 entries leave no slot. Buildings are
        // further limited to one per builder through buildingRoom.
        if (builders * BUILDS_PER_BUILDER - running.m_128440_() <= 0) return false;
        boolean buildingRoom = builders - buildings > 0;
        ListTag steps = md.m_128437_("steps", 10);
        for (int i = 0; i < steps.size(); i++) {
            CompoundTag status = steps.m_128728_(i);
            String type = status.m_128461_("type");
            int state = status.m_128451_("state");
            // A road or wall step can use any free slot while it waits or builds. Any other step
            // needs a builder without a building and must be waiting with "builder_busy".
            if (type.equals("road_net") || type.equals("wall")) {
                if (state == STATE_WAITING || state == STATE_BUILDING) return true;
            } else if (buildingRoom && status.m_128461_("reason").equals("builder_busy")) {
                return true;
            }
        }
        return false;
    }

    /** Writes the first open step and its reason as the "next" line for the menu. */
    private static void writeNext(CompoundTag md) {
        ListTag statusList = md.m_128437_("steps", 10);
        for (int i = 0; i < statusList.size(); i++) {
            CompoundTag status = statusList.m_128728_(i);
            int state = status.m_128451_("state");
            // Done and impossible steps are skipped, and so are waiting steps marked "not_needed"
            // and waiting villager-job steps. "next" therefore names the first step still open in
            // score order.
            if (state == STATE_DONE || state == STATE_IMPOSSIBLE) continue;
            if (state == STATE_WAITING && status.m_128461_("reason").equals("not_needed")) continue;
            if (state == STATE_WAITING && status.m_128441_("job")) continue;
            // Villager-job steps carry a "job" key and are named by their workplace; all other
            // steps use their step key.
            Component step = status.m_128441_("job")
                    ? VillagerJobPlanner.workplaceName(status.m_128461_("job"))
                    : Component.m_237115_("gui.workers.governor.step." + status.m_128461_("type"));
            md.m_128359_("next", Component.Serializer.m_130703_(Component.m_237110_(
                    "gui.workers.governor.next", step,
                    reasonText(status.m_128461_("reason"), status.m_128461_("arg")))));
            return;
        }
        // With no open step the line is removed, so the menu does not show an outdated one.
        md.m_128473_("next");
    }

    /** Passes the wanted units to the context and stores them for the menu. */
    private static void writeWanted(GovernorContext ctx, CompoundTag md, Set<ResourceLocation> wanted) {
        // The context receives the set itself; the menu gets the ids as a list of strings.
        ctx.setWantedUnits(wanted);
        ListTag wantedList = new ListTag();
        for (ResourceLocation unit : wanted) wantedList.add(StringTag.m_129297_(unit.toString()));
        md.m_128365_("wanted", wantedList);
    }

    /** Remembers the item set asked for under the key. True if it differs from the last one. */
    private static boolean askOnce(CompoundTag md, String key, Map<Item, Integer> items) {
        // Only the item ids form the signature, sorted so map order does not matter. A change in
        // amounts alone gives the same string and is not announced again.
        List<String> ids = new ArrayList<>();
        for (Item item : items.keySet()) ids.add(GovernorMarket.id(item));
        Collections.sort(ids);
        String sig = String.join(";", ids);
        if (sig.equals(md.m_128461_(key))) return false;
        md.m_128359_(key, sig);
        return true;
    }

    /** A fingerprint of the claimed chunks and work areas: true if it changed since the last call. */
    private static boolean areasChanged(CompoundTag md, ClaimInventory inv) {
        // The fingerprint adds the chunk count, each chunk's packed position times 31, and each
        // area's UUID halves XORed together. As a plain sum it ignores order, and long overflow
        // just wraps. Any added or removed chunk or area changes it unless the sums happen to
        // match.
        long f = inv.claim.getClaimedChunks().size();
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) f += chunk.m_45588_() * 31L;
        for (AbstractWorkAreaEntity area : inv.areas) f += area.m_20148_().getMostSignificantBits() ^ area.m_20148_().getLeastSignificantBits();
        // The first call finds no stored value and always reports a change.
        if (md.m_128441_("areasHash") && md.m_128454_("areasHash") == f) return false;
        md.m_128356_("areasHash", f);
        return true;
    }

    /** How many areas one worker covers at most: fields and pens come in sets. */
    static int areasPerWorker(ProductionStep step) {
        // A farm or animal pen worker takes up to six areas, every other worker one.
        return step == ProductionStep.FARM || step == ProductionStep.ANIMAL_PEN ? 6 : 1;
    }

    /**
     * Puts the Governor's workers to work, assigns open areas to them and requests hires
     * for areas nobody serves.
     * @param inv a freshly collected inventory
     */
    public static void hireWorkers(GovernorContext ctx, ClaimInventory inv) {
        // Passing null for wanted means missing workers are not listed anywhere; hire requests are
        // still made.
        hireWorkers(ctx, inv, null);
    }

    /** As above; workers that cannot be found are added to wanted. */
    public static void hireWorkers(GovernorContext ctx, ClaimInventory inv,
                                   @Nullable Set<ResourceLocation> wanted) {
        // Hiring and assigning need the Governor loaded; otherwise nothing is assigned and wanted
        // stays as it is.
        if (!ctx.isLoaded()) return;
        UUID claimId = ctx.getClaimId();

        for (AbstractWorkerEntity worker : inv.workers) {
            // Every worker of this claim found in the inventory is set to work on each call,
            // before areas are handed out.
            if (GovernorWorkers.isGovernorWorker(worker, claimId)) GovernorWorkers.letWork(worker);
        }

        // One builder, and another once too many steps wait for one.
        ResourceLocation builderUnit = new ResourceLocation("workers", "builder");
        boolean none = inv.workers(BuilderEntity.class).isEmpty();
        // A further builder is sought only when builders exist, more than MAX_WAITING_BUILDS saved
        // steps wait for one, and a free builder or noble offer exists. The waiting count comes
        // from the steps saved by the previous plan.
        boolean crowded = !none && waitingForBuilder(ctx.getModuleData()) > MAX_WAITING_BUILDS
                && (hasFree(inv, builderUnit) || hasOffer(ctx, builderUnit));
        if (none || crowded) {
            // A first builder is requested only if some source exists; otherwise it is listed as
            // wanted. The crowded case already checked for a free builder or offer, so it skips
            // hasSource.
            if (crowded || hasSource(ctx, inv, builderUnit)) {
                // The callback binds the hired unit to this claim and sets it to work.
                ctx.requestHire(new HireRequest("workers:builder", builderUnit, 5, 1, unit -> {
                    if (unit instanceof AbstractWorkerEntity worker) {
                        worker.setGovernorClaim(claimId);
                        GovernorWorkers.letWork(worker);
                    }
                }).asGarrison());
            } else if (none && wanted != null) {
                wanted.add(builderUnit);
            }
        }

        for (ProductionStep step : ProductionStep.values()) {
            ResourceLocation unit = step.getWorker();
            // Only steps with both a worker unit and an area type are staffed here; a step without
            // areas of its type has nothing to assign.
            if (unit == null || step.getArea() == null) continue;
            List<? extends AbstractWorkAreaEntity> areas = inv.areas(step.getArea());
            if (areas.isEmpty()) continue;

            int per = areasPerWorker(step);
            Set<UUID> taken = new HashSet<>();
            List<AbstractWorkerEntity> mine = new ArrayList<>();
            int freeHands = 0;
            // One pass over the workers of this unit. Every area already assigned is taken,
            // whoever holds it. The Governor's own workers are kept for topping up, and other
            // workers without areas count as free hands.
            for (AbstractWorkerEntity worker : inv.workers) {
                if (!unit.equals(BuiltInRegistries.f_256780_.m_7981_(worker.m_6095_()))) continue;
                List<UUID> assigned = worker.getAssignedWorkAreas();
                taken.addAll(assigned);
                if (claimId.equals(worker.getGovernorClaim())) mine.add(worker);
                else if (assigned.isEmpty()) freeHands++;
            }

            List<AbstractWorkAreaEntity> open = new ArrayList<>();
            for (AbstractWorkAreaEntity area : areas) {
                if (!taken.contains(area.m_20148_())) open.add(area);
            }

            // Top the Governor's workers up to their set size, nearest areas first.
            for (AbstractWorkerEntity worker : mine) {
                if (open.isEmpty()) break;
                // A copy of the assigned list is filled and later set on the worker as a whole.
                List<UUID> assigned = new ArrayList<>(worker.getAssignedWorkAreas());
                if (assigned.size() >= per) continue;
                // Open areas are re-sorted by squared distance for each worker, so each worker
                // takes the areas nearest to itself.
                open.sort(Comparator.comparingDouble(area -> area.m_20280_(worker)));
                while (assigned.size() < per && !open.isEmpty()) {
                    assigned.add(open.remove(0).m_20148_());
                }
                worker.setAssignedWorkAreas(assigned);
            }

            // Areas free workers can still cover need no hire.
            int slack = freeHands * per;
            // Each free hand is assumed to cover per areas. For example, one free farmer removes
            // six open crop areas from the hire list. The areas removed are the first in the
            // current list order.
            for (int i = 0; i < slack && !open.isEmpty(); i++) open.remove(0);
            // The unit is marked wanted only when areas stay open and no free worker or noble
            // offer could fill them. The hire requests below are made either way.
            if (!open.isEmpty() && wanted != null && !hasFree(inv, unit) && !hasOffer(ctx, unit)) {
                wanted.add(unit);
            }
            while (!open.isEmpty()) {
                // The cluster nearest the first area.
                AbstractWorkAreaEntity anchor = open.remove(0);
                List<UUID> group = new ArrayList<>();
                group.add(anchor.m_20148_());
                open.sort(Comparator.comparingDouble(area -> area.m_20280_(anchor)));
                while (group.size() < per && !open.isEmpty()) {
                    group.add(open.remove(0).m_20148_());
                }
                // The request key includes the anchor's UUID; missingWorker builds the same key to
                // read the status. The group list is captured by the callback and assigned in full
                // when a worker is hired.
                ctx.requestHire(new HireRequest("workers:area:" + anchor.m_20148_(), unit, 3, 1, wanderer -> {
                    if (wanderer instanceof AbstractWorkerEntity worker) {
                        worker.setGovernorClaim(claimId);
                        worker.setAssignedWorkAreas(group);
                        GovernorWorkers.letWork(worker);
                    }
                }).asGarrison());
            }
        }
    }

    /**
     * The status of the hire for an area step that lacks workers, "waiting" if no request
     * is known, or null when the existing workers cover the areas.
     */
    @Nullable
    private static String missingWorker(GovernorContext ctx, ClaimInventory inv, ProductionStep step) {
        ResourceLocation unit = step.getWorker();
        // A step without a worker unit or area type never lacks a worker.
        if (unit == null || step.getArea() == null) return null;
        Set<UUID> taken = new HashSet<>();
        int freeHands = 0;
        for (AbstractWorkerEntity worker : inv.workers) {
            if (!unit.equals(BuiltInRegistries.f_256780_.m_7981_(worker.m_6095_()))) continue;
            List<UUID> assigned = worker.getAssignedWorkAreas();
            taken.addAll(assigned);
            // Free hands are counted as in hireWorkers: workers of this unit with no areas that do
            // not belong to this claim.
            if (assigned.isEmpty() && !ctx.getClaimId().equals(worker.getGovernorClaim())) freeHands++;
        }
        List<AbstractWorkAreaEntity> open = new ArrayList<>();
        for (AbstractWorkAreaEntity area : inv.areas(step.getArea())) {
            if (!taken.contains(area.m_20148_())) open.add(area);
        }
        // Example: eight open crop areas against one free farmer (6 areas) leave two uncovered, so
        // a status is returned. Null means the free hands cover every open area.
        if (open.size() <= freeHands * areasPerWorker(step)) return null;
        for (AbstractWorkAreaEntity anchor : open) {
            // The first open area with a known request gives its status. Without any request the
            // answer is "waiting", which reasonText shows as a recruit status key.
            HireRequest request = ctx.getHireRequest("workers:area:" + anchor.m_20148_());
            if (request != null) return request.getStatus();
        }
        return "waiting";
    }

    private static boolean hasSource(GovernorContext ctx, ClaimInventory inv, ResourceLocation unit) {
        // With a limit of one, a Governor worker only counts as room while its area list is empty.
        return hasSource(ctx, inv, unit, 1);
    }

    /**
     * For high-priority steps that are not done, hires a free worker of the step's kind
     * unless one of the Governor's workers of that kind is still idle.
     */
    private static void hireWanderers(GovernorContext ctx, CompoundTag md,
                                      ClaimInventory inv, List<CompoundTag> built) {
        if (!ctx.isLoaded()) return;
        UUID claimId = ctx.getClaimId();
        Set<ResourceLocation> ordered = new HashSet<>();
        for (CompoundTag status : built) {
            // Only steps still open count: not done, not impossible, tied to a worker unit, and
            // set to HIGH priority.
            if (status.m_128451_("state") == STATE_DONE || status.m_128451_("state") == STATE_IMPOSSIBLE) continue;
            ProductionStep step = ProductionStep.fromKey(status.m_128461_("type"));
            if (step == null || step.getWorker() == null) continue;
            if (getPriority(md, step.getKey()) != PRIORITY_HIGH) continue;
            ResourceLocation unit = step.getWorker();
            // No request is made without a free worker of the kind, or while one of the Governor's
            // own workers of that kind still waits for an area.
            if (!hasFree(inv, unit) || hasWaiting(inv, claimId, unit)) continue;
            // The set keeps this to one request per unit per call, even when several high steps
            // share a worker kind.
            if (!ordered.add(unit)) continue;
            ctx.requestHire(new HireRequest("workers:wanderer:" + unit, unit, 4, 1, wanderer -> {
                if (wanderer instanceof AbstractWorkerEntity worker) {
                    worker.setGovernorClaim(claimId);
                    GovernorWorkers.letWork(worker);
                }
            }).asGarrison());
        }
    }

    /** Whether one of the Governor's workers of this kind has no work area yet. */
    private static boolean hasWaiting(ClaimInventory inv, UUID claimId, ResourceLocation unit) {
        // True as soon as one worker of the unit, bound to this claim, has no assigned areas.
        for (AbstractWorkerEntity worker : inv.workers) {
            if (unit.equals(BuiltInRegistries.f_256780_.m_7981_(worker.m_6095_()))
                    && claimId.equals(worker.getGovernorClaim())
                    && worker.getAssignedWorkAreas().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** How many saved steps wait for a builder. */
    private static int waitingForBuilder(CompoundTag md) {
        // Counts the steps saved by the previous plan, so the builder hire follows the last
        // recorded state rather than this tick's.
        int n = 0;
        ListTag list = md.m_128437_("steps", 10);
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128728_(i).m_128461_("reason").equals("builder_busy")) n++;
        }
        return n;
    }

    /** Whether a noble has an unlocked offer with uses left for this unit. */
    private static boolean hasOffer(GovernorContext ctx, ResourceLocation unit) {
        for (HireOffer offer : ctx.getNobleOffers(unit)) {
            // Locked offers and offers without uses left are ignored.
            if (!offer.isLocked() && offer.uses() > 0) return true;
        }
        return false;
    }

    private static boolean hasFree(ClaimInventory inv, ResourceLocation unit) {
        // Only workers in the free list count; assigned or bound workers elsewhere in the
        // inventory do not.
        for (AbstractWorkerEntity worker : inv.freeWorkers) {
            if (unit.equals(BuiltInRegistries.f_256780_.m_7981_(worker.m_6095_()))) return true;
        }
        return false;
    }

    private static boolean hasSource(GovernorContext ctx, ClaimInventory inv, ResourceLocation unit, int perWorker) {
        for (AbstractWorkerEntity worker : inv.workers) {
            if (!unit.equals(BuiltInRegistries.f_256780_.m_7981_(worker.m_6095_()))) continue;
            // A worker of the kind without a work area counts first. Next comes a Governor worker
            // below perWorker areas, such as a farmer holding four of six. Failing both, a free
            // worker or a noble offer counts.
            if (worker.getAssignedWorkArea() == null) return true;
            // One of the Governor's workers with room can take another area.
            if (ctx.getClaimId().equals(worker.getGovernorClaim())
                    && worker.getAssignedWorkAreas().size() < perWorker) return true;
        }
        return hasFree(inv, unit) || hasOffer(ctx, unit);
    }

    // --- the build list -----------------------------------------------------------

    /** Road and wall planning state within one tick. */
    private static class Infra {
        /**
         * The last status from each planner. They stay null until the first call and are added to
         * the step list at the end of planBuilds.
         */
        @Nullable CompoundTag road;
        @Nullable CompoundTag wall;
        /**
         * Set to false once a planner fails to start although slots were free, so later rounds in
         * the same tick stop asking it.
         */
        boolean roadOpen = true;
        boolean wallOpen = true;
        /** Only the first road call of a tick replans. */
        boolean replan;
        /**
         * Materials the planners still need, gathered over both startInfra calls and written into
         * buildNeeds once at the end.
         */
        final Map<Item, Integer> roadNeeds = new LinkedHashMap<>();
        final Map<Item, Integer> wallNeeds = new LinkedHashMap<>();

        Infra(boolean replan) {
            this.replan = replan;
        }
    }

    /**
     * Starts road and wall parts alternately while capacity is left and either still
     * starts something. Returns how many were started.
     */
    private static int startInfra(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                  CompoundTag running, @Nullable String builderBusy, Infra in,
                                  int capacity) {
        int started = 0;
        boolean progress;
        do {
            progress = false;
            int slots = capacity - started;
            // A planner is still called with no slots while its status is null, so the menu gets a
            // status; it is then told it may not start. Only a failure with slots free closes it.
            if (in.roadOpen && (in.road == null || slots > 0)) {
                in.road = RoadPlanner.next(ctx, md, inv, running, builderBusy, slots > 0,
                        in.replan, in.roadNeeds);
                in.replan = false;
                if (in.road.m_128471_("started")) { started++; progress = true; }
                else if (slots > 0) in.roadOpen = false;
            }
            slots = capacity - started;
            if (in.wallOpen && (in.wall == null || slots > 0)) {
                in.wall = WallPlanner.next(ctx, md, inv, running, builderBusy, slots > 0, in.wallNeeds);
                // Example: with capacity 2, the road starts (1) and the wall starts (2), and the
                // loop ends because no capacity is left. With a closed road, only walls keep using
                // the slots.
                if (in.wall.m_128471_("started")) { started++; progress = true; }
                else if (slots > 0) in.wallOpen = false;
            }
        } while (progress && capacity - started > 0);
        return started;
    }

    /** Running builds that are neither road nor wall. */
    private static int runningBuildings(List<BuildArea> areas, CompoundTag running) {
        int n = 0;
        for (BuildArea area : areas) {
            // An area without a running entry has an empty type, so it is counted as a building.
            String type = running.m_128469_(area.m_20148_().toString()).m_128461_("type");
            if (!type.equals("road") && !type.equals("wall")) n++;
        }
        return n;
    }

    /**
     * Evaluates all steps in score order, starts builds for free builders and returns
     * the step states. Materials still needed are written into buildNeeds.
     */
    public static List<CompoundTag> planBuilds(GovernorContext ctx, CompoundTag md,
                                                ClaimInventory inv, CompoundTag buildNeeds,
                                                int inhabitants, boolean fullPlan) {
        List<CompoundTag> out = new ArrayList<>();
        ServerLevel level = ctx.getLevel();

        // Runs before any road planning reads the grid from the module data.
        RoadPlanner.migrateGrid(md);

        int[] terrain = GovernorTerrain.totals(md);
        boolean foodLow = GovernorMarket.foodStock(inv) < GovernorMarket.foodMinimum(inv, inhabitants);
        // The speciality steps map to their score weight; a step in this map may also have two
        // areas in isNeeded.
        Map<ProductionStep, Integer> special = Specialities.steps(md, level);

        List<BuildArea> areas = inv.governorBuilds();
        int builders = inv.workers(BuilderEntity.class).size();
        // The "builds" compound holds one entry per running area, keyed by the area UUID. It is
        // written back at the end of this method, which stores it if it was not yet present.
        CompoundTag running = md.m_128469_("builds");

        GovernorMines.update(ctx, md, inv);
        // Free build slots, and builders not yet busy with a building.
        int capacity = Math.max(0, builders * BUILDS_PER_BUILDER - areas.size());
        int buildersLeft = Math.min(capacity, Math.max(0, builders - runningBuildings(areas, running)));
        // A missing storage takes precedence over a missing builder. While either holds, every
        // build step is blocked with that reason, and the planners receive it to report the same.
        String builderBusy = inv.storages.isEmpty() ? "no_storage" : (builders == 0 ? "no_builder" : null);

        BlockPos center = VillageLayout.center(ctx, inv);
        // The center is stored as a packed position for other readers of the module data.
        md.m_128356_("center", center.m_121878_());

        // A wall repair goes first.
        if (capacity > 0 && builderBusy == null && WallPlanner.startRepair(ctx, md, inv, running)) {
            // A started wall repair uses one slot, and buildersLeft may not exceed what capacity
            // remains.
            capacity--;
            buildersLeft = Math.min(buildersLeft, capacity);
        }

        // Roads and walls get the slots the free builders do not need.
        Infra infra = new Infra(fullPlan);
        // Roads and walls first get only the slots no building could use. For example, capacity 3
        // with buildersLeft 1 gives them 2. Whatever the steps leave unused goes to roads and
        // walls again in the second call near the end.
        capacity -= startInfra(ctx, md, inv, running, builderBusy, infra, capacity - buildersLeft);
        buildersLeft = Math.min(buildersLeft, capacity);

        // --- field clearing ---------------------------------------------------------
        int start = buildersLeft;
        Map<Item, Integer> lift = new LinkedHashMap<>();
        // Field clearing may start only while a builder is left; the materials it needs are
        // collected in lift.
        CompoundTag fieldShape = VanillaFarms.next(ctx, md, inv, running, builderBusy, buildersLeft > 0, lift);
        if (fieldShape.m_128471_("started")) buildersLeft--;
        if (!lift.isEmpty()) buildNeeds.m_128359_("clear_farms", encode(lift));

        // --- demolitions ------------------------------------------------------------
        Map<Item, Integer> takeDown = new LinkedHashMap<>();
        // The demolition planner may return null, and then no status is added for it.
        CompoundTag demolish = GovernorDemolish.next(ctx, md, inv, running, builderBusy,
                buildersLeft > 0, takeDown);
        if (demolish != null && demolish.m_128471_("started")) buildersLeft--;
        if (!takeDown.isEmpty()) buildNeeds.m_128359_("demolish", encode(takeDown));

        // --- plan the steps (descending score) ---------------------------------------
        VillageLayout.Occupancy occupancy = new VillageLayout.Occupancy(md, inv);

        // Holds the score compound of each scored step.
        Map<ProductionStep, CompoundTag> scored = new EnumMap<>(ProductionStep.class);
        for (ProductionStep step : ProductionStep.NORMAL_ORDER) {
            // A step the player plotted is scored even if impossible or not needed.
            boolean plotted = VillageLayout.hasPlayerPlot(md, step.getKey());
            // A step is scored only if possible, not already running and needed. A player plot
            // skips the possible and needed checks, but a running build still excludes it.
            if (!plotted && impossibleReason(step, md, terrain, inv) != null) continue;
            if (runningFor(areas, running, step) != null) continue;
            if (!plotted && !isNeeded(step, ctx, md, inv, special, foodLow)) continue;
            scored.put(step, score(step, ctx, md, inv, special, foodLow, inhabitants));
        }
        List<ProductionStep> order = new ArrayList<>(scored.keySet());
        // Scored steps sort by descending score. List.sort is stable, so ties keep the enum map's
        // key order.
        order.sort(Comparator.comparingInt((ProductionStep step) -> scored.get(step).m_128451_("score"))
                .reversed());
        for (ProductionStep step : ProductionStep.NORMAL_ORDER) {
            // Unscored steps follow in NORMAL_ORDER, so every step still gets a status line.
            if (!scored.containsKey(step)) order.add(step);
        }

        // Counts the steps that have put a material order into buildNeeds.
        int quarterNeeds = 0;

        for (ProductionStep step : order) {
            CompoundTag status = new CompoundTag();
            status.m_128359_("type", step.getKey());
            status.m_128405_("priority", getPriority(md, step.getKey()));
            if (scored.containsKey(step)) {
                status.m_128405_("score", scored.get(step).m_128451_("score"));
                status.m_128359_("parts", scored.get(step).m_128461_("parts"));
            }
            // The status is added to the output before its state is decided; each branch below
            // sets the state before moving to the next step.
            out.add(status);
            putTemplate(status, level, ctx, md, inv, step);

            boolean plotted = VillageLayout.hasPlayerPlot(md, step.getKey());
            String impossible = plotted ? null : impossibleReason(step, md, terrain, inv);
            // An unplotted step ruled out by terrain is shown as impossible with the terrain
            // reason.
            if (impossible != null) { setState(status, STATE_IMPOSSIBLE, impossible, ""); continue; }

            // Already started: show the progress of the running build.
            BuildArea existing = runningFor(areas, running, step);
            // A running build shows its progress as a whole percentage, for example 0.456 shown as
            // 46, along with the template path it was started with.
            if (existing != null) {
                CompoundTag entry = running.m_128469_(existing.m_20148_().toString());
                if (!entry.m_128461_("path").isEmpty()) {
                    status.m_128359_("template", entry.m_128461_("path"));
                    status.m_128356_("templateTime", entry.m_128454_("pathTime"));
                }
                setState(status, STATE_BUILDING, "building",
                        Integer.toString(Math.round(existing.getProgress() * 100)));
                status.m_128359_("area", existing.m_20148_().toString());
                continue;
            }

            // Not needed: release the plot; report a missing worker, done or not needed.
            if (!scored.containsKey(step)) {
                // An unscored step that reaches here was possible, not running and not needed, so
                // any plot held for it is released. It counts as properly present when the town
                // hall key is stored or an area of its type exists.
                VillageLayout.release(md, step.getKey());
                boolean properly = step == ProductionStep.TOWN_HALL ? md.m_128441_("townHall")
                        : (step.getArea() != null && !inv.areas(step.getArea()).isEmpty());
                // If present but short of a worker, the step waits with the hire status; if
                // present and staffed it is done; otherwise it waits as not needed, which
                // writeNext skips.
                String missing = properly ? missingWorker(ctx, inv, step) : null;
                if (missing != null) setState(status, STATE_WAITING, "waiting_worker", missing);
                else if (properly) setState(status, STATE_DONE, "done", "");
                else setState(status, STATE_WAITING, "not_needed", "");
                continue;
            }

            // Farms and lumber areas are placed as fields, not built.
            if (step == ProductionStep.FARM || step == ProductionStep.LUMBER) {
                // Farms and lumber areas need a storage and, unless plotted, a worker source with
                // room for their area set. They never use builders or templates.
                if (inv.storages.isEmpty()) { setState(status, STATE_BLOCKED, "no_storage", ""); continue; }
                if (!plotted && !hasSource(ctx, inv, step.getWorker(), areasPerWorker(step))) {
                    setState(status, STATE_BLOCKED, "no_worker", "");
                    continue;
                }
                String shaped = GovernorFields.place(ctx, md, inv, step, anchorFor(step, ctx, md, inv));
                // The field placer returns null on success, a block reason, or "governor_walking",
                // which only means waiting.
                if ("governor_walking".equals(shaped)) setState(status, STATE_WAITING, shaped, "");
                else if (shaped != null) setState(status, STATE_BLOCKED, shaped, "");
                else setState(status, STATE_DONE, "placed", "");
                continue;
            }

            // From here on the step builds.
            if (builderBusy != null) { setState(status, STATE_BLOCKED, builderBusy, ""); continue; }
            // A plotted step skips the worker check, so the player's plan can be built before a
            // worker is found.
            ResourceLocation unit = step.getWorker();
            if (unit != null && !plotted
                    && !hasSource(ctx, inv, unit, areasPerWorker(step))) { setState(status, STATE_BLOCKED, "no_worker", ""); continue; }

            // --- the design: a template, its cost and a site ---------------------------
            TemplateInfo template = chooseTemplate(level, ctx, md, inv, step);
            // A slot set to TEMPLATE_NONE waits as a player choice, while having no template that
            // fits blocks the step.
            if (template == null) {
                // A template switched off is not the same as none fitting.
                if (templateOff(md, step.getSlot())) setState(status, STATE_WAITING, "template_none", "");
                else setState(status, STATE_BLOCKED, "no_template", "");
                continue;
            }
            // A plot already being shaped for this step counts as building, and no further builder
            // is taken.
            if (VillageLayout.isShaping(md, running, step.getKey())) {
                setState(status, STATE_BUILDING, "shaping", "");
                continue;
            }
            // Checked after the template, so a step without a template reports that rather than
            // builder_busy. builder_busy steps feed waitingForBuilder and buildersHaveRoom.
            if (buildersLeft <= 0) { setState(status, STATE_WAITING, "builder_busy", ""); continue; }
            TemplateCost cost = templateCost(level, template);
            if (cost == null) { setState(status, STATE_BLOCKED, "no_template", ""); continue; }

            Map<Item, Integer> missing = new LinkedHashMap<>();
            String[] shortfall = costProblem(ctx, cost, inv, missing);
            // Missing items are ordered only while quarterNeeds stays below max(1, buildersLeft);
            // the counter grows only when items are missing. For example, with 2 builders free,
            // the top two steps lacking materials order them and the third does not. In currency
            // mode missing stays empty and nothing is ordered.
            if (shortfall != null) {
                // Only as many steps order materials as builders are free, at least one.
                if (!missing.isEmpty() && quarterNeeds++ < Math.max(1, buildersLeft)) {
                    buildNeeds.m_128359_(step.getKey(), encode(missing));
                }
                setState(status, STATE_BLOCKED, shortfall[0], shortfall[1]);
                continue;
            }
            SiteFinder.Site site;
            int plotId = -1;
            // An unplotted fisher searches near water from the terrain anchor rather than taking a
            // village plot. A paused search blocks it without searching.
            if (step == ProductionStep.FISHER && !VillageLayout.hasPlayerPlot(md, step.getKey())) {
                // The fisher needs water nearby instead of a village plot.
                if (SiteFinder.isPaused(level, md, step.getKey())) {
                    setState(status, STATE_BLOCKED, "no_site", "");
                    continue;
                }
                site = SiteFinder.find(inv, anchorFor(step, ctx, md, inv),
                        template.width(), template.depth(), template.height(),
                        SiteFinder.Requirement.WATER_NEAR, 3, occupancy);
                // The search outcome is recorded, which is what isPaused later checks.
                SiteFinder.searched(level, md, step.getKey(), site != null);
                if (site == null) {
                    setState(status, STATE_BLOCKED, "no_site", "");
                    continue;
                }
            } else {
                Map<Item, Integer> shape = new LinkedHashMap<>();
                // The village layout finds or prepares a plot. Its shaping materials go into
                // buildNeeds even when the plot is not ready yet.
                VillageLayout.Prepared prepared = VillageLayout.prepare(ctx, md, inv, occupancy, running,
                        center, step.getKey(), template.width(), template.depth(), shape);
                if (!shape.isEmpty()) buildNeeds.m_128359_(step.getKey(), encode(shape));
                // The plot is being shaped first; that takes a builder.
                if (prepared.shaping() != null) {
                    // Shaping the plot takes one of the free builders this tick.
                    buildersLeft--;
                    setState(status, STATE_BUILDING, "shaping", "");
                    continue;
                }
                if (prepared.site() == null) {
                    // Without a site, the layout supplies the state, reason and argument to show.
                    setState(status, prepared.state(), prepared.reason(), prepared.arg());
                    continue;
                }
                site = prepared.site();
                plotId = prepared.plotId();
            }

            // --- start the build -------------------------------------------------------
            CompoundTag placed = loadTemplate(template);
            if (placed == null) { setState(status, STATE_BLOCKED, "no_template", ""); continue; }
            // The Governor must reach the site first. The check comes before the area is created,
            // so nothing is spawned while he walks.
            if (!GovernorWalk.ready(ctx, site.origin())) {
                setState(status, STATE_WAITING, "governor_walking", "");
                continue;
            }

            // Houses get no workstation; every other step does. The template NBT is a fresh copy
            // from loadTemplate.
            BuildArea area = createArea(level, ctx, inv, template.width(), template.height(), template.depth(),
                    placed, !step.isHouse(), true);
            startBuilding(level, area, site.origin(), site.facing());
            // In currency mode the build is paid at start; if that fails it is cancelled.
            String[] payment = payStarted(ctx, area);
            // A failed payment has already cancelled and discarded the new area, so no running
            // entry is added and the builder stays free.
            if (payment != null) { setState(status, STATE_BLOCKED, payment[0], payment[1]); continue; }

            // Counting the use makes the next choice for this building type rotate to another
            // default template.
            templateUsed(md, step.getBuilding());
            md.m_128359_("lastStarted", step.getKey());
            CompoundTag build = new CompoundTag();
            build.m_128359_("type", step.getKey());
            // The start day is kept so the clean-up below only drops entries from earlier days.
            build.m_128356_("day", ctx.getDay());
            build.m_128359_("template", template.name());
            build.m_128359_("path", template.path());
            build.m_128356_("pathTime", template.lastModified());
            if (plotId >= 0) {
                build.m_128405_("plot", plotId);
                // The plot learns which area builds on it, and the running entry keeps the plot id
                // for release on cancel.
                VillageLayout.onBuildStarted(md, plotId, area.m_20148_());
            }
            running.m_128365_(area.m_20148_().toString(), build);

            buildersLeft--;
            setState(status, STATE_BUILDING, "building", "0");
            status.m_128359_("area", area.m_20148_().toString());
            addEvent(md, Component.m_237110_("chat.workers.governor.started",
                    Component.m_237115_("gui.workers.governor.step." + step.getKey()),
                    site.origin().m_123341_(), site.origin().m_123342_(), site.origin().m_123343_()));
        }

        // --- villager workplaces ------------------------------------------------------
        Map<Item, Integer> occupation = new LinkedHashMap<>();
        // Villager workplaces share the occupancy, center and builder limit; each started
        // workplace uses one builder.
        List<CompoundTag> profession = VillagerJobPlanner.next(ctx, md, inv, occupancy, running, center,
                builderBusy, buildersLeft > 0, occupation);
        for (CompoundTag status : profession) {
            if (status.m_128471_("started")) buildersLeft--;
        }
        if (!occupation.isEmpty()) buildNeeds.m_128359_("villager_work", encode(occupation));
        out.addAll(profession);

        // --- village founding ---------------------------------------------------------
        Map<Item, Integer> town = new LinkedHashMap<>();
        // The village founder gets a builder only if one is left, and its status is always added.
        CompoundTag foundation = VillageFounder.next(ctx, md, inv, occupancy, running, builderBusy,
                buildersLeft > 0, town);
        if (foundation.m_128471_("started")) buildersLeft--;
        if (!town.isEmpty()) buildNeeds.m_128359_("settlement", encode(town));
        out.add(foundation);

        // The field clearing status is always added; the demolition status only when the planner
        // returned one.
        out.add(fieldShape);
        if (demolish != null) out.add(demolish);

        // Roads and walls get the capacity the steps above did not use.
        capacity -= start - buildersLeft;
        // The count returned is not needed, since capacity is not used after this call.
        startInfra(ctx, md, inv, running, builderBusy, infra, capacity);

        if (!infra.roadNeeds.isEmpty()) buildNeeds.m_128359_("road_net", encode(infra.roadNeeds));
        if (!infra.wallNeeds.isEmpty()) buildNeeds.m_128359_("wall", encode(infra.wallNeeds));
        // Both statuses were set by the first startInfra call, which asks each planner once while
        // its status is null.
        out.add(infra.road);
        out.add(infra.wall);

        // Builds whose area is gone since an earlier day: release what they held and
        // drop the entry.
        java.util.Set<String> stillActive = new java.util.HashSet<>();
        // The set of area UUIDs still present in the inventory.
        for (BuildArea area : areas) stillActive.add(area.m_20148_().toString());
        // The keys are copied because entries are removed while iterating.
        for (String key : new java.util.HashSet<>(running.m_128431_())) {
            CompoundTag entry = running.m_128469_(key);
            // An entry without its area is dropped only if it was started before today, so an
            // entry from the current day stays.
            if (!stillActive.contains(key) && entry.m_128454_("day") < ctx.getDay()) {
                String type = entry.m_128461_("type");
                // Each type releases what it held: a wall piece, a road build, a terraform plot or
                // a build plot.
                if (type.equals("wall")) WallPlanner.onCancelled(md, entry.m_128461_("piece"));
                else if (type.equals("road")) RoadPlanner.onBuildEnded(md, entry, false);
                else if (type.equals("terraform")) VillageLayout.onShapeEnded(md, entry.m_128451_("plot"));
                else if (entry.m_128441_("plot")) VillageLayout.onBuildCancelled(md, entry.m_128451_("plot"));
                running.m_128473_(key);
            }
        }
        // Written back so that a compound created on an empty read is also stored.
        md.m_128365_("builds", running);
        return out;
    }

    // --- priorities ------------------------------------------------------------------

    /** The score points of each priority tier. */
    private static final int[] PRIORITY_POINTS = {0, -40, 20, 60};

    /** The template choice meaning "build nothing for this". */
    public static final String TEMPLATE_NONE = "-";

    /**
     * Reads from the "priority" compound by step key. A missing entry reads as zero, which is
     * PRIORITY_AUTO.
     */
    public static int getPriority(CompoundTag md, String stepKey) {
        int priority = md.m_128469_("priority").m_128451_(stepKey);
        return priority >= PRIORITY_AUTO && priority <= PRIORITY_HIGH ? priority : PRIORITY_AUTO;
    }

    // --- score ---------------------------------------------------------------------

    /**
     * The score of a step plus its parts for the menu ("supply=50;base=5").
     * Higher = more urgent.
     */
    private static CompoundTag score(ProductionStep step, GovernorContext ctx, CompoundTag md,
                                     ClaimInventory inv, Map<ProductionStep, Integer> special,
                                     boolean foodLow, int inhabitants) {
        // The parts keep the order in which they are added, and that order is shown in the menu
        // string.
        Map<String, Integer> shares = new LinkedHashMap<>();
        // A step listed under "supplySteps" gets 50 points.
        if (supplySteps(md).contains(step)) shares.put("supply", 50);
        boolean food = step == ProductionStep.FARM || step == ProductionStep.FISHER
                || step == ProductionStep.ANIMAL_PEN || step == ProductionStep.KITCHEN;
        if (foodLow && food) {
            // Up to 40 points, by how far the food stock lies below its minimum.
            int minimum = Math.max(1, GovernorMarket.foodMinimum(inv, inhabitants));
            int stock = GovernorMarket.foodStock(inv);
            // Example: a minimum of 100 and a stock of 30 give a deficit of 0.7 and 28 points. The
            // minimum is at least 1, so there is no division by zero.
            double deficit = 1.0 - Math.min(1.0, stock / (double) minimum);
            shares.put("food", (int) Math.round(40 * deficit));
        }
        // While the village is meant to grow, houses and the kitchen get 30 points.
        if (md.m_128471_("growth")
                && (step.isHouse() || step == ProductionStep.KITCHEN)) {
            shares.put("growth", 30);
        }
        // A town hall gets 25 points while no treasury position is known.
        if (step == ProductionStep.TOWN_HALL && ctx.getTreasuryPos() == null) shares.put("treasury", 25);
        // Points for each worker without a home.
        if (step == ProductionStep.WORKER_HOUSE) {
            // Example: 5 workers and 2 homes give 3 homeless and 24 points.
            int homeless = inv.workers.size() - inv.areas(HomeArea.class).size();
            if (homeless > 0) shares.put("homes", 8 * homeless);
        }
        Integer specialWeight = special.get(step);
        if (specialWeight != null) shares.put("special", specialWeight);
        if (step == ProductionStep.MARKET) shares.put("market", 15);
        // A plot the player laid out for this step gives 40 points.
        if (VillageLayout.hasPlayerPlot(md, step.getKey())) shares.put("planned", 40);
        shares.put("base", 5);

        // Only steps with a building type look up a template and its cost; that lookup rotates by
        // use as during building.
        TemplateInfo chosen = step.getBuilding() == null
                ? null : chooseTemplate(ctx.getLevel(), ctx, md, inv, step);
        TemplateCost cost = chosen == null ? null
                : templateCost(ctx.getLevel(), chosen);
        // Missing materials lower the score when building with materials.
        if (cost != null && !currencyMode()) {
            int required = 0;
            for (ItemStack stack : cost.materials()) required += stack.m_41613_();
            int shortfall = 0;
            for (int n : missingMaterials(cost.materials(), inv).values()) shortfall += n;
            // Example: 200 items required with 50 missing gives -5. The penalty never goes below
            // -20, since the shortfall cannot exceed what is required.
            if (required > 0 && shortfall > 0) shares.put("materials", -(int) Math.round(20.0 * shortfall / required));
        }
        // In currency mode a price above the budget lowers the score.
        if (cost != null && currencyMode() && cost.price() > ctx.getRemainingBudget()) {
            // Example: price 300, budget 100 and savings 50 give a pot of 150 and -20 points. The
            // penalty is capped at -30, and the pot is at least 1.
            int savings = getSavings(md);
            int pot = Math.max(1, ctx.getRemainingBudget() + savings);
            shares.put("price", -Math.min(30, (int) Math.round(10.0 * cost.price() / pot)));
        }
        // Every step that needs a worker loses 5 points.
        if (step.getWorker() != null) shares.put("wage", -5);

        // The step started last gets 10 points.
        if (step.getKey().equals(md.m_128461_("lastStarted"))) shares.put("last", 10);

        int boost = PRIORITY_POINTS[getPriority(md, step.getKey())];
        if (boost != 0) shares.put("priority", boost);

        // The total is the sum of the parts, and the parts string is built in the same pass so
        // both always agree.
        int total = 0;
        StringBuilder parts = new StringBuilder();
        for (Map.Entry<String, Integer> entry : shares.entrySet()) {
            total += entry.getValue();
            if (parts.length() > 0) parts.append(';');
            parts.append(entry.getKey()).append('=').append(entry.getValue());
        }
        CompoundTag out = new CompoundTag();
        out.m_128405_("score", total);
        out.m_128359_("parts", parts.toString());
        return out;
    }

    /**
     * Rewrites a step's priority and replaces the priority part of its saved score
     * with the current one.
     */
    public static void applyPriority(CompoundTag md, CompoundTag status) {
        String key = status.m_128461_("type");
        // Unknown step keys, such as villager-job statuses, are left alone.
        if (ProductionStep.fromKey(key) == null) return;
        int priority = getPriority(md, key);
        status.m_128405_("priority", priority);
        // Unscored steps only get their priority updated.
        if (!status.m_128441_("score")) return;

        int total = 0;
        StringBuilder parts = new StringBuilder();
        // The total is rebuilt from the saved parts without the old priority part. A part that
        // does not parse drops out of both the total and the string.
        for (String part : status.m_128461_("parts").split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0 || part.startsWith("priority=")) continue;
            try {
                total += Integer.parseInt(part.substring(eq + 1));
            } catch (NumberFormatException ex) {
                continue;
            }
            if (parts.length() > 0) parts.append(';');
            parts.append(part);
        }
        // Example: "supply=50;base=5;priority=-40" changed to HIGH gives
        // "supply=50;base=5;priority=60" with a score of 115.
        int boost = PRIORITY_POINTS[priority];
        if (boost != 0) {
            total += boost;
            if (parts.length() > 0) parts.append(';');
            parts.append("priority=").append(boost);
        }
        status.m_128405_("score", total);
        status.m_128359_("parts", parts.toString());
    }

    /** The steps saved under "supplySteps". */
    private static Set<ProductionStep> supplySteps(CompoundTag md) {
        Set<ProductionStep> out = EnumSet.noneOf(ProductionStep.class);
        // A list of string tags, each a step key; unknown keys are skipped.
        ListTag list = md.m_128437_("supplySteps", 8);
        for (int i = 0; i < list.size(); i++) {
            ProductionStep step = ProductionStep.fromKey(list.m_128778_(i));
            if (step != null) out.add(step);
        }
        return out;
    }

    // --- template --------------------------------------------------------------------

    /** Writes the template the step would use into its status. */
    private static void putTemplate(CompoundTag status, ServerLevel level, GovernorContext ctx,
                                    CompoundTag md, ClaimInventory inv, ProductionStep step) {
        // Farms and lumber areas use no template.
        if (step == ProductionStep.FARM || step == ProductionStep.LUMBER) return;
        // Chooses with rotation, so the menu shows the template a build would use next.
        TemplateInfo info = chooseTemplate(level, ctx, md, inv, step);
        if (info == null) return;
        status.m_128359_("template", info.path());
        status.m_128356_("templateTime", info.lastModified());
    }

    /** Rewrites the templates of the saved steps after the template choice changed. */
    public static void refreshTemplates(GovernorContext ctx, CompoundTag md) {
        UUID owner = ctx.getOwner();
        // Without an owner or saved steps there is nothing to rewrite.
        if (owner == null || !md.m_128441_("steps")) return;
        ServerLevel level = ctx.getLevel();
        ClaimInventory inv = ClaimInventory.collect(level, ctx.getClaim(), owner);
        ListTag list = md.m_128437_("steps", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag status = list.m_128728_(i);
            // A running build keeps the template it was started with.
            if (status.m_128451_("state") == STATE_BUILDING
                    && status.m_128461_("reason").equals("building")) continue;
            ProductionStep step = ProductionStep.fromKey(status.m_128461_("type"));
            boolean job = status.m_128441_("job");
            // Statuses that are neither a known step nor a villager job keep their data.
            if (step == null && !job) continue;
            status.m_128473_("template");
            status.m_128473_("templateTime");
            if (job) {
                TemplateInfo info = VillagerJobPlanner.templateFor(ctx, md, inv,
                        status.m_128461_("job"));
                if (info != null) {
                    status.m_128359_("template", info.path());
                    status.m_128356_("templateTime", info.lastModified());
                }
            } else {
                putTemplate(status, level, ctx, md, inv, step);
            }
        }
        // The rewritten list is stored again.
        md.m_128365_("steps", list);
    }

    // --- state writing ---------------------------------------------------------------

    private static void setState(CompoundTag status, int state, String reason, String arg) {
        // Every status always has all three keys, with an empty argument when there is none.
        status.m_128405_("state", state);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
    }

    /**
     * Matches the first build area whose running entry has this step's type.
     */
    @Nullable
    private static BuildArea runningFor(List<BuildArea> areas, CompoundTag running, ProductionStep step) {
        for (BuildArea area : areas) {
            CompoundTag entry = running.m_128469_(area.m_20148_().toString());
            if (entry.m_128461_("type").equals(step.getKey())) return area;
        }
        return null;
    }

    // --- evaluation ------------------------------------------------------------------

    /** Why the terrain rules a step out, or null if it is possible. */
    @Nullable
    static String impossibleReason(ProductionStep step, CompoundTag md, int[] terrain, ClaimInventory inv) {
        // Terrain decides for farms, lumber and fishing; the animal pen check reads the module
        // data. All other steps are always possible.
        return switch (step) {
            case FARM -> GovernorTerrain.canFarm(terrain) ? null : "no_ground";
            case LUMBER -> GovernorTerrain.canLumber(terrain) ? null : "no_forest";
            case FISHER -> GovernorTerrain.canFish(terrain) ? null : "no_water";
            case ANIMAL_PEN -> GovernorTerrain.canKeepAnimals(md) ? null : "no_animals";
            default -> null;
        };
    }

    /** Whether the step is needed right now. */
    private static boolean isNeeded(ProductionStep step, GovernorContext ctx, CompoundTag md,
                                    ClaimInventory inv, Map<ProductionStep, Integer> special,
                                    boolean foodLow) {
        // A speciality step may have two areas.
        boolean doubled = special.containsKey(step);
        // A speciality step may have two areas, and it also raises the field target.
        int target = doubled ? 2 : 1;
        return switch (step) {
            case FARM -> inv.areas(CropArea.class).size() < GovernorFields.fieldTarget(inv, ctx.getInhabitants(), doubled, foodLow);
            case WORKER_HOUSE -> inv.areas(HomeArea.class).size() < inv.workers.size();
            case TOWN_HALL -> !md.m_128441_("townHall");
            // Only the one house size wantedHouse picks is needed at a time; the other sizes then
            // count as not needed.
            case HOUSE_SMALL, HOUSE_MEDIUM, HOUSE_LARGE ->
                    step == wantedHouse(ctx, md, inv);
            // Build when there is a surplus to sell or a supply step asks for it.
            case MARKET -> inv.areas(MarketArea.class).isEmpty()
                    && (hasSurplus(inv, ctx.getInhabitants())
                    || supplySteps(md).contains(ProductionStep.MARKET));
            // The kitchen is needed while food is low or the village is to grow, and only while
            // none exists.
            case KITCHEN -> (foodLow || md.m_128471_("growth"))
                    && inv.areas(step.getArea()).isEmpty();
            // Mines are only needed as a speciality or a supply step.
            case MINE -> inv.areas(step.getArea()).size() < target
                    && (doubled || supplySteps(md).contains(ProductionStep.MINE));
            // Any other step with an area type is needed while fewer than its target areas exist.
            default -> step.getArea() != null && inv.areas(step.getArea()).size() < target;
        };
    }

    /** Whether any stock exceeds twice its minimum (and at least 16). */
    private static boolean hasSurplus(ClaimInventory inv, int inhabitants) {
        for (Map.Entry<Item, Integer> entry : inv.stock.entrySet()) {
            int keep = GovernorMarket.minimumStock(entry.getKey(), inv.workers.size(), inhabitants);
            // Example: a minimum of 10 gives a threshold of max(16, 20) = 20, so 21 items count as
            // surplus.
            if (entry.getValue() > Math.max(16, keep * 2)) return true;
        }
        return false;
    }

    /** Free villager beds around the bells in the claim. */
    public static int freeVillagerBeds(GovernorContext ctx, ClaimInventory inv) {
        ServerLevel level = ctx.getLevel();
        PoiManager poi = level.m_8904_();
        int free = 0;
        for (BlockPos bell : GovernorManager.findBells(level, ctx.getClaim())) {
            // Counts home POIs with space within VILLAGE_RADIUS of each bell and adds the counts
            // together.
            free += poi.m_27121_(t -> t.m_203565_(PoiTypes.f_218060_), bell,
                    VILLAGE_RADIUS, PoiManager.Occupancy.HAS_SPACE);
        }
        return free;
    }

    /**
     * Where a step looks for its site: the best terrain chunk for fields, lumber and
     * fishing, the first bell for houses, otherwise the claim anchor.
     */
    private static BlockPos anchorFor(ProductionStep step, GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
        ChunkPos chunk = switch (step) {
            case FARM -> GovernorTerrain.best(md, 3);
            case LUMBER -> GovernorTerrain.best(md, 2);
            case FISHER -> GovernorTerrain.best(md, 1);
            default -> null;
        };
        // Houses use the first bell found, ahead of any terrain chunk.
        if (step.isHouse()) {
            List<BlockPos> bells = GovernorManager.findBells(ctx.getLevel(), ctx.getClaim());
            if (!bells.isEmpty()) return bells.get(0);
        }
        if (chunk == null) return inv.anchor();
        int x = chunk.m_151390_();
        int z = chunk.m_151393_();
        // The middle block of the chosen chunk, at the height of the motion-blocking surface
        // without leaves.
        return new BlockPos(x, ctx.getLevel().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** The house step to build next, or null while enough beds are free or there is no village. */
    @Nullable
    private static ProductionStep wantedHouse(GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
        if (ctx.getVillages().isEmpty()) return null;
        int target = md.m_128471_("growth") ? GROWTH_FREE_BEDS : FREE_VILLAGER_BEDS;
        // No house is wanted without a village or while the free beds reach the target:
        // FREE_VILLAGER_BEDS normally, GROWTH_FREE_BEDS during growth.
        if (md.m_128451_("freeBeds") >= target) return null;
        // The first size in order that has a template, else the first size.
        List<ProductionStep> order = houseOrder(ctx, md, inv);
        for (ProductionStep step : order) {
            // No rotation here, so the check is whether any template exists for the size.
            if (chooseTemplate(ctx.getLevel(), ctx, md, inv, step, false) != null) return step;
        }
        return order.get(0);
    }

    /** House sizes in the order they are tried, by how many beds are lacking. */
    private static List<ProductionStep> houseOrder(GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
        int lacking = homesWanted(ctx, md, inv, BuildingType.VILLAGER_HOUSE);
        // Example: if lacking beds reach HOUSE_BEDS[2] the large house comes first, at
        // HOUSE_BEDS[1] the medium one, otherwise the small one. The other sizes follow as
        // fallbacks.
        if (lacking >= TemplateSlot.HOUSE_BEDS[2]) {
            return List.of(
                    ProductionStep.HOUSE_LARGE, ProductionStep.HOUSE_MEDIUM, ProductionStep.HOUSE_SMALL);
        } else if (lacking >= TemplateSlot.HOUSE_BEDS[1]) {
            return List.of(
                    ProductionStep.HOUSE_MEDIUM, ProductionStep.HOUSE_LARGE, ProductionStep.HOUSE_SMALL);
        } else {
            return List.of(
                    ProductionStep.HOUSE_SMALL, ProductionStep.HOUSE_MEDIUM, ProductionStep.HOUSE_LARGE);
        }
    }

    /** How many homes or beds are lacking for the building type. */
    private static int homesWanted(GovernorContext ctx, CompoundTag md, ClaimInventory inv, BuildingType type) {
        if (type == BuildingType.WORKER_HOUSE) {
            return inv.workers.size() - inv.areas(HomeArea.class).size();
        }
        // Beds lacking are the target minus free beds; this may be zero or negative when enough
        // beds are free.
        if (type == BuildingType.VILLAGER_HOUSE && !ctx.getVillages().isEmpty()) {
            int target = md.m_128471_("growth") ? GROWTH_FREE_BEDS : FREE_VILLAGER_BEDS;
            return target - md.m_128451_("freeBeds");
        }
        return 0;
    }

    /**
     * Chooses with rotation by use.
     */
    @Nullable
    public static TemplateInfo chooseTemplate(ServerLevel level, GovernorContext ctx, CompoundTag md,
                                              ClaimInventory inv, BuildingType type) {
        return chooseTemplate(level, ctx, md, inv, type, true);
    }

    /** Counts a use of the type, so the next choice rotates to another template. */
    public static void templateUsed(CompoundTag md, BuildingType type) {
        // Reads the use counter for the type, adds one and stores it back.
        CompoundTag log = md.m_128469_("templateUse");
        log.m_128405_(type.getKey(), log.m_128451_(type.getKey()) + 1);
        md.m_128365_("templateUse", log);
    }

    /** Whether the template slot is switched off; villager houses only when all sizes are. */
    public static boolean templateOff(CompoundTag md, String slot) {
        CompoundTag cast = md.m_128469_("templates");
        // Villager houses count as off only when every size slot holds TEMPLATE_NONE.
        if (slot.equals(BuildingType.VILLAGER_HOUSE.getKey())) {
            for (String size : TemplateSlot.HOUSE_SIZES) {
                if (!TEMPLATE_NONE.equals(cast.m_128461_(TemplateSlot.ofSize(BuildingType.VILLAGER_HOUSE, size)))) return false;
            }
            return true;
        }
        return TEMPLATE_NONE.equals(cast.m_128461_(slot));
    }

    /** The reason a step has no template: switched off, or nothing fitting. */
    public static String noTemplateReason(CompoundTag md, String slot) {
        return templateOff(md, slot) ? "template_none" : "no_template";
    }

    /**
     * The template for a building type: the pinned one if valid, otherwise one of the
     * defaults, rotated by use when rollTheDice is set.
     */
    @Nullable
    public static TemplateInfo chooseTemplate(ServerLevel level, GovernorContext ctx, CompoundTag md,
                                              ClaimInventory inv, BuildingType type, boolean rollTheDice) {
        TemplateIndex index = TemplateIndex.get();
        if (index == null) return null;
        if (type == BuildingType.VILLAGER_HOUSE) return chooseHouse(level, ctx, md, inv, index, rollTheDice);
        // An empty faction id means no faction filter.
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        String pinned = md.m_128469_("templates").m_128461_(type.getKey());
        if (TEMPLATE_NONE.equals(pinned)) return null;
        if (!pinned.isEmpty()) {
            TemplateInfo info = index.get(pinned);
            // A pinned template is used only while it is valid, of this type and fits the faction
            // and claim; otherwise the defaults are used.
            if (info != null && info.isValid() && info.type() == type && info.fits(faction, ctx.getClaimId())) {
                return info;
            }
        }
        List<TemplateInfo> candidates = index.getDefaults(type, styleOf(level, inv), faction);
        if (candidates.isEmpty()) return null;
        // With homes lacking, prefer templates of a fitting size.
        int want = homesWanted(ctx, md, inv, type);
        // Size filtering applies only when more than one home or bed is lacking.
        if (want > 1) candidates = bySize(candidates, want);
        if (!rollTheDice) return candidates.get(0);
        int used = md.m_128469_("templateUse").m_128451_(type.getKey());
        // Rotation: with 3 candidates and a use count of 4 the pick is index 1; floorMod keeps the
        // index within range.
        return candidates.get(Math.floorMod(used, candidates.size()));
    }

    /** The first house template found in house order. */
    @Nullable
    private static TemplateInfo chooseHouse(ServerLevel level, GovernorContext ctx, CompoundTag md,
                                            ClaimInventory inv, TemplateIndex index, boolean rollTheDice) {
        // Tries the sizes in house order and returns the first that has a template.
        for (ProductionStep step : houseOrder(ctx, md, inv)) {
            TemplateInfo picked = chooseSlot(
                    level, ctx, md, inv, index, step.getSlot(), step.getBuilding(), rollTheDice);
            if (picked != null) return picked;
        }
        return null;
    }

    /**
     * Chooses with rotation by use.
     */
    @Nullable
    public static TemplateInfo chooseTemplate(ServerLevel level, GovernorContext ctx, CompoundTag md,
                                              ClaimInventory inv, ProductionStep step) {
        return chooseTemplate(level, ctx, md, inv, step, true);
    }

    /** The template for a step; sized steps choose within their slot. */
    @Nullable
    public static TemplateInfo chooseTemplate(ServerLevel level, GovernorContext ctx, CompoundTag md,
                                              ClaimInventory inv, ProductionStep step, boolean rollTheDice) {
        // Steps without a size use the plain type choice; sized steps choose within their slot.
        if (step.getSize() == null) return chooseTemplate(level, ctx, md, inv, step.getBuilding(), rollTheDice);
        TemplateIndex index = TemplateIndex.get();
        if (index == null) return null;
        return chooseSlot(
                level, ctx, md, inv, index, step.getSlot(), step.getBuilding(), rollTheDice);
    }

    /** Pinned template of the slot if it fits, otherwise one of the fitting defaults. */
    @Nullable
    private static TemplateInfo chooseSlot(ServerLevel level, GovernorContext ctx, CompoundTag md,
                                           ClaimInventory inv, TemplateIndex index, String slot,
                                           BuildingType type, boolean rollTheDice) {
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        String pinned = md.m_128469_("templates").m_128461_(slot);
        if (TEMPLATE_NONE.equals(pinned)) return null;
        if (!pinned.isEmpty()) {
            TemplateInfo info = index.get(pinned);
            // The pin is checked against the slot, so a template pinned to the wrong size falls
            // back to the defaults.
            if (TemplateSlot.fits(info, slot) && info.fits(faction, ctx.getClaimId())) return info;
        }
        List<TemplateInfo> candidates = new ArrayList<>();
        for (TemplateInfo info : index.getDefaults(type, styleOf(level, inv), faction)) {
            if (TemplateSlot.fits(info, slot)) candidates.add(info);
        }
        if (candidates.isEmpty()) return null;
        if (!rollTheDice) return candidates.get(0);
        // The use counter is per building type, not per slot, so all sizes of one type share it.
        int used = md.m_128469_("templateUse").m_128451_(type.getKey());
        return candidates.get(Math.floorMod(used, candidates.size()));
    }

    /**
     * Keeps the templates with the smallest capacity that still covers want, or the
     * largest ones if none does.
     */
    private static List<TemplateInfo> bySize(List<TemplateInfo> candidates, int want) {
        int smallestFit = Integer.MAX_VALUE;
        int largest = 0;
        for (TemplateInfo info : candidates) {
            int cap = info.capacity();
            largest = Math.max(largest, cap);
            // Example: capacities 2, 4 and 6 with want 3 keep the 4s; with want 8 none fits and
            // the 6s are kept.
            if (cap >= want) smallestFit = Math.min(smallestFit, cap);
        }
        int target = smallestFit == Integer.MAX_VALUE ? largest : smallestFit;
        List<TemplateInfo> out = new ArrayList<>();
        for (TemplateInfo info : candidates) if (info.capacity() == target) out.add(info);
        return out.isEmpty() ? candidates : out;
    }

    /** The building style of the biome at the claim anchor. */
    public static BiomeStyle styleOf(ServerLevel level, ClaimInventory inv) {
        BlockPos anchor = inv.anchor();
        // The style is taken from the biome at the claim anchor, so all buildings of the claim
        // share it.
        return BiomeStyle.of(level.m_204166_(anchor));
    }

    /** Template data cached by path and file date. */
    record TemplateCost(long modified, List<ItemStack> materials, int price) {}

    /**
     * NBT cached together with the template file time it was loaded for.
     */
    private record CachedTemplate(long modified, CompoundTag nbt) {}

    /**
     * Both caches are static, keyed by template path and shared by every Governor.
     */
    private static final Map<String, CachedTemplate> TEMPLATES = new HashMap<>();
    private static final Map<String, TemplateCost> TEMPLATE_COSTS = new HashMap<>();

    /** The template's NBT as a fresh copy, or null if it cannot be loaded. */
    @Nullable
    static CompoundTag loadTemplate(TemplateInfo info) {
        CachedTemplate cached = TEMPLATES.get(info.path());
        // A stored file time that differs from the template's current one forces a reload.
        if (cached == null || cached.modified() != info.lastModified()) {
            TemplateIndex index = TemplateIndex.get();
            CompoundTag nbt = index == null ? null : index.load(info);
            if (nbt == null) {
                // A failed load removes any outdated entry, so the next call tries again.
                TEMPLATES.remove(info.path());
                return null;
            }
            cached = new CachedTemplate(info.lastModified(), nbt);
            TEMPLATES.put(info.path(), cached);
        }
        // A copy, so callers cannot change the cached NBT.
        return cached.nbt().m_6426_();
    }

    /** A template's materials and their price, or null if it cannot be loaded. */
    @Nullable
    static TemplateCost templateCost(ServerLevel level, TemplateInfo info) {
        TemplateCost cached = TEMPLATE_COSTS.get(info.path());
        // A cost is reused only while the template's file time is unchanged.
        if (cached != null && cached.modified() == info.lastModified()) return cached;
        CompoundTag nbt = loadTemplate(info);
        if (nbt == null) { TEMPLATE_COSTS.remove(info.path()); return null; }
        // The materials come from the template NBT; the price is worked out once and cached along
        // with them.
        List<ItemStack> materials = BuildArea.requiredMaterials(nbt, level);
        TemplateCost out = new TemplateCost(info.lastModified(), materials, price(materials));
        TEMPLATE_COSTS.put(info.path(), out);
        return out;
    }

    private static int price(List<ItemStack> materials) {
        Map<Item, Integer> needed = new HashMap<>();
        // Amounts of the same item are merged before pricing.
        for (ItemStack stack : materials) needed.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        return BuildingPrice.calculate(needed);
    }

    // --- area -----------------------------------------------------------------------

    /** Creates an unstarted build area for the template, owned by the claim owner. */
    static BuildArea createArea(ServerLevel level, GovernorContext ctx, ClaimInventory inv,
                                int width, int height, int depth, CompoundTag nbt,
                                boolean spawnWorkstation, boolean auftrag) {
        BuildArea area = new BuildArea(ModEntityTypes.BUILDAREA.get(), level);
        area.setWidthSize(width);
        area.setHeightSize(height);
        area.setDepthSize(depth);
        area.setTeamStringID(ctx.getFactionId());
        area.setDone(false);
        area.setPlayerName(ctx.getOwnerName());
        area.setPlayerUUID(inv.owner);
        area.m_6593_(Component.m_237113_("")); // no floating label
        area.setStructureNBT(nbt);
        // The flag is passed through as given; planBuilds always passes true.
        area.setFoundation(auftrag);
        // The workstation flag from the caller decides whether the area spawns its work areas.
        area.spawnWorkAreas = spawnWorkstation;
        // The claim id ties the area to this Governor; inv.governorBuilds is presumably where it
        // is found again.
        area.governorClaim = ctx.getClaimId();
        return area;
    }

    static void startBuilding(ServerLevel level, BuildArea area, BlockPos ground, Direction rotation) {
        // Passes straight through to startBuild.
        startBuild(level, area, ground, rotation);
    }

    /** Places the build area one block above the ground and adds it to the world. */
    static void startBuild(ServerLevel level, BuildArea area, BlockPos ground, Direction rotation) {
        area.setFacing(rotation);
        // The area is placed one block above the given ground position, with no rotation angles;
        // its facing is set beforehand.
        area.m_20035_(ground.m_7494_(), 0f, 0f);
        area.createArea();
        // The area is added to the world only after its size, facing and position are set.
        level.m_7967_(area);
        area.setStartBuild(false);
    }

    // --- cost and coin mode ---------------------------------------------------------

    /** Whether builds are paid with coins instead of materials. */
    static boolean currencyMode() {
        // Read from the server config on each call, so a change applies to the next check.
        return WorkersServerConfig.BuildPaymentModeConfig.get() == BuildPaymentMode.CURRENCY;
    }

    /**
     * Checks whether the cost can be covered: materials in the claim, or coins in
     * currency mode. @return reason and argument, or null if covered; missing
     * materials are put into missing
     */
    @Nullable
    static String[] costProblem(GovernorContext ctx, TemplateCost cost, ClaimInventory inv,
                                Map<Item, Integer> missing) {
        return costProblem(ctx, cost.materials(), cost.price(), inv, missing);
    }

    @Nullable
    static String[] costProblem(GovernorContext ctx, List<ItemStack> materials,
                                ClaimInventory inv, Map<Item, Integer> missing) {
        // In material mode the price is zero and unused.
        return costProblem(ctx, materials, currencyMode() ? price(materials) : 0, inv, missing);
    }

    /** The same for structure NBT that is not a cached template. */
    @Nullable
    static String[] costProblem(GovernorContext ctx, ServerLevel level, CompoundTag nbt,
                                ClaimInventory inv, Map<Item, Integer> missing) {
        List<ItemStack> materials = BuildArea.requiredMaterials(nbt, level);
        // The materials are computed from the NBT each time, without the template caches.
        return costProblem(ctx, materials, currencyMode() ? price(materials) : 0, inv, missing);
    }

    @Nullable
    private static String[] costProblem(GovernorContext ctx, List<ItemStack> materials, int price,
                                        ClaimInventory inv, Map<Item, Integer> missing) {
        if (!currencyMode()) {
            missing.putAll(missingMaterials(materials, inv));
            // In material mode the problem argument is the encoded list of missing items, which
            // reasonText decodes for display.
            return missing.isEmpty() ? null : new String[]{"materials", encode(missing)};
        }
        return priceProblem(ctx, price);
    }

    /** Whether the treasury holds the price and the budget plus savings covers it. */
    @Nullable
    private static String[] priceProblem(GovernorContext ctx, int price) {
        // A negative price is reported as a blocked material.
        if (price < 0) return new String[]{"blocked_material", ""};
        if (price > ctx.getTreasuryCoins()) {
            return new String[]{"no_coins", Integer.toString(price)};
        }
        int savings = getSavings(ctx.getModuleData());
        // Example: price 300, 500 coins, budget 100 and savings 50: the coins suffice but 150 does
        // not, so the step reports "saving" with "50/300". With no budget and no savings it
        // reports no_budget instead.
        if (price > ctx.getRemainingBudget() + savings) {
            if (savings <= 0 && ctx.getRemainingBudget() <= 0) {
                return new String[]{"no_budget", Integer.toString(price)};
            }
            return new String[]{"saving", savings + "/" + price};
        }
        return null;
    }

    /** Coins saved up for a build the budget alone cannot cover. */
    public static int getSavings(CompoundTag md) {
        // A negative stored value reads as zero.
        return Math.max(0, md.m_128451_("savings"));
    }

    /** Reserves up to half the remaining budget towards the first step that is saving up. */
    private static void saveUp(GovernorContext ctx, CompoundTag md) {
        if (!currencyMode()) return;
        int price = 0;
        ListTag status = md.m_128437_("steps", 10);
        for (int i = 0; i < status.size(); i++) {
            CompoundTag entry = status.m_128728_(i);
            // Takes the price from the first step whose "saving" argument parses; a step whose
            // argument does not parse is skipped.
            if (entry.m_128461_("reason").equals("saving")) {
                // The argument reads "savings/price".
                String arg = entry.m_128461_("arg");
                try {
                    price = Integer.parseInt(arg.substring(arg.indexOf('/') + 1));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                break;
            }
        }
        int missing = price - getSavings(md);
        if (missing <= 0) return;
        // Example: price 300 and savings 50 leave 250 missing; with a budget of 120, at most 60 is
        // reserved. Only what reserveBudget reports as reserved is added to the savings.
        int put = ctx.reserveBudget(Math.min(missing, ctx.getRemainingBudget() / 2));
        if (put > 0) md.m_128405_("savings", getSavings(md) + put);
    }

    /**
     * Pays a freshly started build in currency mode. @return the problem if it could not
     * be paid; the build is then cancelled and removed.
     */
    @Nullable
    static String[] payStarted(GovernorContext ctx, BuildArea area) {
        if (!currencyMode()) return null;
        // The price comes from the area's remaining materials, not from the cached template cost.
        int price = BuildingPrice.calculate(area.getRemainingMaterialMap());
        String[] problem = priceProblem(ctx, price);
        // Savings only pay the part the budget does not cover.
        int fromSavings = Math.min(getSavings(ctx.getModuleData()),
                Math.max(0, price - ctx.getRemainingBudget()));
        if (problem == null && !ctx.spend(price, fromSavings)) {
            problem = new String[]{"no_coins", Integer.toString(price)};
        }
        if (problem != null) {
            // On any payment problem the build is cancelled and the entity discarded.
            area.cancelBuild();
            area.m_146870_();
            return problem;
        }
        if (fromSavings > 0) {
            // Savings are reduced only after the spend succeeded.
            ctx.getModuleData().m_128405_("savings", getSavings(ctx.getModuleData()) - fromSavings);
        }
        area.setPaidWithCurrency(true);
        return null;
    }

    static Map<Item, Integer> missingMaterials(List<ItemStack> materials, ClaimInventory inv) {
        Map<Item, Integer> missing = new LinkedHashMap<>();
        for (ItemStack stack : materials) {
            // Each stack is compared with the claim's total count of its item; only positive
            // shortfalls are kept.
            int n = stack.m_41613_() - inv.count(stack.m_41720_());
            if (n > 0) missing.put(stack.m_41720_(), n);
        }
        return missing;
    }

    // --- inventory & report -----------------------------------------------------------

    /** The stock for the menu: the largest items with count and minimum, plus totals. */
    private static void writeStock(CompoundTag md, ClaimInventory inv, int inhabitants) {
        List<Map.Entry<Item, Integer>> entries = new ArrayList<>(inv.stock.entrySet());
        // Largest counts first, with at most 24 entries written.
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        ListTag list = new ListTag();
        for (Map.Entry<Item, Integer> entry : entries) {
            if (list.size() >= 24) break;
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("item", GovernorMarket.id(entry.getKey()));
            tag.m_128405_("count", entry.getValue());
            tag.m_128405_("min", GovernorMarket.minimumStock(entry.getKey(), inv.workers.size(), inhabitants));
            list.add(tag);
        }
        md.m_128365_("stock", list);
        md.m_128405_("food", GovernorMarket.foodStock(inv));
        md.m_128405_("foodMin", GovernorMarket.foodMinimum(inv, inhabitants));
        md.m_128405_("workers", inv.workers.size());
        // buildersHaveRoom reads this builder count later.
        md.m_128405_("builders", inv.workers(BuilderEntity.class).size());
        md.m_128379_("storage", !inv.storages.isEmpty());
    }

    /** Adds a report line; the oldest is dropped beyond {@link #MAX_EVENTS}. */
    public static void addEvent(CompoundTag md, Component line) {
        ListTag list = md.m_128437_("events", 8);
        // At the limit the oldest line is removed before the new one is added.
        if (list.size() >= MAX_EVENTS) list.remove(0);
        list.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        md.m_128365_("events", list);
    }

    /** Returns and clears the pending events, keeping a copy as "lastReport". */
    public static List<Component> drainEvents(CompoundTag md) {
        ListTag list = md.m_128437_("events", 8);
        List<Component> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Component parsed = parse(list.m_128778_(i));
            if (parsed != null) out.add(parsed);
        }
        // A copy of the raw list is kept as the last report before the pending events are removed.
        md.m_128365_("lastReport", list.m_6426_());
        md.m_128473_("events");
        return out;
    }

    @Nullable
    public static Component parse(String json) {
        try {
            // Text that does not parse gives null, and drainEvents skips such lines.
            return Component.Serializer.m_130701_(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int countOf(Map<Item, Integer> items) {
        int n = 0;
        for (int m : items.values()) n += m;
        return n;
    }

    /** "3x Iron Ingot, 2x Log", at most four entries. */
    public static Component names(Map<Item, Integer> items) {
        MutableComponent out = Component.m_237119_();
        int shown = 0;
        for (Map.Entry<Item, Integer> entry : items.entrySet()) {
            if (shown > 0) out.m_130946_(", ");
            // Example: six entries give "3x A, 2x B, 1x C, 4x D, ..."; the fifth entry is replaced
            // by the dots.
            if (shown++ >= 4) { out.m_130946_("..."); break; }
            out.m_130946_(entry.getValue() + "x ")
                    .m_7220_(new ItemStack(entry.getKey()).m_41786_());
        }
        return out;
    }

    /** An item map as text: "32 minecraft:iron_ingot;8 minecraft:coal". */
    public static String encode(Map<Item, Integer> items) {
        // Each entry is the amount, a space and the item id; entries are joined by semicolons.
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Item, Integer> entry : items.entrySet()) {
            if (out.length() > 0) out.append(';');
            out.append(entry.getValue()).append(' ').append(GovernorMarket.id(entry.getKey()));
        }
        return out.toString();
    }

    public static Map<Item, Integer> decode(String line) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        if (line == null || line.isEmpty()) return out;
        for (String entry : line.split(";")) {
            String[] split = entry.split(" ", 2);
            // Entries without a space, with an unknown item id or with a count that does not parse
            // are skipped.
            if (split.length != 2) continue;
            ResourceLocation id = ResourceLocation.m_135820_(split[1]);
            if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) continue;
            try {
                out.put(BuiltInRegistries.f_257033_.m_7745_(id), Integer.parseInt(split[0]));
            } catch (NumberFormatException ignored) {
                // skip
            }
        }
        return out;
    }

    /** A step reason with its argument, translated for the player. */
    public static Component reasonText(String reason, String arg) {
        // The materials argument is an encoded item list and is shown as item names.
        if (reason.equals("materials")) {
            return Component.m_237110_("gui.workers.governor.reason.materials", names(decode(arg)));
        }
        if (reason.equals("saving")) {
            return Component.m_264642_("gui.workers.governor.reason.saving", "Saving up: %s", arg);
        }
        if (reason.equals("road_first")) {
            return Component.m_264568_("gui.workers.governor.reason.road_first", "Waits for the road");
        }
        if (reason.equals("shaping")) {
            return Component.m_264568_("gui.workers.governor.reason.shaping", "Shaping the land");
        }
        if (reason.equals("building")) {
            return Component.m_237110_("gui.workers.governor.reason.building", arg);
        }
        if (reason.equals("waiting_worker")) {
            // The argument is the status of the hire request.
            return Component.m_264642_("gui.workers.governor.reason.waiting_worker",
                    "Waits for its worker: %s",
                    Component.m_237115_("gui.recruits.governor.recruit_status." + arg));
        }
        if (reason.equals("governor_walking")) {
            return Component.m_264568_(
                    "gui.workers.governor.reason.governor_walking", "The Governor walks to the site");
        }
        if (reason.equals("wall_removing")) {
            return Component.m_264568_(
                    "gui.workers.governor.reason.wall_removing", "Taking away the old wall");
        }
        if (reason.equals("wall_clearing")) {
            return Component.m_264568_(
                    "gui.workers.governor.reason.wall_clearing", "Taking away a village house for the wall");
        }
        if (reason.equals("clearing")) {
            return Component.m_264642_(
                    "gui.workers.governor.reason.clearing", "Taking it away: %s", arg);
        }
        if (reason.equals("demolishing")) {
            return Component.m_264642_(
                    "gui.workers.governor.reason.demolishing",
                    "Taking it away (%s ordered)", arg);
        }
        if (reason.equals("not_loaded")) {
            return Component.m_264568_("gui.workers.governor.reason.not_loaded", "Not loaded");
        }
        if (reason.equals("no_job_template")) {
            return Component.m_237110_("gui.workers.governor.reason.no_job_template",
                    VillagerJobPlanner.professionName(arg));
        }
        if (reason.equals("job_present")) {
            return Component.m_264568_("gui.workers.governor.reason.job_present",
                    "A villager of the claim has this job");
        }
        if (reason.equals("job_waiting")) {
            return Component.m_264568_("gui.workers.governor.reason.job_waiting",
                    "Built, waits for a villager to take it");
        }
        if (reason.equals("job_later")) {
            return Component.m_264568_("gui.workers.governor.reason.job_later",
                    "Later, one workplace at a time");
        }
        if (reason.equals("plot_small")) {
            return Component.m_264568_("gui.workers.governor.reason.plot_small",
                    "Your plot is too small for the template");
        }
        if (reason.equals("area_blocked")) {
            return Component.m_264568_("gui.workers.governor.reason.area_blocked",
                    "Your planned area does not fit any more");
        }
        if (reason.equals("plot_road")) {
            return Component.m_264568_("gui.workers.governor.reason.plot_road",
                    "No road can be built to your plot");
        }
        if (reason.equals("template_none")) {
            return Component.m_264568_("gui.workers.governor.reason.template_none",
                    "No template chosen, not built");
        }
        if (reason.equals("no_trade")) {
            return Component.m_264568_("gui.workers.governor.reason.no_trade",
                    "Nothing to trade with them yet");
        }
        // Any other reason uses its own translation key with the argument.
        return Component.m_237110_("gui.workers.governor." + "reason." + reason, arg);
    }
}
