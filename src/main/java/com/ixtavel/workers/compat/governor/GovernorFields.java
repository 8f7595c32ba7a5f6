/*
 * Chooses and places crop fields and lumber areas inside a village claim, and decides what each
 * field plants. place is the entry point. It tries player-drawn plots of the step's kind first,
 * then searches from an anchor. Fields prefer spots beside existing fields, while lumber areas go
 * through a tiered grid search over the claimed chunks whose per-column results come from column.
 * All site checks share one VillageLayout.Occupancy and overlapsArea so new areas avoid planned
 * boxes, roads and existing areas. updateSeeds and chooseSeed rank stocked plantable items with
 * score, dividing by how many fields already plant the same seed, while productOf and seedOf map
 * between seeds and what they grow.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.compat.FarmersDelight;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.entities.workarea.LumberArea;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.world.VillagerPriceTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.PlantType;

/**
 * Field and lumber logistics for the governor: choosing field and lumber sites inside the claim, and deciding
 * which crop each existing field plants by its need, resale value and current stock.
 *
 * <p>All methods are static and operate on the passed-in {@link ClaimInventory}, the claim's area entities,
 * and the governor memory tag.</p>
 */
public final class GovernorFields {

    private GovernorFields() {}

    /** Field area size. */
    public static final int FIELD_WIDTH = 9;
    /**
     * Fields are 9 by 9 columns and 2 blocks tall; besideField uses FIELD_DEPTH as the offset for
     * both the west and north neighbours, which yields edge-sharing sites only because width and
     * depth are equal.
     */
    public static final int FIELD_HEIGHT = 2;
    public static final int FIELD_DEPTH = 9;

    /** Default lumber area size; taller forests raise the height. */
    public static final int LUMBER_WIDTH = 16;
    public static final int LUMBER_HEIGHT = 12;
    public static final int LUMBER_DEPTH = 16;
    /**
     * Stride of candidate corners inside each claimed chunk: offsets 0, 4, 8 and 12 on each axis,
     * giving 16 corners per chunk.
     */
    private static final int FOREST_STEP = 4;
    static final int MIN_TRUNKS = 3;
    /** Upper bound for a lumber area's height. */
    private static final int MAX_LUMBER_HEIGHT = 32;
    /** Forest search tiers as {size, maximum built columns, minimum trunk columns}, tried in order. */
    private static final int[][] FOREST_TIERS = {{16, 0, 3}, {16, 24, 3}, {12, 14, 2}, {8, 6, 2}};
    /** Fallback tiers for bare ground, used only with saplings in stock. */
    private static final int[][] PLANTING_TIERS = {{16, 24, 0}, {12, 14, 0}, {8, 6, 0}};
    /** Maximum water columns per lumber area. */
    static final int MAX_WET_COLUMNS = 64;
    /** Maximum depth scanned below the top of a column. */
    private static final int MAX_DESCENT = 40;
    /** Absolute cap on fields per village. */
    public static final int MAX_FIELDS = 8;

    /** Seeds whose product does not follow from a stem block or the item name. */
    private static final Map<Item, Item> PRODUCTS = new HashMap<>();

    static {
        // Entries here are consulted before the stem and name rules in productOf, so they override
        // both.
        PRODUCTS.put(Items.f_42404_, Items.f_42405_);
        PRODUCTS.put(Items.f_42733_, Items.f_42732_);
        PRODUCTS.put(Items.f_42577_, Items.f_42046_);
        PRODUCTS.put(Items.f_42578_, Items.f_42575_);
        PRODUCTS.put(Items.f_271133_, Items.f_271471_);
    }

    /** Forest column states for {@link #column}. */
    static final int COLUMN_OPEN = 0;
    /**
     * The state is the third element of the array column returns, after the ground y and the top
     * y.
     */
    static final int COLUMN_TRUNK = 1;
    static final int COLUMN_WET = 2;
    /** No natural ground within reach, or blocked by something that is not part of a forest. */
    static final int COLUMN_BUILT = 3;

    /**
     * How many fields the village should have. Scales with inhabitants and workers; a special crop adds two;
     * hunger asks for at least one more than currently standing.
     * @param specialActive whether a special crop is active
     * @param foodLow       whether food is low
     */
    static int fieldTarget(ClaimInventory inv, int inhabitants, boolean specialActive, boolean foodLow) {
        // Workers count as people alongside inhabitants; for example 10 inhabitants and 3 workers
        // give 13 / 6 = 2, so the target is 3.
        int people = inhabitants + inv.workers.size();
        int target = 1 + people / 6;
        if (specialActive) target += 2;
        int have = inv.areas(CropArea.class).size();
        // With food low and 5 fields standing, a computed target of 3 is raised to 6.
        if (foodLow) target = Math.max(target, have + 1);
        // The cap is applied after the hunger bump, so at 8 fields hunger cannot ask for a ninth.
        return Math.min(MAX_FIELDS, target);
    }

    /**
     * Places exactly one field or one lumber area of the step's kind: on a player-drawn plot when there is one,
     * otherwise on the free site found nearest {@code anchor}.
     *
     * @return {@code null} on success, "area_blocked" when no player-drawn plot can host the area,
     *         "no_site" when no site fits, or "governor_walking" when the governor is not at the site yet
     */
    @Nullable
    static String place(GovernorContext ctx, CompoundTag md, ClaimInventory inv, ProductionStep step, BlockPos anchor) {
        ServerLevel level = ctx.getLevel();
        boolean farm = step == ProductionStep.FARM;
        // Lumber defaults, replaced by the forest's size and height once one is found; a field
        // ignores these and uses the FIELD constants.
        int width = LUMBER_DEPTH, height = LUMBER_HEIGHT, depth = LUMBER_DEPTH;
        // The occupancy holds rectangles already taken in the village plan; each plot's own
        // rectangle is removed while that plot is tested so it does not block itself, then added
        // back.
        var layout = new VillageLayout.Occupancy(md, inv);
        SiteFinder.Site site = null;
        int fromPlot = -1;
        // Player-drawn plots of this step's kind are tried in list order, and the first that fits
        // wins.
        List<CompoundTag> planned = VillageLayout.playerAreas(md, step.getKey());
        for (CompoundTag plot : planned) {
            int[] r = VillageLayout.rect(plot);
            int[] own = VillageLayout.grow(r, 0);
            layout.boxes.removeIf(b -> Arrays.equals(b, own));
            if (farm) {
                // Fields are tested at the plot's corner r[0], r[1] facing east with pass 1, the
                // same pass besideField uses for uneven ground.
                site = SiteFinder.at(inv, r[0], r[1], Direction.EAST, FIELD_WIDTH, FIELD_DEPTH, FIELD_HEIGHT,
                        SiteFinder.Requirement.TILLABLE, 1, layout);
            } else {
                // The side length comes from the plot's x span only, r[2] - r[0] + 1, so the
                // footprint is always square.
                Forest forest = forestAt(inv, r[0], r[1], r[2] - r[0] + 1, layout);
                if (forest != null) {
                    site = new SiteFinder.Site(forest.origin(), Direction.EAST);
                    height = forest.height();
                    width = depth = forest.size();
                }
            }
            // Added back whether or not it fitted, so later plots and the free-ground search still
            // treat this plot as taken.
            layout.boxes.add(own);
            // The plot id is kept so the plot can be marked used after the area spawns.
            if (site != null) { fromPlot = plot.m_128451_("id"); break; }
        }
        // Plots exist but none fits: the free-ground search is never reached, so drawn plots
        // always take precedence.
        if (site == null && !planned.isEmpty()) {
            return "area_blocked";
        }
        // A paused search returns before any scanning, which spares the column scans.
        if (site == null && SiteFinder.isPaused(level, md, step.getKey())) {
            return "no_site";
        }
        if (site == null) {
            if (farm) {
                // Fields try, in order: beside an existing field, then free ground with pass 0,
                // then free ground with pass 1.
                site = besideField(inv, anchor, layout);
                if (site == null) site = SiteFinder.find(inv, anchor, FIELD_WIDTH, FIELD_DEPTH, FIELD_HEIGHT,
                        SiteFinder.Requirement.TILLABLE, 0, layout);
                if (site == null) site = SiteFinder.find(inv, anchor, FIELD_WIDTH, FIELD_DEPTH, FIELD_HEIGHT,
                        SiteFinder.Requirement.TILLABLE, 1, layout);
            } else {
                Forest forest = findForest(inv, anchor, layout);
                site = forest == null ? null : new SiteFinder.Site(forest.origin(), Direction.EAST);
                height = forest == null ? LUMBER_HEIGHT : forest.height();
                width = depth = forest == null ? LUMBER_DEPTH : forest.size();
            }
        }
        // Only free-ground searches record their outcome, which feeds the pause check above; plot
        // placements leave it untouched.
        if (fromPlot < 0) SiteFinder.searched(level, md, step.getKey(), site != null);
        if (site == null) {
            return "no_site";
        }

        // The site is not stored, so while the governor walks, every call repeats the whole
        // search.
        if (!GovernorWalk.ready(ctx, site.origin())) return "governor_walking";

        AbstractWorkAreaEntity placed;
        if (farm) {
            CropArea crop = new CropArea(ModEntityTypes.CROPAREA.get(), level);
            crop.setWidthSize(FIELD_WIDTH);
            crop.setHeightSize(FIELD_HEIGHT);
            crop.setDepthSize(FIELD_DEPTH);
            // A new field gets the best seed with no fields counted as planned and food treated as
            // not low; updateSeeds may change it later.
            Item seed = chooseSeed(inv, md, false, Map.of());
            crop.setSeedStack(new ItemStack(seed));
            crop.updateType();
            placed = crop;
        } else {
            LumberArea lumber = new LumberArea(ModEntityTypes.LUMBERAREA.get(), level);
            lumber.setWidthSize(width);
            lumber.setHeightSize(height);
            lumber.setDepthSize(depth);
            // The sapling with the largest stock becomes the replant stack; with none stocked the
            // stack is left unset.
            Item sapling = mostIn(inv, ItemTags.f_13180_);
            if (sapling != null) lumber.setSaplingStack(new ItemStack(sapling));
            placed = lumber;
        }
        placed.setFacing(site.facing());
        placed.m_20035_(site.origin().m_7494_(), 0f, 0f);
        placed.createArea();
        placed.setTeamStringID(ctx.getFactionId());
        placed.setDone(false);
        placed.setPlayerName(ctx.getOwnerName());
        placed.setPlayerUUID(inv.owner);
        // No floating name tag.
        placed.m_6593_(Component.m_237113_(""));
        // Registered in inv.areas right after spawning, so overlapsArea and later placements see
        // it.
        level.m_7967_(placed);
        inv.areas.add(placed);
        // Only plot placements report back to the village plan.
        if (fromPlot >= 0) VillageLayout.areaPlaced(md, fromPlot);
        GovernorProduction.addEvent(md, Component.m_237110_(
                farm ? "chat.workers.governor.field_placed" : "chat.workers.governor.lumber_placed",
                site.origin().m_123341_(), site.origin().m_123342_(), site.origin().m_123343_()));
        return null;
    }

    /**
     * A site directly beside an existing field. Candidates are the four sides of every field, nearest to the
     * anchor first; even ground is tried before uneven ground.
     */
    @Nullable
    private static SiteFinder.Site besideField(ClaimInventory inv, BlockPos anchor, VillageLayout.Occupancy layout) {
        List<int[]> places = new ArrayList<>();
        for (CropArea f : inv.areas(CropArea.class)) {
            AABB a = f.getArea();
            // Converts the area box to inclusive block bounds; a box from 10.0 to 19.0 covers
            // blocks 10 to 18.
            int fx0 = (int) Math.floor(a.f_82288_), fz0 = (int) Math.floor(a.f_82290_);
            int fx1 = (int) Math.ceil(a.f_82291_) - 1, fz1 = (int) Math.ceil(a.f_82293_) - 1;
            // Each candidate shares an edge with the field; for example, west starts FIELD_DEPTH
            // before fx0, so its last column is fx0 - 1.
            places.add(new int[]{fx1 + 1, fz0});                 // east
            places.add(new int[]{fx0 - FIELD_DEPTH, fz0});       // west
            places.add(new int[]{fx0, fz1 + 1});                 // south
            places.add(new int[]{fx0, fz0 - FIELD_DEPTH});       // north
        }
        if (places.isEmpty()) return null;
        // Distance is measured at the anchor's own y, so only the horizontal offset orders the
        // candidates.
        places.sort(Comparator.comparingDouble(p -> anchor.m_123331_(
                new BlockPos(p[0], anchor.m_123342_(), p[1]))));
        // Every candidate is tried with pass 0 before any with pass 1, so a far even site beats a
        // near uneven one.
        for (int pass = 0; pass <= 1; pass++) {
            for (int[] p : places) {
                SiteFinder.Site site = SiteFinder.at(inv, p[0], p[1], Direction.EAST,
                        FIELD_WIDTH, FIELD_DEPTH, FIELD_HEIGHT, SiteFinder.Requirement.TILLABLE, pass, layout);
                if (site != null) return site;
            }
        }
        return null;
    }

    /** A lumber footprint: its corner at ground level, side length and height. */
    private record Forest(BlockPos origin, int size, int height) {}

    /** The best lumber footprint, forests before plantings; null when none fits. */
    @Nullable
    private static Forest findForest(ClaimInventory inv, BlockPos anchor, VillageLayout.Occupancy layout) {
        // Column scans are cached by packed x and z across all tiers, so overlapping footprints
        // and later tiers reuse them.
        Map<Long, int[]> cols = new HashMap<>();
        // The first tier that yields any site wins, even when a later, smaller tier would be
        // nearer; tiers loosen from an untouched 16-block forest to 8-block footprints with fewer
        // trunks.
        for (int[] tier : FOREST_TIERS) {
            Forest f = findForest(inv, anchor, layout, cols, tier[0], tier[1], tier[2]);
            if (f != null) return f;
        }
        // Bare ground only when there are saplings to plant.
        if (mostIn(inv, ItemTags.f_13180_) == null) return null;
        // Planting tiers require no trunks, so open ground qualifies.
        for (int[] tier : PLANTING_TIERS) {
            Forest f = findForest(inv, anchor, layout, cols, tier[0], tier[1], tier[2]);
            if (f != null) return f;
        }
        return null;
    }

    /** One tier: grid search preferring more trunks, then nearness to the anchor; column data cached across tiers. */
    @Nullable
    private static Forest findForest(ClaimInventory inv, BlockPos anchor, VillageLayout.Occupancy layout,
                                     Map<Long, int[]> cols, int size, int maxBuilt, int minTrunks) {
        ServerLevel level = inv.level;
        Forest best = null;
        int bestTrunks = 0;
        double bestDist = Double.MAX_VALUE;
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) {
            // Chunks failing the level's check are skipped without reading any columns.
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue;
            // A footprint may reach into neighbouring chunks, which must also be claimed and pass
            // the same check.
            for (int dx = 0; dx < 16; dx += FOREST_STEP) {
                for (int dz = 0; dz < 16; dz += FOREST_STEP) {
                    int cx0 = chunk.m_45604_() + dx, cz0 = chunk.m_45605_() + dz;
                    int cx1 = cx0 + size - 1, cz1 = cz0 + size - 1;
                    // minY tracks the lowest ground and maxTop the highest top over the whole
                    // footprint.
                    int trunks = 0, wet = 0, built = 0, minY = Integer.MAX_VALUE, maxTop = Integer.MIN_VALUE;
                    boolean ok = true;
                    // The outer loop stops once ok turns false; the inner break only leaves the
                    // current row.
                    for (int x = cx0; x <= cx1 && ok; x++) {
                        for (int z = cz0; z <= cz1; z++) {
                            if (!inv.containsChunk(x >> 4, z >> 4) || !level.m_7232_(x >> 4, z >> 4)) {
                                ok = false;
                                break;
                            }
                            int[] col = cols.computeIfAbsent(ChunkPos.m_45589_(x, z), key -> column(
                                    level, ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)));
                            // Built and wet counts reject the candidate as soon as they pass their
                            // limit; with maxBuilt 0, a single built column is enough.
                            if (col[2] == COLUMN_BUILT && ++built > maxBuilt) { ok = false; break; }
                            if (col[2] == COLUMN_WET && ++wet > MAX_WET_COLUMNS) { ok = false; break; }
                            if (col[2] == COLUMN_TRUNK) trunks++;
                            minY = Math.min(minY, col[0]);
                            maxTop = Math.max(maxTop, col[1]);
                        }
                    }
                    // Candidates with fewer trunks than the tier minimum or the best so far are
                    // dropped before the costlier claim and overlap checks.
                    if (!ok || trunks < minTrunks || trunks < bestTrunks) continue;
                    // The footprint plus a border must lie inside the claim.
                    int pad = 4;
                    if (!VillageLayout.insideClaim(inv, cx0 - pad, cz0 - pad, cx1 + pad, cz1 + pad)) continue;
                    double dist = anchor.m_123331_(new BlockPos(cx0 + size / 2, anchor.m_123342_(), cz0 + size / 2));
                    // Ties on trunks keep the nearer candidate, so ranking is trunks first and
                    // distance second.
                    if (trunks == bestTrunks && dist >= bestDist) continue;
                    // Height spans from the lowest ground to the highest top, clamped between the default and the cap.
                    int height = Math.max(LUMBER_HEIGHT, Math.min(MAX_LUMBER_HEIGHT, maxTop - minY + 2));
                    // The box spans whole blocks cx0 to cx1 and rises one block past the computed
                    // height.
                    AABB box = new AABB(cx0, minY, cz0, cx1 + 1, minY + height + 1, cz1 + 1);
                    if (overlapsArea(inv, box.m_82400_(0.0D))) continue;
                    // The box corners are integers, so these bounds equal cx0..cx1 and cz0..cz1.
                    int bx0 = (int) Math.floor(box.f_82288_), bz0 = (int) Math.floor(box.f_82290_);
                    int bx1 = (int) Math.ceil(box.f_82291_) - 1, bz1 = (int) Math.ceil(box.f_82293_) - 1;
                    if (layout.blocked(bx0, bz0, bx1, bz1) || layout.coversRoad(bx0, bz0, bx1, bz1)) continue;
                    best = new Forest(new BlockPos(cx0, minY, cz0), size, height);
                    bestTrunks = trunks;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /** Whether an area of the step's kind fits at the given corner. */
    static boolean fitsArea(ClaimInventory inv, String stepKey, int x0, int z0,
                            @Nullable VillageLayout.Occupancy layout) {
        // Lumber fit is tested with the default 16-block side, whatever size place would use for a
        // plot.
        if (stepKey.equals(ProductionStep.FARM.getKey())) {
            return SiteFinder.at(inv, x0, z0, Direction.EAST, FIELD_WIDTH, FIELD_DEPTH, FIELD_HEIGHT,
                    SiteFinder.Requirement.TILLABLE, 1, layout) != null;
        }
        return forestAt(inv, x0, z0, LUMBER_DEPTH, layout) != null;
    }

    /** The lumber footprint at this exact position, or null when it does not fit there. */
    @Nullable
    private static Forest forestAt(ClaimInventory inv, int cx0, int cz0, int size,
                                   @Nullable VillageLayout.Occupancy layout) {
        // Unlike the grid search, no trunk or built limit applies here; only claim chunks, the wet
        // limit, overlap and, when given, the layout decide.
        ServerLevel level = inv.level;
        int cx1 = cx0 + size - 1, cz1 = cz0 + size - 1;
        int wet = 0, minY = Integer.MAX_VALUE, maxTop = Integer.MIN_VALUE;
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                if (!inv.containsChunk(x >> 4, z >> 4) || !level.m_7232_(x >> 4, z >> 4)) return null;
                int[] col = column(level, x, z);
                if (col[2] == COLUMN_WET && ++wet > MAX_WET_COLUMNS) return null;
                minY = Math.min(minY, col[0]);
                maxTop = Math.max(maxTop, col[1]);
            }
        }
        int height = Math.max(LUMBER_HEIGHT, Math.min(MAX_LUMBER_HEIGHT, maxTop - minY + 2));
        if (overlapsArea(inv, new AABB(cx0, minY, cz0, cx1 + 1, minY + height + 1, cz1 + 1))) return null;
        // A null layout skips the occupancy and road checks.
        if (layout != null && (layout.blocked(cx0, cz0, cx1, cz1) || layout.coversRoad(cx0, cz0, cx1, cz1))) return null;
        return new Forest(new BlockPos(cx0, minY, cz0), size, height);
    }

    /** Whether the box overlaps any of the claim's existing areas. */
    private static boolean overlapsArea(ClaimInventory inv, AABB box) {
        // Every area of the claim counts, fields and lumber alike.
        for (AbstractWorkAreaEntity existing : inv.areas) {
            if (existing.getArea().m_82381_(box)) {
                return true;
            }
        }
        return false;
    }

    /** Ground level, top and forest state of a column, scanning down from the motion-blocking top. */
    static int[] column(Level level, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The heightmap value is one above the highest motion-blocking block, hence the minus one.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int y = top;
        // The scan stops after MAX_DESCENT blocks or at the world's minimum height, whichever is
        // higher; the floor block itself is never read.
        for (int floor = Math.max(level.m_141937_(), top - MAX_DESCENT); y > floor; y--) {
            BlockState state = level.m_8055_(p.m_122178_(x, y, z));
            // The first block that passes this check ends the scan as a wet column at that y, and
            // it is tested before ground.
            if (!state.m_60819_().m_76178_()) {
                return new int[]{y, top, COLUMN_WET};
            }
            if (SiteFinder.isNaturalGround(state)) {
                // A trunk column is natural ground with a tagged block directly above it; the
                // reported top never falls below the ground y.
                boolean trunk = level.m_8055_(p.m_122178_(x, y + 1, z)).m_204336_(BlockTags.f_13106_);
                return new int[]{y, Math.max(top, y), trunk ? COLUMN_TRUNK : COLUMN_OPEN};
            }
            // Anything that does not belong to a forest marks the column as built.
            if (!isPartOfForest(state)) return new int[]{y, top, COLUMN_BUILT};
        }
        // Reached only when no ground lies within reach; y then equals the floor.
        return new int[]{y, top, COLUMN_BUILT};
    }

    /** Blocks that may stand above the ground of a forest column. */
    static boolean isPartOfForest(BlockState state) {
        // Whatever SiteFinder treats as free above ground passes first; the listed blocks and tag
        // are extra ones a forest may hold.
        if (SiteFinder.isFreeAbove(state)) return true;
        return state.m_60713_(Blocks.f_50180_) || state.m_60713_(Blocks.f_50181_) || state.m_60713_(Blocks.f_50182_)
                || state.m_60713_(Blocks.f_50717_) || state.m_60713_(Blocks.f_50262_) || state.m_204336_(BlockTags.f_13035_)
                || state.m_60713_(Blocks.f_220833_) || state.m_60713_(Blocks.f_220834_) || state.m_60713_(Blocks.f_152544_);
    }

    /** The most abundant stocked item carrying the tag, or null. */
    @Nullable
    private static Item mostIn(ClaimInventory inv, TagKey<Item> tag) {
        Item best = null;
        int bestCount = 0;
        for (var e : inv.stock.entrySet()) {
            // Only a strictly larger count replaces the best, so ties keep the first entry seen
            // and entries with zero or negative counts never win.
            if (e.getValue() > bestCount && new ItemStack(e.getKey()).m_204117_(tag)) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    /**
     * Decides the seed of existing fields. Player-chosen seeds are never changed. Without {@code daily} only
     * fields without a seed get one; with {@code daily} every other field is reconsidered.
     */
    static void updateSeeds(ClaimInventory inv, CompoundTag md, boolean foodLow, boolean daily) {
        List<CropArea> fields = inv.areas(CropArea.class);
        if (fields.isEmpty()) return;
        // planned counts fields per seed to spread seeds out; it starts with the seeds not
        // reconsidered in this call: every set seed when not daily, only player seeds when daily.
        Map<Item, Integer> planned = new HashMap<>();
        for (CropArea f : fields) {
            if (!f.getSeedStack().m_41619_() && (!daily || f.isPlayerSeed())) {
                planned.merge(f.getSeedStack().m_41720_(), 1, Integer::sum);
            }
        }
        for (CropArea f : fields) {
            ItemStack current = f.getSeedStack();
            // Skipped: player seeds always, and already seeded fields unless daily.
            if (f.isPlayerSeed() || !current.m_41619_() && !daily) continue;
            // The pick is counted at once, so the next field sees it as already planted.
            Item seed = chooseSeed(inv, md, foodLow, planned);
            planned.merge(seed, 1, Integer::sum);
            if (!current.m_41619_() && current.m_150930_(seed)) continue;
            // A switch happens only if the current seed is still plantable and stocked and the new
            // score beats it by more than 2.0; old 6.0 against new 7.5 keeps the old, while new
            // 8.5 switches.
            if (!current.m_41619_() && isPlantable(current.m_41720_())
                    && inv.stock.getOrDefault(current.m_41720_(), 0) > 0) {
                // Keep the standing crop unless the new one clearly scores higher.
                double keep = score(inv, md, current.m_41720_(), foodLow) + 2.0;
                if (keep >= score(inv, md, seed, foodLow)) {
                    // The planned count moves from the rejected pick back to the kept seed.
                    planned.merge(seed, -1, Integer::sum);
                    planned.merge(current.m_41720_(), 1, Integer::sum);
                    continue;
                }
            }
            f.setSeedStack(new ItemStack(seed));
            f.updateType();
        }
    }

    /** The best plantable stocked seed, wheat seeds when none is stocked. */
    static Item chooseSeed(ClaimInventory inv, CompoundTag md, boolean foodLow, Map<Item, Integer> planned) {
        Item best = Items.f_42404_;
        // Starting at negative infinity means any stocked plantable item beats the fallback, even
        // one with a negative score.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (var e : inv.stock.entrySet()) {
            Item item = e.getKey();
            if (e.getValue() <= 0 || !isPlantable(item)) continue;
            // Seeds already planted on other fields score lower.
            double s = score(inv, md, item, foodLow) / (1 + planned.getOrDefault(item, 0));
            if (s > bestScore) { bestScore = s; best = item; }
        }
        return best;
    }

    /**
     * Value of planting a seed's product: needs, resale value, special-crop status, edibility (more when food
     * is low), and a penalty once plenty is stockpiled.
     */
    static double score(ClaimInventory inv, CompoundTag md, Item seed, boolean foodLow) {
        Item product = productOf(seed);
        double score = 1.0;
        // Needs are decoded from the memory tag on every call; the product and, when it differs,
        // the seed itself both add to the count.
        Map<Item, Integer> prodNeeds = GovernorProduction.decode(md.m_128461_("needs"));
        int needs = prodNeeds.getOrDefault(product, 0);
        if (product != seed) needs += prodNeeds.getOrDefault(seed, 0);
        // The farm step's own needs count the same.
        Map<Item, Integer> fieldWants = GovernorProduction.decode(md.m_128461_("farmNeeds"));
        needs += fieldWants.getOrDefault(product, 0);
        if (product != seed) needs += fieldWants.getOrDefault(seed, 0);
        // The need bonus is 3 plus up to 4: 32 needed gives 3 + 2 = 5, and anything from 64 gives
        // 7.
        if (needs > 0) score += 3.0 + Math.min(64, needs) / 16.0;
        double productValue = VillagerPriceTable.getValue(product);
        // The value bonus is 1 plus twice the value, capped at 3; a value of 0.5 adds 2.0, and
        // anything from 1.5 adds 4.0.
        if (productValue > 0) score += 1.0 + Math.min(3.0, productValue * 2.0);
        // The product is one of the claim's specialities (stock or export).
        if (Specialities.isSpeciality(md, product)) {
            score += 4.0;
        }
        // Edible products gain 1 normally and 3 when food is low; the extra item compared here
        // counts as edible even if GovernorMarket does not list it as food.
        boolean edible = GovernorMarket.isFood(product) || product == Items.f_42405_;
        if (edible && !foodLow) score += 1.0;
        if (foodLow && edible) score += 3.0;
        // Plenty already stocked and not needed.
        int have = inv.stock.getOrDefault(product, 0);
        // More than 256 in stock with no need costs 2, so a product with only the base score and
        // the edible bonus drops to 0.
        if (needs == 0 && have > 256) score -= 2.0;
        return score;
    }

    /** The item a seed grows: listed products first, then a stem's fruit block, then the item named without
     *  its "_seeds" or "_seed" suffix; otherwise the seed itself. */
    static Item productOf(Item seed) {
        Item known = PRODUCTS.get(seed);
        if (known != null) return known;
        // A stem seed yields its fruit block's item unless that equals the same sentinel item the
        // name rule rejects below.
        if (seed instanceof BlockItem bi && bi.m_40614_() instanceof StemBlock stem) {
            Item fruit = stem.m_57056_().m_5456_();
            if (fruit != Items.f_41852_) return fruit;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(seed);
        // "_seeds" is tried before "_seed", so a name such as "x_seeds" becomes "x" in the same
        // namespace.
        for (String suffix : new String[]{"_seeds", "_seed"}) {
            if (id.m_135815_().endsWith(suffix)) {
                ResourceLocation product = new ResourceLocation(id.m_135827_(),
                        id.m_135815_().substring(0, id.m_135815_().length() - suffix.length()));
                Item item = BuiltInRegistries.f_257033_.m_7745_(product);
                // The stripped name must be a registered key; otherwise the next suffix is tried,
                // and finally the seed itself is returned.
                if (item != Items.f_41852_ && BuiltInRegistries.f_257033_.m_7804_(product)) return item;
            }
        }
        return seed;
    }

    /** The seed that grows a product (or the seed itself); null when no seed grows it. */
    @Nullable
    static Item seedOf(Item product) {
        // Built on the first call by scanning the whole item registry once, and never rebuilt
        // afterwards.
        if (seeds == null) {
            Map<Item, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.f_257033_) {
                if (!isPlantable(item)) continue;
                // putIfAbsent keeps the first seed in registry order for each product; a seed maps
                // to itself unless an earlier seed's product already took that key.
                map.putIfAbsent(productOf(item), item);
                map.putIfAbsent(item, item);
            }
            seeds = map;
        }
        return seeds.get(product);
    }

    /**
     * Null until seedOf first runs.
     */
    private static Map<Item, Item> seeds;

    /** True for items that plant a crop. */
    static boolean isPlantable(Item item) {
        // Farmer's Delight rice counts as a seed.
        if (WorkersMain.isFarmersDelightInstalled && FarmersDelight.isRiceSeedItem(new ItemStack(item))) {
            return true;
        }
        // Apart from the rice case, only block items qualify.
        if (!(item instanceof BlockItem bi)) return false;
        Block block = bi.m_40614_();
        // Crop, stem and sweet berry bush blocks count directly; other bushes need a plant type
        // query.
        if (block instanceof CropBlock || block instanceof StemBlock || block instanceof SweetBerryBushBlock) return true;
        // Other bushes count only when their plant type is a crop.
        if (block instanceof BushBlock bush) {
            try {
                // Queried against an empty world at the origin, since an item has no real
                // position.
                return bush.getPlantType(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_) == PlantType.CROP;
            } catch (RuntimeException ignored) {
                // Some modded bushes fail when asked against EmptyBlockGetter; skip those.
                return false;
            }
        }
        return false;
    }
}
