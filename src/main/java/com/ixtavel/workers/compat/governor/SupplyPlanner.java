/*
 * Works out how a claim's material needs will be met. It gathers demands from workers lacking
 * tools or needed items, from unfinished build areas, from stored build needs, from the claim's
 * own specialities and from stalled workshop orders. Each demand is resolved against pooled stock,
 * crafting recipes, production areas, merchant purchases or the player. run builds one planner
 * from a ClaimInventory and calls collectDemands, applyOrders and write in that order. Demands
 * fill the craft, buy, player, waiting and reserved maps; applyOrders turns craft into workshop
 * orders, and write stores the plan and wait timestamps in the module data.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.BuilderEntity;
import com.ixtavel.workers.entities.CraftsmanEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CraftOrder;
import com.ixtavel.workers.world.NeededItem;
import com.ixtavel.workers.world.VillagerPriceTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.common.Tags;

public final class SupplyPlanner {

    /**
     * Source codes double as a cost rank where lower is preferred. Scores combine them with min
     * and max, choose compares them with strict less-than, and write sorts supply lines by them.
     */
    public static final int SRC_STORAGE = 0;
    public static final int SRC_CRAFT = 1;
    public static final int SRC_PRODUCER = 2;
    public static final int SRC_MERCHANT = 3;
    public static final int SRC_PLAYER = 4;

    /**
     * One way to obtain an item. It holds the source code and the recipe when crafting. detail is
     * copied into supply lines. step is added to wantedSteps when the choice relies on an area,
     * market or workshop that does not exist yet.
     */
    private record Choice(int source, @Nullable Recipe<?> recipe, String detail, @Nullable ProductionStep step) {
    }

    /**
     * Shared fallback meaning the player supplies the item. choose also returns it, uncached, when
     * it re-enters an item it is still evaluating, which breaks recipe cycles.
     */
    private static final Choice PLAYER = new Choice(SRC_PLAYER, null, "", null);

    /**
     * MAX_DEPTH bounds how deep choose follows recipes; supply separately hands demands to the
     * player past depth 8. The other caps limit governor orders per run, stored supply lines, and
     * candidates per tool type, ingredient or tag.
     */
    private static final int MAX_DEPTH = 6;
    private static final int MAX_ORDERS = 10;
    private static final int MAX_LINES = 40;
    private static final int MAX_OPTIONS = 16;

    /**
     * Days an item may wait on a producer before producerChoice drops that source; the limit is
     * doubled when the area is only planned.
     */
    private static final int PRODUCER_DAYS = 3;

    /**
     * rerun skips planning while the last plan is younger than this many ticks.
     */
    private static final int RERUN_TICKS = 200;

    /**
     * A tiered item's index in this list is its tierRank, so tool options are sorted in this
     * order.
     */
    private static final List<Tiers> TIER_ORDER =
            List.of(Tiers.STONE, Tiers.WOOD, Tiers.IRON, Tiers.GOLD, Tiers.DIAMOND, Tiers.NETHERITE);

    /**
     * Explicit item sets that producerOf checks alongside its tag tests, mapping members to MINE,
     * FARM and ANIMAL_PEN respectively.
     */
    private static final Set<Item> MINED = Set.of(
            Items.f_42594_, Items.f_151035_, Items.f_42413_, Items.f_151050_,
            Items.f_151051_, Items.f_151053_, Items.f_42451_, Items.f_42534_,
            Items.f_41832_, Items.f_42484_,
            Items.f_42329_, Items.f_42170_, Items.f_42064_, Items.f_41958_,
            Items.f_151048_);
    private static final Set<Item> FARMED = Set.of(
            Items.f_42405_, Items.f_42404_, Items.f_42619_, Items.f_42620_,
            Items.f_42732_, Items.f_42733_, Items.f_42046_, Items.f_42575_);
    private static final Set<Item> ANIMAL = Set.of(
            Items.f_42454_, Items.f_42579_, Items.f_42485_, Items.f_42581_,
            Items.f_42658_, Items.f_42521_, Items.f_42402_);

    /**
     * Recipe index shared by all planners. It stays valid while the same RecipeManager instance is
     * live and its recipe count is unchanged. The weak reference lets a discarded manager be
     * collected.
     */
    private static WeakReference<RecipeManager> cachedManager = new WeakReference<>(null);
    private static int cachedCount = -1;
    private static Map<Item, List<Recipe<?>>> cachedRecipes = Map.of();

    /**
     * One aggregated row of the supply report, keyed by item, source and detail. amount
     * accumulates across demands, and fors keeps up to four distinct demand keys in arrival order.
     */
    private static final class Line {
        final Item item;
        final int source;
        final String detail;
        int amount;

        final Set<String> fors = new LinkedHashSet<>();

        Line(Item item, int source, String detail) {
            this.item = item;
            this.source = source;
            this.detail = detail;
        }
    }

    private final GovernorContext ctx;
    private final ClaimInventory inv;
    private final CompoundTag md;
    private final long day;
    private final RegistryAccess access;
    @Nullable
    private final WorkshopArea workshop;
    private final boolean furnace;
    private final int[] terrain;
    private final CompoundTag waitSince;
    private final Map<Item, List<Recipe<?>>> recipes;

    /**
     * present is claim stock plus the chosen workshop's contents, fixed after construction and
     * used for order targets. available starts as a copy and take decrements it, so two demands
     * never claim the same units.
     */
    private final Map<Item, Integer> present = new HashMap<>();
    private final Map<Item, Integer> available = new HashMap<>();

    /**
     * choices caches choose results per item; computing marks items mid-evaluation so recursion
     * through recipes can be detected.
     */
    private final Map<Item, Choice> choices = new HashMap<>();

    private final Set<Item> computing = new HashSet<>();

    /**
     * Items whose ingredients are currently being supplied; supply and supplyIngredient send any
     * demand for one of them to the player instead of recursing.
     */
    private final Set<Item> crafting = new HashSet<>();

    private final Map<String, Line> lines = new LinkedHashMap<>();

    private final Map<Item, Integer> topLevel = new LinkedHashMap<>();

    /**
     * Amounts to produce per item, in first-demand order. craftRecipe keeps the first recipe
     * chosen for each item, and applyOrders turns these pairs into workshop orders.
     */
    private final Map<Item, Integer> craft = new LinkedHashMap<>();
    private final Map<Item, Recipe<?>> craftRecipe = new HashMap<>();
    /**
     * Package-visible results. reserved holds stock units claimed, buy holds merchant purchases,
     * player holds items the player must provide, and waiting holds amounts expected from
     * producers. rerun passes buy and reserved to GovernorMarket.updateTrades.
     */
    final Map<Item, Integer> reserved = new HashMap<>();
    final Map<Item, Integer> buy = new LinkedHashMap<>();
    final Map<Item, Integer> player = new LinkedHashMap<>();
    final Map<Item, Integer> waiting = new LinkedHashMap<>();

    /**
     * Production steps that chosen sources depend on, in the order they were first needed.
     */
    final Set<ProductionStep> wantedSteps = new LinkedHashSet<>();

    /**
     * Tool items chosen for workers who lack their tool, counted one per worker.
     */
    final Map<Item, Integer> missingTools = new LinkedHashMap<>();

    /**
     * Snapshots everything planning reads. A workshop is only used when the claim has at least one
     * craftsman. It counts as having a furnace if either its furnace count or its furnace list
     * says so.
     */
    private SupplyPlanner(GovernorContext ctx, ClaimInventory inv) {
        this.ctx = ctx;
        this.inv = inv;
        this.md = ctx.getModuleData();
        this.day = ctx.getDay();
        this.access = inv.level.m_9598_();
        this.terrain = GovernorTerrain.totals(md);
        this.waitSince = md.m_128469_("waitSince");
        this.recipes = recipes(inv.level.m_7465_(), access);

        WorkshopArea chosen = null;
        if (!inv.workers(CraftsmanEntity.class).isEmpty()) {
            chosen = inv.areas(WorkshopArea.class).stream().findFirst().orElse(null);
        }
        this.workshop = chosen;
        this.furnace = chosen != null && (chosen.getFurnaceCount() > 0 || !chosen.getAllFurnaces().isEmpty());

        // Stock from the claim and the workshop is merged per item, so an item held in both places
        // is counted once as a single total.
        for (var e : inv.stock.entrySet()) {
            present.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        if (chosen != null) {
            for (ItemStack s : chosen.snapshotContents()) {
                present.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
            }
        }
        available.putAll(present);
    }

    /**
     * A non-null buildNeeds is stored; a null one reloads the last stored value, so rerun reuses
     * the previous build needs. supplyTick is stamped before planning, and rerun reads it for
     * throttling. applyOrders needs the craft map that collectDemands fills, and write needs both.
     */
    public static SupplyPlanner run(GovernorContext ctx, ClaimInventory inv, @Nullable CompoundTag buildNeeds) {
        CompoundTag md = ctx.getModuleData();
        if (buildNeeds != null) {
            md.m_128365_("buildNeeds", buildNeeds);
        } else {
            buildNeeds = md.m_128469_("buildNeeds");
        }
        md.m_128356_("supplyTick", inv.level.m_46467_());
        SupplyPlanner p = new SupplyPlanner(ctx, inv);
        p.collectDemands(buildNeeds);
        p.applyOrders();
        p.write();
        return p;
    }

    /**
     * Skipped without an owner or claimed chunks, and while the last plan's age is between 0 and
     * 199 ticks. For example, supplyTick 1000 and now 1150 returns early, while now 1200 plans
     * again. A negative age, with the clock behind the stamp, also plans again.
     */
    public static void rerun(GovernorContext ctx) {
        UUID owner = ctx.getOwner();
        if (owner == null || ctx.getClaim().getClaimedChunks().isEmpty()) return;
        CompoundTag md = ctx.getModuleData();
        long now = ctx.getLevel().m_46467_();
        if (md.m_128441_("supplyTick")) {
            long age = now - md.m_128454_("supplyTick");
            if (age >= 0 && age < RERUN_TICKS) return;
        }
        ClaimInventory inv = ClaimInventory.collect(ctx.getLevel(), ctx.getClaim(), owner);
        SupplyPlanner p = run(ctx, inv, null);
        // Merchant trades are refreshed from the new plan's buy and reserved maps.
        GovernorMarket.updateTrades(inv, md, p.buy, p.reserved, ctx.getInhabitants(), false);
    }

    /**
     * Order matters because every demand draws down the shared available map. Tools come first,
     * then workers' needs, build areas, stored build needs, specialities and finally foreign
     * workshop orders, so earlier demands get stock first.
     */
    private void collectDemands(CompoundTag buildNeeds) {
        Set<Class<? extends Item>> used = new LinkedHashSet<>();
        for (AbstractWorkerEntity w : inv.workers) {
            Class<? extends Item> t = GovernorMarket.toolOf(w);
            if (t == null) continue;
            used.add(t);

            // A worker missing its tool asks for one item of any matching type. Whichever option
            // the demand settles on is counted in missingTools.
            if (!GovernorMarket.hasTool(w, t)) {
                Item got = demandAny(toolOptions(t), 1, "e:" + w.m_6095_().m_20675_());
                if (got != null) missingTools.merge(got, 1, Integer::sum);
            }
        }
        // With a workshop in use, one spare of every tool type any worker uses is also demanded,
        // under the key "t".
        if (workshop != null) {
            for (Class<? extends Item> t : used) {
                demandAny(toolOptions(t), 1, "t");
            }
        }

        for (AbstractWorkerEntity w : inv.workers) {
            Class<? extends Item> own = GovernorMarket.toolOf(w);
            boolean builder = w instanceof BuilderEntity;
            for (NeededItem n : new ArrayList<>(w.neededItems)) {
                // Only required needs with a positive count become demands.
                if (!n.required || n.count <= 0) continue;
                List<Item> opts = toolOptions(n);
                if (opts.isEmpty()) continue;

                // Needs met by the worker's own tool type are skipped, judged by the first option,
                // because the tool pass above already covers them. A builder's block needs come
                // from the build-area pass below.
                if (own != null && own.isInstance(opts.get(0))) continue;

                if (builder && opts.get(0) instanceof BlockItem) continue;
                demandAny(opts, n.count, "e:" + w.m_6095_().m_20675_());
            }
        }

        // Only unfinished areas that are not paid with currency, and that are working or waiting
        // for a builder or for materials, add demand. Areas of this claim are keyed "s:" plus the
        // type stored in builds under the area UUID; an empty type becomes building and road
        // becomes road_net. Areas of other claims are keyed "p".
        CompoundTag builds = md.m_128469_("builds");
        for (BuildArea area : inv.areas(BuildArea.class)) {
            if (area.isDone() || area.isPaidWithCurrency()) continue;
            BuildArea.BuildStatus st = area.getBuildStatus();
            if (!st.isWorking() && st != BuildArea.BuildStatus.WAITING_FOR_BUILDER
                    && st != BuildArea.BuildStatus.WAITING_FOR_MATERIALS) continue;

            String forKey;
            if (inv.claim.getUUID().equals(area.governorClaim)) {
                String ty = builds.m_128469_(area.m_20148_().toString()).m_128461_("type");
                if (ty.isEmpty()) ty = "building";
                else if (ty.equals("road")) ty = "road_net";
                forKey = "s:" + ty;
            } else {
                forKey = "p";
            }
            // What builders already carry is subtracted, and demand ignores non-positive results.
            // For example, 64 remaining with builders holding 20 and 30 gives a demand of 14. The
            // carried count sums over every builder in the claim.
            for (var entry : area.getRemainingMaterialMap().entrySet()) {
                Item it = entry.getKey();
                int already = 0;
                for (BuilderEntity b : inv.workers(BuilderEntity.class)) {
                    already += b.countMatchingItems(s -> s.m_150930_(it));
                }
                demand(it, entry.getValue() - already, forKey);
            }
        }

        // Each key of buildNeeds names a line, and its string value decodes through
        // GovernorProduction into item amounts.
        for (String line : buildNeeds.m_128431_()) {
            for (var e : GovernorProduction.decode(buildNeeds.m_128461_(line)).entrySet()) {
                demand(e.getKey(), e.getValue(), "s:" + line);
            }
        }

        for (Specialities.Special sp : Specialities.get(md)) {
            if (!sp.own()) continue;
            Item it = Specialities.item(sp);
            if (it != null) specialDemand(it, sp.export());
        }

        // Orders whose sourceKey carries this claim's craft prefix are the planner's own orders
        // and are skipped, so their missing items are not demanded twice.
        String own = prefix() + "craft:";
        for (WorkshopArea wa : inv.areas(WorkshopArea.class)) {
            for (CraftOrder o : wa.getOrders()) {
                if (!o.enabled || o.status != CraftOrder.Status.MISSING_ITEMS) continue;
                if (o.sourceKey != null && o.sourceKey.startsWith(own)) continue;
                String forKey = "o:" + GovernorMarket.id(o.result.m_41720_());
                for (ItemStack m : o.missing) {
                    demand(m.m_41720_(), m.m_41613_(), forKey);
                }
            }
        }
    }

    /**
     * An export speciality whose cheapest source is a merchant adds no demand. Otherwise the
     * target amount is demanded. For exports, reserved is then reset to its earlier value, so
     * units taken from stock leave available but are not counted as reserved.
     */
    private void specialDemand(Item item, boolean export) {
        if (export && choose(item, 0).source() == SRC_MERCHANT) {
            return;
        }

        int kept = reserved.getOrDefault(item, 0);
        demand(item, Specialities.target(item), "x:" + GovernorMarket.id(item));
        if (export) {
            if (kept > 0) reserved.put(item, kept);
            else reserved.remove(item);
        }
    }

    /**
     * Option lists cached per tool class, and per NeededItem instance in a weak map whose entries
     * go away with the need object.
     */
    private static final Map<Class<? extends Item>, List<Item>> TOOL_OPTIONS = new HashMap<>();
    private static final Map<NeededItem, List<Item>> NEED_OPTIONS = new WeakHashMap<>();

    static List<Item> toolOptions(Class<? extends Item> type) {
        return TOOL_OPTIONS.computeIfAbsent(type,
                t -> Collections.unmodifiableList(toolOptions(s -> t.isInstance(s.m_41720_()))));
    }

    static List<Item> toolOptions(NeededItem need) {
        return NEED_OPTIONS.computeIfAbsent(need,
                n -> Collections.unmodifiableList(toolOptions(n::matches)));
    }

    /**
     * Scans every registered item except Items.f_41852_ and tests a one-item stack of each. The
     * list is sorted by tierRank, with ties keeping registry order because the sort is stable, and
     * then cut to MAX_OPTIONS.
     */
    static List<Item> toolOptions(Predicate<ItemStack> ok) {
        List<Item> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item == Items.f_41852_) continue;
            if (ok.test(new ItemStack(item))) out.add(item);
        }
        out.sort(Comparator.comparingInt(SupplyPlanner::tierRank));
        return out.size() > MAX_OPTIONS ? new ArrayList<>(out.subList(0, MAX_OPTIONS)) : out;
    }

    /**
     * Items with a tier listed in TIER_ORDER get that tier's index. Tiered items with any other
     * tier get 6, placing them last, and untiered items get 0.
     */
    private static int tierRank(Item item) {
        if (item instanceof TieredItem ti && ti.m_43314_() instanceof Tiers tier) {
            return TIER_ORDER.indexOf(tier);
        }

        return item instanceof TieredItem ? TIER_ORDER.size() : 0;
    }

    /**
     * First draws stock from the options in order, remembering the last option that covered
     * something, and returns it when that fully covers the demand. Otherwise the option with the
     * lowest readiness supplies the rest, with the earliest option winning ties; mayTake is false
     * because stock was already taken. For example, with amount 3 and one unit of the first option
     * stored, 1 is taken and 2 go to the readiest option.
     */
    @Nullable
    private Item demandAny(List<Item> options, int amount, String forKey) {
        if (amount <= 0 || options.isEmpty()) return null;
        Item got = null;
        for (Item it : options) {
            if (amount <= 0) break;
            int covered = take(it, amount, forKey);
            if (covered <= 0) continue;
            topLevel.merge(it, covered, Integer::sum);
            amount -= covered;
            got = it;
        }
        if (amount <= 0) return got;

        Item pick = options.get(0);
        int best = Integer.MAX_VALUE;
        for (Item it : options) {
            int sc = readiness(it);
            if (sc < best) {
                best = sc;
                pick = it;
            }
        }
        topLevel.merge(pick, amount, Integer::sum);
        supply(pick, amount, forKey, 0, false);
        return pick;
    }

    /**
     * Non-positive amounts and Items.f_41852_ are ignored.
     */
    private void demand(Item item, int amount, String forKey) {
        if (amount <= 0 || item == Items.f_41852_) return;
        topLevel.merge(item, amount, Integer::sum);
        supply(item, amount, forKey, 0, true);
    }

    /**
     * Uses mayTake false when the caller has already drawn stock. Items being crafted, or demands
     * deeper than 8, go straight to the player. Otherwise choose's source decides which result map
     * receives the amount. Farm products also request seeds, and any step the choice needs is
     * recorded.
     */
    private void supply(Item item, int amount, String forKey, int depth, boolean mayTake) {
        if (mayTake) amount -= take(item, amount, forKey);
        if (amount <= 0) return;

        if (crafting.contains(item) || depth > 8) {
            line(item, SRC_PLAYER, "", forKey, amount);
            player.merge(item, amount, Integer::sum);
            return;
        }

        Choice c = choose(item, depth);
        line(item, c.source(), c.detail(), forKey, amount);
        switch (c.source()) {
            case SRC_CRAFT -> craft(item, amount, Objects.requireNonNull(c.recipe()), depth);
            case SRC_PRODUCER -> {
                waiting.merge(item, amount, Integer::sum);
                if (producerOf(item) == ProductionStep.FARM) seedFor(item, forKey);
            }
            case SRC_MERCHANT -> buy.merge(item, amount, Integer::sum);
            default -> player.merge(item, amount, Integer::sum);
        }
        if (c.step() != null) wantedSteps.add(c.step());
    }

    /**
     * Requests seeds at most once per seed per run, and only when claim stock holds none. Up to
     * SEEDS_TO_START are taken from available and the rest are bought or left to the player. For
     * example, 1 available unit leaves 3 to obtain.
     */
    private void seedFor(Item product, String forKey) {
        Item seed = GovernorFields.seedOf(product);
        if (seed == null) return;

        if (inv.stock.getOrDefault(seed, 0) > 0 || seedsAsked.contains(seed)) return;
        seedsAsked.add(seed);
        int need = SEEDS_TO_START - take(seed, SEEDS_TO_START, forKey);
        if (need <= 0) return;

        if (buyable(seed)) {
            line(seed, SRC_MERCHANT, hasMerchant() ? "" : "no_merchant", forKey, need);
            buy.merge(seed, need, Integer::sum);
        } else {
            line(seed, SRC_PLAYER, "", forKey, need);
            player.merge(seed, need, Integer::sum);
        }
    }

    private static final int SEEDS_TO_START = 4;
    private final Set<Item> seedsAsked = new HashSet<>();

    /**
     * Claims min(amount, available) units, moving them from available to reserved and logging a
     * storage line. For example, 5 available against a demand of 8 returns 5 and leaves 0
     * available.
     */
    private int take(Item item, int amount, String forKey) {
        int got = Math.min(amount, available.getOrDefault(item, 0));
        if (got <= 0) return 0;
        available.merge(item, -got, Integer::sum);
        reserved.merge(item, got, Integer::sum);
        line(item, SRC_STORAGE, "", forKey, got);
        return got;
    }

    /**
     * Sources are tried in order: producer, then merchant if buyable (adding MARKET when no
     * merchant exists), then recipes within MAX_DEPTH. A recipe replaces the current best only if
     * its score, raised to at least SRC_CRAFT, is strictly lower. For example, a buyable item (3)
     * whose recipe scores 0 crafts at source max(1,0)=1. Results at the depth limit for craftable
     * items are not cached.
     */
    private Choice choose(Item item, int depth) {
        Choice cached = choices.get(item);
        if (cached != null) return cached;
        if (!computing.add(item)) return PLAYER;

        Choice best = null;
        ProductionStep step = producerOf(item);
        if (step != null) best = producerChoice(item, step);

        if (best == null && buyable(item)) {
            boolean merchant = hasMerchant();
            best = new Choice(SRC_MERCHANT, null, merchant ? "" : "no_merchant",
                    merchant ? null : ProductionStep.MARKET);
        }

        List<Recipe<?>> rs = recipes.getOrDefault(item, List.of());
        if (!rs.isEmpty() && depth < MAX_DEPTH) {
            Recipe<?> pick = null;
            // Starting at SRC_PLAYER means a recipe needing any player-sourced ingredient is never
            // picked.
            int pickScore = SRC_PLAYER;
            boolean blockedByFurnace = false;
            for (Recipe<?> r : rs) {
                // Smelting recipes are passed over when the workshop has no furnace. If that
                // leaves no recipe and no other source, the choice reports no_furnace.
                if (r instanceof SmeltingRecipe && workshop != null && !furnace) {
                    blockedByFurnace = true;
                    continue;
                }
                int sc = recipeScore(r, depth);
                if (sc < pickScore) {
                    pickScore = sc;
                    pick = r;
                }
            }
            if (pick != null) {
                int source = Math.max(SRC_CRAFT, pickScore);
                // Without a workshop a craftable item is never crafted. It falls to the player
                // with WORKSHOP as the wanted step, unless a producer or merchant was already
                // chosen.
                if (workshop == null) {
                    if (best == null) best = new Choice(SRC_PLAYER, null, "no_crafter", ProductionStep.WORKSHOP);
                } else if (best == null || source < best.source()) {
                    best = new Choice(SRC_CRAFT, pick, "", null);
                }
            } else if (blockedByFurnace && best == null) {
                best = new Choice(SRC_PLAYER, null, "no_furnace", null);
            }
        }

        if (best == null) best = PLAYER;

        computing.remove(item);
        if (rs.isEmpty() || depth < MAX_DEPTH) choices.put(item, best);
        return best;
    }

    /**
     * A step without an existing area counts only if GovernorProduction gives no impossibility
     * reason and, except for FARM and LUMBER, a template can be chosen. An item that has waited
     * too long drops this source. For example, a wait starting on day 10, checked on day 13 with
     * an existing area, gives 3 >= 3 and returns null. Only planned areas carry their step.
     */
    @Nullable
    private Choice producerChoice(Item item, ProductionStep step) {
        boolean exists = step.getArea() != null && !inv.areas(step.getArea()).isEmpty();
        if (!exists) {
            if (GovernorProduction.impossibleReason(step, md, terrain, inv) != null) return null;
            if (step != ProductionStep.FARM && step != ProductionStep.LUMBER
                    && GovernorProduction.chooseTemplate(inv.level, ctx, md, inv, step, false) == null) return null;
        }

        String id = GovernorMarket.id(item);
        if (waitSince.m_128441_(id)) {
            long limit = exists ? PRODUCER_DAYS : PRODUCER_DAYS * 2;
            if (day - waitSince.m_128454_(id) >= limit) return null;
        }
        return exists ? new Choice(SRC_PRODUCER, null, step.getKey(), null)
                : new Choice(SRC_PRODUCER, null, "planned:" + step.getKey(), step);
    }

    /**
     * The recipe's score is its worst ingredient group's best source, stopping early once an
     * ingredient needs the player. Smelting also counts the fuel's score.
     */
    private int recipeScore(Recipe<?> recipe, int depth) {
        int worst = SRC_STORAGE;
        for (Ingredient ing : groups(recipe).keySet()) {
            worst = Math.max(worst, ingredientScore(options(ing), depth));
            if (worst >= SRC_PLAYER) return worst;
        }
        if (recipe instanceof SmeltingRecipe) {
            worst = Math.max(worst, fuelScore(depth));
        }
        return worst;
    }

    /**
     * Any option with available stock makes the ingredient a storage ingredient. Otherwise the
     * cheapest option's choice one level deeper is used.
     */
    private int ingredientScore(List<Item> options, int depth) {
        int best = SRC_PLAYER;
        for (Item o : options) {
            if (available.getOrDefault(o, 0) > 0) return SRC_STORAGE;
        }
        for (Item o : options) {
            best = Math.min(best, choose(o, depth + 1).source());
        }
        return best;
    }

    /**
     * Stored items in any of the three fuel tags count as storage. Otherwise the score is the
     * better of Items.f_42413_'s choice and the plank-tag ingredient score.
     */
    private int fuelScore(int depth) {
        if (countTag(ItemTags.f_13160_) > 0
                || countTag(ItemTags.f_13168_) > 0
                || countTag(ItemTags.f_13181_) > 0) return SRC_STORAGE;
        int coal = choose(Items.f_42413_, depth + 1).source();
        int plank = ingredientScore(tagItems(ItemTags.f_13168_), depth);
        return Math.min(coal, plank);
    }

    /**
     * Runs are rounded up. For example, 10 wanted with an output of 4 gives 3 runs, so each
     * ingredient group needs its count times 3. The craft map records the amount wanted, not runs
     * times output. The item stays in crafting while its ingredients are supplied, so a recipe
     * that leads back to it ends at the player.
     */
    private void craft(Item item, int amount, Recipe<?> recipe, int depth) {
        int output = Math.max(1, recipe.m_8043_(access).m_41613_());
        int runs = (amount + output - 1) / output;
        craft.merge(item, amount, Integer::sum);
        craftRecipe.putIfAbsent(item, recipe);
        String forKey = "c:" + GovernorMarket.id(item);

        crafting.add(item);
        for (var e : groups(recipe).entrySet()) {
            supplyIngredient(options(e.getKey()), e.getValue() * runs, forKey, depth + 1);
        }
        if (recipe instanceof SmeltingRecipe) {
            supplyFuel(runs, forKey, depth + 1);
        }
        crafting.remove(item);
    }

    /**
     * Stock is drawn across all options first. The remainder is supplied from the best option not
     * currently being crafted, or left to the player as the first option when every option is in
     * crafting.
     */
    private void supplyIngredient(List<Item> options, int need, String forKey, int depth) {
        for (Item o : options) {
            if (need <= 0) return;
            need -= take(o, need, forKey);
        }
        if (need <= 0 || options.isEmpty()) return;

        List<Item> viable = new ArrayList<>();
        for (Item o : options) if (!crafting.contains(o)) viable.add(o);
        if (viable.isEmpty()) {
            line(options.get(0), SRC_PLAYER, "", forKey, need);
            player.merge(options.get(0), need, Integer::sum);
            return;
        }
        supply(bestOption(viable, depth), need, forKey, depth, false);
    }

    /**
     * One fuel unit per 8 runs, rounded up, so 9 runs need 2. Stored fuel-tag items are used
     * first. Items.f_42413_ is used when it is not itself being crafted and either sources at
     * producer level or better or no planks exist. Otherwise (need*16+2)/3 planks are supplied, 11
     * for a need of 2.
     */
    private void supplyFuel(int runs, String forKey, int depth) {
        int need = (runs + 7) / 8;

        for (Item o : tagItems(ItemTags.f_13160_)) {
            if (need <= 0) return;
            need -= take(o, need, forKey);
        }
        if (need <= 0) return;

        Choice coal = choose(Items.f_42413_, depth);
        List<Item> planks = tagItems(ItemTags.f_13168_);
        boolean coalCycle = crafting.contains(Items.f_42413_);
        if (!coalCycle && (coal.source() <= SRC_PRODUCER || planks.isEmpty())) {
            supply(Items.f_42413_, need, forKey, depth, false);
        } else {
            supplyIngredient(planks, (need * 16 + 2) / 3, forKey, depth);
        }
    }

    /**
     * Non-craft choices rank by their source. For crafted items, each ingredient group without
     * stock contributes its cheapest option's source at depth 1, and the worst of these gives a
     * result of at least SRC_CRAFT. demandAny uses this to compare options.
     */
    private int readiness(Item item) {
        Choice c = choose(item, 0);
        if (c.source() != SRC_CRAFT || c.recipe() == null) return c.source();

        int worst = SRC_CRAFT;
        for (Ingredient ing : groups(c.recipe()).keySet()) {
            List<Item> opts = options(ing);
            boolean inStorage = false;
            int cheapest = SRC_PLAYER;
            for (Item o : opts) {
                if (available.getOrDefault(o, 0) > 0) inStorage = true;
                cheapest = Math.min(cheapest, choose(o, 1).source());
            }
            if (!inStorage) worst = Math.max(worst, cheapest);
        }
        return worst;
    }

    /**
     * Lowest source wins, and the earliest option wins ties.
     */
    private Item bestOption(List<Item> options, int depth) {
        Item pick = options.get(0);
        int best = Integer.MAX_VALUE;
        for (Item o : options) {
            int s = choose(o, depth).source();
            if (s < best) {
                best = s;
                pick = o;
            }
        }
        return pick;
    }

    /**
     * Namespace for this claim's order source keys; craft and tool keys extend it.
     */
    private String prefix() {
        return "gov:" + inv.claim.getUUID() + ":";
    }

    /**
     * When workshops exist but none was chosen because there is no craftsman, existing orders are
     * left untouched. Orders are capped at min(10, 16 - foreign), so 9 foreign orders allow 7.
     * Each order stocks present plus planned amount, at most 9999. Only keys that upsertOrder
     * accepts are kept; the sweep below removes every other craft or tool order of this claim from
     * all workshops.
     */
    private void applyOrders() {

        if (workshop == null && !inv.areas(WorkshopArea.class).isEmpty()) return;

        String own = prefix() + "craft:";
        Set<String> want = new HashSet<>();
        if (workshop != null) {

            int foreign = 0;
            for (CraftOrder kept : workshop.getOrders()) {
                if (kept.sourceKey != null && kept.sourceKey.startsWith(own)) continue;
                foreign++;
            }
            int maxOrders = Math.min(MAX_ORDERS, 16 - foreign);
            for (var e : craft.entrySet()) {
                if (want.size() >= maxOrders) break;
                Item it = e.getKey();
                Recipe<?> r = craftRecipe.get(it);
                if (r == null) continue;
                CraftOrder o = CraftOrder.fromRecipe(r, access);
                o.mode = CraftOrder.Mode.STOCK;
                o.amount = Math.min(9999, present.getOrDefault(it, 0) + e.getValue());
                o.source = CraftOrder.Source.GOVERNOR;
                o.enabled = true;
                String key = own + GovernorMarket.id(it) + "#";
                if (workshop.upsertOrder(key, o) != null) want.add(key);
            }
        }

        for (WorkshopArea wa : inv.areas(WorkshopArea.class)) {
            // The list is copied because removeOrdersBySource changes the workshop's orders during
            // the loop.
            for (CraftOrder o : new ArrayList<>(wa.getOrders())) {
                String k = o.sourceKey;
                if (k == null || want.contains(k)) continue;
                if (k.startsWith(own) || k.startsWith(prefix() + "tool:")) {
                    wa.removeOrdersBySource(k);
                }
            }
        }
    }

    /**
     * Lines are sorted by source descending and then amount descending, so player lines come
     * first, and at most MAX_LINES are stored. needs holds the encoded buy map, farmNeeds holds
     * the farm-produced part of waiting, and supplySteps holds the wanted step keys.
     */
    private void write() {
        List<Line> sorted = new ArrayList<>(lines.values());
        sorted.sort((a, b) -> a.source != b.source
                ? Integer.compare(b.source, a.source)
                : Integer.compare(b.amount, a.amount));
        ListTag list = new ListTag();
        for (Line l : sorted) {
            if (list.size() >= MAX_LINES) break;
            CompoundTag t = new CompoundTag();
            t.m_128359_("item", GovernorMarket.id(l.item));
            t.m_128405_("n", l.amount);
            t.m_128405_("src", l.source);
            t.m_128359_("d", l.detail);
            ListTag ref = new ListTag();
            for (String f : l.fors) ref.add(StringTag.m_129297_(f));
            t.m_128365_("f", ref);
            list.add(t);
        }
        md.m_128365_("supply", list);
        md.m_128359_("needs", GovernorProduction.encode(buy));

        Map<Item, Integer> farmNeeds = new LinkedHashMap<>();
        for (var e : waiting.entrySet()) {
            if (producerOf(e.getKey()) == ProductionStep.FARM) farmNeeds.put(e.getKey(), e.getValue());
        }
        md.m_128359_("farmNeeds", GovernorProduction.encode(farmNeeds));
        ListTag planned = new ListTag();
        for (ProductionStep s : wantedSteps) planned.add(StringTag.m_129297_(s.getKey()));
        md.m_128365_("supplySteps", planned);

        // Waiting items keep their first wait day, or start today. Items no longer waiting keep
        // their stamp only while they are still bought, left to the player or crafted, so an
        // expired producer stays excluded in producerChoice. All other stamps are dropped.
        CompoundTag next = new CompoundTag();
        for (Item it : waiting.keySet()) {
            String id = GovernorMarket.id(it);
            next.m_128356_(id, waitSince.m_128441_(id) ? waitSince.m_128454_(id) : day);
        }

        for (String id : waitSince.m_128431_()) {
            if (next.m_128441_(id)) continue;
            Item it = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
            if (buy.containsKey(it) || player.containsKey(it) || craft.containsKey(it)) {
                next.m_128356_(id, waitSince.m_128454_(id));
            }
        }
        md.m_128365_("waitSince", next);
    }

    /**
     * Lines merge on item, source and detail, and each keeps at most four demand keys.
     */
    private void line(Item item, int source, String detail, String forKey, int amount) {
        Line l = lines.computeIfAbsent(GovernorMarket.id(item) + "|" + source + "|" + detail,
                k -> new Line(item, source, detail));
        l.amount += amount;
        if (l.fors.size() < 4) l.fors.add(forKey);
    }

    /**
     * Checks run in the order LUMBER, MINE, FARM, ANIMAL_PEN, FISHER, and the first match wins.
     * Items.f_42588_ is excluded from both FARM tests.
     */
    @Nullable
    static ProductionStep producerOf(Item item) {
        ItemStack s = new ItemStack(item);
        if (s.m_204117_(ItemTags.f_13182_)
                || s.m_204117_(ItemTags.f_13180_)
                || item == Items.f_42410_) return ProductionStep.LUMBER;
        if (MINED.contains(item)
                || s.m_204117_(Tags.Items.ORES)
                || s.m_204117_(Tags.Items.RAW_MATERIALS)
                || s.m_204117_(Tags.Items.COBBLESTONE)) return ProductionStep.MINE;
        if (FARMED.contains(item)
                || (s.m_204117_(Tags.Items.CROPS) || s.m_204117_(Tags.Items.SEEDS))
                && item != Items.f_42588_) return ProductionStep.FARM;
        if (item != Items.f_42588_ && GovernorFields.seedOf(item) != null) return ProductionStep.FARM;
        if (s.m_204117_(ItemTags.f_13167_)
                || ANIMAL.contains(item)
                || s.m_204117_(Tags.Items.LEATHER)
                || s.m_204117_(Tags.Items.FEATHERS)
                || s.m_204117_(Tags.Items.EGGS)) return ProductionStep.ANIMAL_PEN;
        if (s.m_204117_(ItemTags.f_13156_)) return ProductionStep.FISHER;
        return null;
    }

    /**
     * Uses the same cached recipe index as planning.
     */
    static boolean craftable(Item item, ServerLevel level) {
        return !recipes(level.m_7465_(), level.m_9598_()).getOrDefault(item, List.of()).isEmpty();
    }

    /**
     * Requires a price-table entry with a non-negative sellMin and a lot.
     */
    static boolean buyable(Item item) {
        VillagerPriceTable.Entry e = VillagerPriceTable.get(item);
        return e != null && e.sellMin >= 0 && VillagerPriceTable.getLot(item) != null;
    }

    private boolean hasMerchant() {
        return !inv.workers(MerchantEntity.class).isEmpty();
    }

    /**
     * Sums available counts of stocked items that are in the tag.
     */
    private int countTag(TagKey<Item> tag) {
        int n = 0;
        for (var e : available.entrySet()) {
            if (e.getValue() > 0 && new ItemStack(e.getKey()).m_204117_(tag)) n += e.getValue();
        }
        return n;
    }

    /**
     * Collects the tag's items in registry tag order, stopping at MAX_OPTIONS.
     */
    private static List<Item> tagItems(TagKey<Item> tag) {
        List<Item> out = new ArrayList<>();
        for (Holder<Item> h : BuiltInRegistries.f_257033_.m_206058_(tag)) {
            out.add(h.m_203334_());
            if (out.size() >= MAX_OPTIONS) break;
        }
        return out;
    }

    /**
     * Non-empty ingredients with identical option lists merge into one entry that counts their
     * slots, keeping the first ingredient seen. For example, three slots with the same options
     * give one entry with count 3.
     */
    private static Map<Ingredient, Integer> groups(Recipe<?> recipe) {
        Map<String, Ingredient> firstByKey = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            StringBuilder sb = new StringBuilder();
            for (Item o : options(ing)) sb.append(GovernorMarket.id(o)).append(',');
            String k = sb.toString();
            firstByKey.putIfAbsent(k, ing);
            counts.merge(k, 1, Integer::sum);
        }
        Map<Ingredient, Integer> out = new LinkedHashMap<>();
        for (var e : firstByKey.entrySet()) out.put(e.getValue(), counts.get(e.getKey()));
        return out;
    }

    /**
     * Returns distinct items from the ingredient's stacks, excluding Items.f_41852_, capped at
     * MAX_OPTIONS.
     */
    private static List<Item> options(Ingredient ing) {
        List<Item> out = new ArrayList<>();
        for (ItemStack s : ing.m_43908_()) {
            Item it = s.m_41720_();
            if (it != Items.f_41852_ && !out.contains(it)) out.add(it);
            if (out.size() >= MAX_OPTIONS) break;
        }
        return out;
    }

    /**
     * True when any option stack of any ingredient passes m_41763_. recipes leaves such recipes
     * out of the index.
     */
    private static boolean recycles(Recipe<?> recipe) {
        for (Ingredient ing : recipe.m_7527_()) {
            for (ItemStack s : ing.m_43908_()) {
                if (s.m_41763_()) return true;
            }
        }
        return false;
    }

    /**
     * Indexes recipes by result item. Crafting recipes with m_5598_ true and recipes for which
     * recycles holds are skipped. Both recipe types share one list per item, crafting first.
     */
    private static Map<Item, List<Recipe<?>>> recipes(RecipeManager rm, RegistryAccess ra) {
        int count = rm.m_44051_().size();
        if (cachedManager.get() == rm && cachedCount == count) return cachedRecipes;
        Map<Item, List<Recipe<?>>> map = new HashMap<>();
        for (CraftingRecipe r : rm.m_44013_(RecipeType.f_44107_)) {
            if (r.m_5598_() || recycles(r)) continue;
            add(map, r, ra);
        }
        for (SmeltingRecipe r : rm.m_44013_(RecipeType.f_44108_)) {

            if (recycles(r)) continue;
            add(map, r, ra);
        }
        cachedManager = new WeakReference<>(rm);
        cachedCount = count;
        cachedRecipes = map;
        return map;
    }

    /**
     * Recipes with an empty result, or whose ingredients are all empty, are not indexed.
     */
    private static void add(Map<Item, List<Recipe<?>>> map, Recipe<?> recipe, RegistryAccess ra) {
        ItemStack result = recipe.m_8043_(ra);
        if (result.m_41619_()) return;

        if (recipe.m_7527_().stream().allMatch(Ingredient::m_43947_)) return;
        map.computeIfAbsent(result.m_41720_(), k -> new ArrayList<>()).add(recipe);
    }
}
