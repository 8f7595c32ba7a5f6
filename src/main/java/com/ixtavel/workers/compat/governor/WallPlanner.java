/*
 * Plans the wall of a claim as pieces keyed by place and wall level, keeps each piece's state in
 * the "walls" compound of the governor data, and starts the builds, removals and repairs for them.
 * next is the main entry: it migrates old saves, works out the level chain and the pieces per
 * level (cached in PLANS), and brings the stored entries in line with that plan. It then starts
 * one removal or one build, which covers a single piece or a group of pieces. Every started build
 * is also written to the builds compound under its area id, with its piece keys joined by ';'.
 * onFinished and onCancelled later receive those keys and move the pieces to BUILT, PLANNED or out
 * of the map. startRepair checks one built piece per call and rebuilds it from its stored model,
 * origin and facing.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.world.template.BiomeStyle;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateIndex;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;
import com.ixtavel.workers.world.template.WallLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Plans, builds, repairs and takes down the wall pieces and gates along the border of a claim.
 */
public final class WallPlanner {
    /** values of the "wallStyle" entry */
    public static final int STYLE_AUTO = 0;
    /**
     * The stored "wallStyle" int is compared against these values. STYLE_AUTO lets the "wallAuto"
     * counter choose the target level, and STYLE_LEVEL uses the "wallTarget" level key; see
     * targetIndex.
     */
    public static final int STYLE_LEVEL = 1;
    /** older saves used this style; migrated on first use */
    private static final int STYLE_LEGACY_CHUNK = 2;
    /**
     * With STYLE_OFF, next reports status 3 with reason "wall_off" and clears "gateKeys", and
     * placeGate refuses new gates.
     */
    public static final int STYLE_OFF = 3;

    /** state-key generation; old saves migrate to it in {@link #migrate} */
    private static final int KEYS_VERSION = 2;

    /** one chunk is 16 blocks wide, gate models must be exactly that long */
    private static final int CHUNK = 16;
    /** a chunk side is cut into four pieces of this width */
    private static final int PIECE = 4;
    /** largest ground height spread under a single piece */
    private static final int MAX_HEIGHT_DIFFERENCE = 6;
    /** largest ground height spread when neighbouring pieces are built together */
    private static final int MERGE_HEIGHT_DIFFERENCE = 2;
    /** pieces weighed and checked for a site per planning round */
    private static final int PIECES_TRIED_PER_PLANNING = 3;

    /** the states of a piece */
    private static final int PLANNED = 0;
    /**
     * A missing "state" entry reads as 0, so a piece that has no entry yet counts as PLANNED
     * everywhere in this class.
     */
    private static final int BUILDING = 1;
    /**
     * BUILT pieces keep "origin", "facing" and "nbt", which repairs, removals, lowerEntry and
     * besideNeighbours read back.
     */
    private static final int BUILT = 2;
    /**
     * REPLACED lower pieces stay in the map; markReplaced turns them back into BUILT or PLANNED
     * once the higher level at the same place goes away.
     */
    private static final int REPLACED = 3;
    /** set to be taken down - the BUILT piece keeps its NBT until the removal is done */
    private static final int REMOVE = 4;
    /** a builder takes the old wall down */
    private static final int REMOVING = 5;
    /** the site stands on water - tried again after {@link #WATER_RECHECK_DAYS} */
    private static final int WATER = 6;
    /** days before a piece marked as standing on water is tried again */
    private static final int WATER_RECHECK_DAYS = 7;
    private static final int REMOVE_EXTRA = 2;

    /** planned pieces per claim and level, with the key they were planned for */
    private record CachedPlan(long key, List<Piece> pieces) { }
    /**
     * Keyed by the claim UUID plus ":" plus the level key; a plan is reused for as long as the
     * fingerprint computed in cachedPlan stays the same.
     */
    private static final Map<String, CachedPlan> PLANS = new HashMap<>();

    // edge indices of a model
    private static final int FRONT = 0;
    private static final int BACK = 1;
    /**
     * In a model, FRONT is the z == 0 row, BACK the z == depth - 1 row, LEFT the x == width - 1
     * column and RIGHT the x == 0 column, as counted in shape and strip. sideOf turns these edges
     * into world sides.
     */
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    /**
     * BASE is one 4-block segment of a chunk side, CORNER an outer corner, INNER a corner where
     * the border turns inward, and GATE a whole chunk side.
     */
    private enum Kind { BASE, CORNER, INNER, GATE }

    /**
     * sides holds one direction for BASE and GATE pieces and two for CORNER and INNER pieces;
     * segment runs 0 to 3 for BASE pieces and is -1 for all others.
     */
    private record Piece(ChunkPos chunk, Kind kind, EnumSet<Direction> sides,
                         int segment, WallLevel level) {
        /** the place and the wall level built there */
        String key() { return place() + "@" + level.key(); }

        /** the position part of the key - several wall levels of a place exist side by side */
        String place() {
            // Builds "<chunk long>:<side bit mask>:<suffix>": a BASE piece in segment 2 gets
            // suffix "2" and a gate gets "g". Corners and inner corners share the suffix "k" but
            // cannot collide, because a corner needs its side neighbour unclaimed while an inner
            // corner needs it claimed.
            int mask = 0;
            // Each side sets the bit at its direction index, so pieces of the same chunk and
            // segment on different sides get different masks.
            for (Direction d : sides) mask |= 1 << d.m_122416_();
            String base = chunk.m_45588_() + ":" + mask;
            if (kind == Kind.GATE) return base + ":g";
            return base + ":" + (kind == Kind.CORNER || kind == Kind.INNER ? "k" : Integer.toString(segment));
        }

        /** the wall facing of a BASE/GATE piece */
        Direction side() { return sides.iterator().next(); }
    }

    /** the place part of a piece key */
    private static String placeOf(String key) {
        // A key without '@' is returned whole, so keys that carry no level still group by their
        // full text.
        int at = key.indexOf('@');
        return at < 0 ? key : key.substring(0, at);
    }

    /** the level part of a piece key, null when the key has none */
    @Nullable
    private static WallLevel levelOf(String key) {
        // Returns null for keys without '@'; markReplaced and lowerEntry skip such keys.
        int at = key.indexOf('@');
        return at < 0 ? null : WallLevel.parse(key.substring(at + 1));
    }

    private WallPlanner() { }

    /** the wall style stored in the governor data */
    public static int getStyle(CompoundTag md) {
        // A missing entry reads as 0, which is STYLE_AUTO.
        return md.m_128451_("wallStyle");
    }

    /**
     * Wall levels of the claim, from weakest to strongest.
     * A chosen WALL_BASE pins the work to that single level, otherwise the available templates decide.
     */
    static List<WallLevel> chain(GovernorContext ctx, CompoundTag md) {
        // An empty chain makes next report a missing template and makes placeGate answer
        // "no_wall".
        TemplateIndex index = TemplateIndex.get();
        if (index == null) {
            return List.of();
        }
        // Switching off the WALL_BASE slot switches off every level, since the chain decides which
        // levels exist at all.
        if (GovernorProduction.templateOff(md, BuildingType.WALL_BASE.getKey())) {
            return List.of();
        }
        // A pinned WALL_BASE template reduces the chain to the single level it names, or to
        // OWN_LEVEL.
        TemplateInfo own = chosen(ctx, md, BuildingType.WALL_BASE);
        if (own != null) {
            return List.of(levelOfChosen(own));
        }
        // An empty faction id is passed on as null, the lookup without a faction.
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        Set<WallLevel> levels = new HashSet<>();
        // Only valid templates whose file name names a level add a level; the set keeps one entry
        // when several templates share a level.
        for (TemplateInfo info : index.getByType(BuildingType.WALL_BASE, faction)) {
            if (!info.isValid()) {
                continue;
            }
            WallLevel level = WallLevel.ofFileName(info.name());
            if (level != null) {
                levels.add(level);
            }
        }
        List<WallLevel> chain = new ArrayList<>(levels);
        // Sorted weakest first, so index 0 is always the lowest level, and targetIndex returns an
        // index into this list.
        chain.sort(WallLevel.ORDER);
        return chain;
    }

    /**
     * Key "own" and number 0; used for a pinned template whose file name names no level.
     */
    private static final WallLevel OWN_LEVEL = new WallLevel("own", 0);

    private static final int GATE_ROAD_REACH = 32;
    private static final int MAX_STEP = 1;

    /** the level of a pinned template - a file name naming a level gives that level, otherwise OWN */
    private static WallLevel levelOfChosen(TemplateInfo info) {
        WallLevel named = WallLevel.ofFileName(info.name());
        return named != null ? named : OWN_LEVEL;
    }

    /** a player assigned template - null when none is set or it does not fit */
    @Nullable
    private static TemplateInfo chosen(GovernorContext ctx, CompoundTag md, BuildingType type) {
        TemplateIndex index = TemplateIndex.get();
        if (index == null) {
            return null;
        }
        // The choice is read from the "templates" entry under the type key; empty or "-" means
        // nothing is chosen.
        String path = md.m_128469_("templates").m_128461_(type.getKey());
        if (path.isEmpty() || "-".equals(path)) {
            return null;
        }
        TemplateInfo info = index.get(path);
        // The chosen template must still exist, fit the slot of the type, and fit the claim's
        // faction and claim id; otherwise the automatic choice applies.
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        return info != null && TemplateSlot.fits(info, type.getKey())
                && info.fits(faction, ctx.getClaimId()) ? info : null;
    }

    /** index of the highest chain level to build, -1 without any level */
    static int targetIndex(CompoundTag md, List<WallLevel> chain) {
        // -1 makes the level loops in planned and next run zero times.
        if (chain.isEmpty()) {
            return -1;
        }
        if (getStyle(md) == STYLE_LEVEL) {
            // A missing or unreadable target falls back to the lowest level.
            WallLevel target = WallLevel.parse(md.m_128461_("wallTarget"));
            if (target == null) {
                return 0;
            }
            // Picks the highest chain entry that is not stronger than the target. With three
            // levels and a target between the second and the third, index ends at 1; a target
            // weaker than every level leaves index 0.
            int index = 0;
            for (int i = 0; i < chain.size(); i++) {
                if (WallLevel.ORDER.compare(chain.get(i), target) <= 0) {
                    index = i;
                }
            }
            return index;
        }
        // The automatic level is the wallAuto counter clamped into the chain: with three levels,
        // wallAuto 5 gives index 2 and wallAuto 0 gives 0.
        return Math.max(0, Math.min(md.m_128451_("wallAuto"), chain.size() - 1));
    }

    /** the level chain, the target index, the gate sides and the planned pieces per level */
    private record Planned(List<WallLevel> chain, int target, Set<String> gateSides,
                           List<List<Piece>> levels) { }

    /**
     * Collects what one planning pass needs. next, and borderPlaces through it, work from the same
     * result, so the places that markObsolete keeps match the pieces that get built.
     */
    private static Planned planned(GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
        List<WallLevel> chain = chain(ctx, md);
        int target = targetIndex(md, chain);
        // which levels have a gate template
        boolean anyGate = false;
        // Math.max keeps the array size at 0 when the target is -1.
        boolean[] gate = new boolean[Math.max(0, target + 1)];
        for (int i = 0; i <= target; i++) {
            // A gate template is looked up per level, because each level builds its gate from its
            // own model.
            gate[i] = hasTemplate(ctx, md, inv, BuildingType.GATE, chain.get(i));
            anyGate |= gate[i];
        }
        // gate sides are only chosen when some level has a gate
        Set<String> gateSides = anyGate ? chooseGates(inv, md) : Set.of();
        List<List<Piece>> levels = new ArrayList<>();
        for (int i = 0; i <= target; i++) {
            // Every level gets the same gate sides as its list of all gates. A level without a
            // gate template plans neither a gate nor wall on those sides; see plan.
            levels.add(cachedPlan(inv, gateSides, chain.get(i), gate[i]));
        }
        return new Planned(chain, target, gateSides, levels);
    }

    /**
     * Brings saves of an older version onto the current conventions.
     */
    private static void migrate(CompoundTag md, CompoundTag builds, List<WallLevel> chain) {
        // The upgrade flag is folded into the automatic counter as at least one level up, then
        // dropped, so this step runs once.
        if (md.m_128471_("wallUpgrade")) {
            md.m_128405_("wallAuto", Math.max(1, md.m_128451_("wallAuto")));
            md.m_128473_("wallUpgrade");
        }
        // the legacy chunk style becomes a target on the second level of the chain
        if (getStyle(md) == STYLE_LEGACY_CHUNK && !chain.isEmpty()) {
            md.m_128405_("wallStyle", STYLE_LEVEL);
            // With a single-level chain, Math.min picks index 0 instead of 1.
            md.m_128359_("wallTarget", chain.get(Math.min(1, chain.size() - 1)).key());
        }
        // Key migration runs once per save. An empty chain postpones it, because the new keys need
        // the level keys of the chain.
        if (md.m_128451_("wallKeys") >= KEYS_VERSION || chain.isEmpty()) {
            return;
        }
        // Keys without a level map onto the first level, or onto the second one for pieces marked
        // that way; with a one-level chain both are the same level.
        String first = chain.get(0).key();
        String second = chain.get(Math.min(1, chain.size() - 1)).key();
        CompoundTag walls = md.m_128469_("walls");
        CompoundTag moved = new CompoundTag();
        Map<String, String> renamed = new HashMap<>();
        // Examples: a two-part key "A:B" becomes "A:B:g@<first>", "A:B:3" becomes "A:B:3@<first>",
        // and "A:B:c3" becomes "A:B:3@<second>". Keys of any other shape are left out of the new
        // map.
        for (String key : walls.m_128431_()) {
            if (key.indexOf('@') >= 0) {
                // keys that already carry a level are kept as they are
                if (!moved.m_128441_(key)) {
                    moved.m_128365_(key, walls.m_128469_(key));
                }
                continue;
            }
            String[] parts = key.split(":");
            String newKey;
            boolean better = false;
            if (parts.length == 2) {
                newKey = key + ":g@" + first; // two-part keys were gates
            } else if (parts.length == 3) {
                String rest = parts[2];
                better = rest.startsWith("c"); // a leading "c" marked a piece of the second level
                if (better) rest = rest.substring(1);
                newKey = parts[0] + ":" + parts[1] + ":" + rest + "@" + (better ? second : first);
            } else {
                continue;
            }
            renamed.put(key, newKey);
            // A second-level entry overwrites an entry that already landed on the same new key;
            // otherwise the first entry written wins.
            if (!moved.m_128441_(newKey) || better) {
                moved.m_128365_(newKey, walls.m_128469_(key));
            }
        }
        md.m_128365_("walls", moved);
        // running wall builds get their piece keys renamed as well
        for (String id : builds.m_128431_()) {
            CompoundTag build = builds.m_128469_(id);
            if (!build.m_128461_("type").equals("wall")) {
                continue;
            }
            StringBuilder keys = new StringBuilder();
            // Keys not found in renamed, such as ones that already carry a level, stay unchanged.
            for (String key : build.m_128461_("piece").split(";")) {
                if (keys.length() > 0) keys.append(';');
                keys.append(renamed.getOrDefault(key, key));
            }
            build.m_128359_("piece", keys.toString());
            builds.m_128365_(id, build);
        }
        // Marks the save as migrated, so later calls return right after the first checks.
        md.m_128405_("wallKeys", KEYS_VERSION);
    }

    /**
     * Decides the next wall action - a removal, a placement or the level progress.
     * {@code startReason}, when set, is the reason no new build may start now.
     */
    public static CompoundTag next(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                   CompoundTag builds, @Nullable String startReason, boolean mayStart,
                                   Map<Item, Integer> needs) {
        // The status carries "type", "state", "reason" and "arg", plus "started" when a build or
        // removal began in this call.
        CompoundTag status = new CompoundTag();
        status.m_128359_("type", "wall");
        int style = getStyle(md);
        if (style == STYLE_OFF) {
            md.m_128473_("gateKeys");
            return state(status, 3, "wall_off", "");
        }
        List<WallLevel> chain = chain(ctx, md);
        // Migration runs before any key of the walls map is read, so every later step sees
        // "place@level" keys.
        migrate(md, builds, chain);
        if (chain.isEmpty()) {
            md.m_128473_("gateKeys");
            // a switched off wall slot is reported apart from a missing template
            boolean off = false;
            // Looks through the chosen template slots for a WALL_BASE slot that is switched off.
            for (String slot : md.m_128469_("templates").m_128431_()) {
                if (TemplateSlot.type(slot) == BuildingType.WALL_BASE
                        && GovernorProduction.templateOff(md, slot)) {
                    off = true;
                }
            }
            return state(status, 3, off ? "template_none" : "no_template", "");
        }
        // The danger check runs before planning, so a raised wallAuto already moves the target in
        // this same call.
        checkDanger(inv, md);
        Planned planned = planned(ctx, md, inv);
        // the gates of the current plan
        ListTag gateKeys = new ListTag();
        // The gate keys of the current plan are published in "gateKeys" on each call, and cleared
        // when the wall is off or has no template.
        for (String gate : planned.gateSides()) {
            gateKeys.add(StringTag.m_129297_(gate));
        }
        md.m_128365_("gateKeys", gateKeys);
        CompoundTag walls = md.m_128469_("walls");
        // pieces no longer on the planned border are dropped or taken down
        markObsolete(walls, places(planned));
        // a higher level built over a place replaces the lower one
        markReplaced(walls);
        // water verdicts expire after some days
        recheckWater(walls, ctx.getDay());
        // The three updates run in this order: obsolete pieces first, so markReplaced and
        // recheckWater only see planned places, and water verdicts last. The changed map is then
        // written back.
        md.m_128365_("walls", walls);
        // pending removals come first
        CompoundTag removal = nextRemoval(ctx, md, inv, builds, walls, status, startReason, mayStart);
        // While any removal is pending or running, no new piece is started.
        if (removal != null) {
            return removal;
        }
        // the lowest level with an open piece decides - finishing level for level
        List<Piece> plan = null;
        WallLevel current = null;
        int built = 0;
        for (int i = 0; i <= planned.target(); i++) {
            List<Piece> pieces = planned.levels().get(i);
            int done = 0;
            for (Piece piece : pieces) {
                int s = walls.m_128469_(piece.key()).m_128451_("state");
                if (s == BUILT || s == REPLACED || s == WATER || coveredByHigher(walls, piece)) {
                    done++;
                }
            }
            if (done < pieces.size()) {
                plan = new ArrayList<>(pieces);
                current = planned.chain().get(i);
                built = done;
                break;
            }
        }
        // Every level up to the target is done: status 0 with reason "done".
        if (plan == null) {
            return state(status, 0, "done", "");
        }
        // Progress reads like "<material> <number> 12/40" for 12 done pieces out of 40 on the
        // current level.
        String progress = levelName(current) + " " + built + "/" + plan.size();
        boolean building = isBuilding(walls);
        if (startReason == null && mayStart) {
            // village houses in the way are cleared first
            CompoundTag clearing = VillageHouses.next(ctx, md, inv, builds, status, true, needs);
            // Clearing village houses that are in the way comes before starting any wall piece.
            if (clearing != null) {
                return clearing;
            }

            // pieces close to the anchor first
            BlockPos anchor = inv.anchor();
            // Orders pieces by the squared distance of their chunk from the anchor, then by side
            // index and segment, so equal distances still give a fixed order. plan is the mutable
            // copy from cachedPlan, so sorting it does not touch the cache.
            plan.sort(Comparator.comparingDouble((Piece p) -> {
                BlockPos mid = p.chunk().m_151394_(anchor.m_123342_());
                return mid.m_123331_(anchor);
            }).thenComparingInt(p -> p.side().m_122416_()).thenComparingInt(Piece::segment));
            String reason = "no_template";
            String arg = "";
            int tried = 0;
            // Only PLANNED pieces whose retry day has come and that no higher level covers are
            // tried. tried counts only these, so at most three are weighed per call; the fourth
            // eligible piece ends the round.
            for (Piece piece : plan) {
                CompoundTag entry = walls.m_128469_(piece.key());
                if (entry.m_128451_("state") != PLANNED || entry.m_128454_("skipUntil") > ctx.getDay()
                        || coveredByHigher(walls, piece)) {
                    continue;
                }
                if (tried++ >= PIECES_TRIED_PER_PLANNING) {
                    break;
                }
                List<Part> parts = new ArrayList<>();
                Slice slice = null;
                Integer baseY = null;
                // A gate takes the whole strip of its gate model, positions 0 to 15 of the chunk
                // side.
                if (piece.kind() == Kind.GATE) {
                    Strip strip = gateStrip(ctx, md, inv, piece.level());
                    if (strip == null) {
                        reason = "no_template";
                        continue;
                    }
                    slice = cutGate(piece, strip, 0, strip.length() - 1);
                    // a lower level built here fixes the height
                    Integer lower = lowerY(walls, piece);
                    // A gate standing on big water is marked WATER and left alone for
                    // WATER_RECHECK_DAYS before it is tried again.
                    if (slice != null && onWater(inv, slice, ownColumns(walls, List.of(piece)))) {
                        markWater(md, walls, piece, ctx.getDay());
                        continue;
                    }
                    // The ground check must still pass; where a lower level stands, its stored
                    // height then replaces the ground height.
                    baseY = slice == null ? null
                            : groundLevel(inv, slice, slice.nbt().m_128451_("height"),
                                    ownColumns(walls, List.of(piece)), MAX_HEIGHT_DIFFERENCE);
                    // otherwise the height stays close to the neighbouring pieces
                    baseY = baseY == null ? null : lower != null ? lower
                            : besideNeighbours(walls, Set.of(piece.key()), slice, baseY);
                    // The part's origin is the slice corner lifted to the chosen base height.
                    if (baseY != null) parts.add(new Part(piece.key(), slice.nbt(), slice.corner().m_175288_(baseY), slice.facing()));
                } else {
                    // Base pieces, corners and inner corners take a shape from their templates; a
                    // missing shape leaves the reason at "no_template".
                    Shape shape = shapeFor(ctx, md, inv, piece);
                    if (shape == null) {
                        reason = "no_template";
                        continue;
                    }
                    // height bounds both the room checked above the ground and the work-area box
                    // in groundLevel.
                    int height = shape.nbt().m_128451_("height");
                    // the ready base pieces of one chunk side are built together
                    List<Piece> group = side(plan, walls, piece, ctx.getDay());
                    // Stays null for a single piece, or when no group member has a lower level.
                    Integer groupLower = null;
                    // a group needs one common lower level height - otherwise the piece stands alone
                    if (group.size() > 1) {
                        // Null is a value of the set too, so a group where only some members have
                        // a lower level is split up as well. For example, lower heights {64, null}
                        // give size 2, and the piece is tried alone.
                        Set<Integer> lowers = new HashSet<>();
                        for (Piece member : group) lowers.add(lowerY(walls, member));
                        if (lowers.size() > 1) {
                            group = List.of(piece);
                        } else {
                            groupLower = lowers.iterator().next();
                        }
                    }
                    // Every member needs a slice that is not on water. The first member that fails
                    // stops the loop and leaves slices shorter than the group.
                    if (group.size() > 1) {
                        List<Slice> slices = new ArrayList<>();
                        for (Piece member : group) {
                            Slice s = place(member, shape);
                            if (s == null || onWater(inv, s, ownColumns(walls, List.of(member)))) {
                                break;
                            }
                            slices.add(s);
                        }
                        // A short slice list means the group cannot be joined: slice becomes null
                        // and the single-piece path below runs.
                        slice = slices.size() == group.size() ? join(slices) : null;
                        // A joined group allows only MERGE_HEIGHT_DIFFERENCE, 2 blocks, of ground
                        // spread, instead of the 6 allowed for a single piece.
                        baseY = slice == null ? null : groundLevel(inv, slice, height,
                                ownColumns(walls, group), MERGE_HEIGHT_DIFFERENCE);
                        // the whole group carries one base height
                        if (baseY != null) {
                            // The group's own keys are left out of the neighbour check, so its
                            // members do not pull on each other's height.
                            Set<String> keys = new HashSet<>();
                            for (Piece member : group) keys.add(member.key());
                            baseY = groupLower != null ? groupLower
                                    : besideNeighbours(walls, keys, slice, baseY);
                        }
                        // Each member keeps its own model and corner but gets the common base
                        // height, so the group is recorded as separate pieces under one build.
                        if (baseY != null) {
                            for (int i = 0; i < group.size(); i++) {
                                Slice s = slices.get(i);
                                parts.add(new Part(group.get(i).key(), s.nbt(), s.corner().m_175288_(baseY), s.facing()));
                            }
                        }
                    }
                    // Falls back to the single piece when the group was not used or failed; parts
                    // left from the group attempt are dropped.
                    if (baseY == null) {
                        parts.clear();
                        slice = place(piece, shape);
                        Map<Long, Integer> own = ownColumns(walls, List.of(piece));
                        Integer lower = lowerY(walls, piece);
                        if (slice != null && onWater(inv, slice, own)) {
                            markWater(md, walls, piece, ctx.getDay());
                            continue;
                        }
                        // The ground check must pass even where a lower level stands; its stored
                        // height then wins, so the new level rests on the old one.
                        baseY = slice == null ? null : groundLevel(inv, slice, height, own, MAX_HEIGHT_DIFFERENCE);
                        // a replacement keeps the height of the lower level at its place
                        baseY = baseY == null ? null : lower != null ? lower
                                : besideNeighbours(walls, Set.of(piece.key()), slice, baseY);
                        if (baseY != null) {
                            parts.add(new Part(piece.key(), slice.nbt(), slice.corner().m_175288_(baseY), slice.facing()));
                        }
                    }
                }
                // A piece without a site is delayed by three days through "skipUntil". Once
                // "wall_clearing" is set in this round, "no_site" does not overwrite it.
                if (slice == null || baseY == null) {
                    entry.m_128356_("skipUntil", ctx.getDay() + 3L);
                    walls.m_128365_(piece.key(), entry);
                    md.m_128365_("walls", walls);
                    // village houses standing on the site are marked for clearing
                    if (slice != null && markHouses(ctx, md, inv, piece, slice)) {
                        reason = "wall_clearing";
                    } else if (!reason.equals("wall_clearing")) {
                        reason = "no_site";
                    }
                    continue;
                }
                // the whole slice must be affordable - missing items are added to the needs
                Map<Item, Integer> missing = new LinkedHashMap<>();
                // costProblem fills missing with what is lacking. Those amounts are added to the
                // caller's needs, and the round ends blocked even if a later piece could have been
                // afforded.
                String[] cost = GovernorProduction.costProblem(ctx, inv.level, slice.nbt(), inv, missing);
                if (cost != null) {
                    for (Map.Entry<Item, Integer> e : missing.entrySet()) {
                        needs.merge(e.getKey(), e.getValue(), Integer::sum);
                    }
                    return blocked(status, building, progress, cost[0], cost[1]);
                }
                // The whole build shares this origin; for a group it is the corner of the joined
                // slice.
                BlockPos origin = slice.corner().m_175288_(baseY);
                // the governor has to reach the site first
                if (!GovernorWalk.ready(ctx, origin)) {
                    // While the governor walks, nothing is recorded, and the same piece is tried
                    // on a later call.
                    return blocked(status, building, progress, "governor_walking", "");
                }
                // The area takes the size and model of the whole slice, so a group is built as one
                // area.
                BuildArea area = GovernorProduction.createArea(inv.level, ctx, inv,
                        slice.width(), slice.nbt().m_128451_("height"), slice.depth(), slice.nbt(), false, true);
                // start marks each part BUILDING and records the build, but only after payment
                // succeeds.
                String[] unpaid = start(ctx, md, inv, builds, walls, parts, origin, slice.facing(), area, true);
                if (unpaid != null) {
                    return blocked(status, building, progress, unpaid[0], unpaid[1]);
                }
                GovernorProduction.addEvent(md, Component.m_237110_("chat.workers.governor.wall_started",
                        origin.m_123341_(), origin.m_123342_(), origin.m_123343_()));
                // "started" tells the caller that a build began in this call.
                status.m_128379_("started", true);
                return state(status, BUILDING, "wall_building", progress);
            }
            // nothing startable right now: blocked is only reported when no builder is at work either
            return blocked(status, building, progress, reason, arg);
        }
        // Without leave to start, a running build is reported first, then the blocking reason, and
        // otherwise status 4 "wall_later" with the progress.
        if (building) {
            return state(status, BUILDING, "wall_building", progress);
        }
        if (startReason != null) {
            return state(status, BUILT, startReason, "");
        }
        return state(status, 4, "wall_later", progress);
    }

    /** Marks a piece as standing on water; it is tried again after {@link #WATER_RECHECK_DAYS}. */
    private static void markWater(CompoundTag md, CompoundTag walls, Piece piece, long day) {
        // WATER pieces count as done for level progress. "skipUntil" is cleared because only
        // recheckWater decides when they come back.
        CompoundTag entry = walls.m_128469_(piece.key());
        entry.m_128405_("state", WATER);
        entry.m_128356_("waterDay", day);
        entry.m_128473_("skipUntil");
        walls.m_128365_(piece.key(), entry);
        md.m_128365_("walls", walls);
    }

    private static void recheckWater(CompoundTag walls, long day) {
        for (String key : walls.m_128431_()) {
            CompoundTag entry = walls.m_128469_(key);
            // Example: a piece marked on day 10 becomes PLANNED again on day 17 or later.
            if (entry.m_128451_("state") == WATER && day - entry.m_128454_("waterDay") >= WATER_RECHECK_DAYS) {
                entry.m_128405_("state", PLANNED);
                entry.m_128473_("waterDay");
                walls.m_128365_(key, entry);
            }
        }
    }

    /** Marks the village houses inside the footprint of a slice as blocking this piece. */
    private static boolean markHouses(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                      Piece piece, Slice slice) {
        // far is the opposite corner of the slice footprint; taking the min and max of both
        // corners gives the x/z rectangle whatever the facing.
        BlockPos corner = slice.corner();
        BlockPos far = corner.m_5484_(slice.facing(), slice.depth() - 1)
                .m_5484_(slice.facing().m_122427_(), slice.width() - 1);
        // The piece key is passed so the houses are tied to the piece they block.
        return VillageHouses.markBlocking(ctx, md, inv, piece.key(),
                Math.min(corner.m_123341_(), far.m_123341_()), Math.min(corner.m_123343_(), far.m_123343_()),
                Math.max(corner.m_123341_(), far.m_123341_()), Math.max(corner.m_123343_(), far.m_123343_()));
    }

    /** Clears the retry delay of the given pieces. */
    public static void retry(CompoundTag md, String pieceKeys) {
        // Called with the ';'-joined keys of a build; unknown keys are skipped, so no empty
        // entries are created.
        CompoundTag walls = md.m_128469_("walls");
        for (String key : pieceKeys.split(";")) {
            CompoundTag entry = walls.m_128469_(key);
            if (!entry.m_128456_()) {
                entry.m_128473_("skipUntil");
                walls.m_128365_(key, entry);
            }
        }
        md.m_128365_("walls", walls);
    }

    /** While a wall piece is being built, the building state wins over the blocking reason. */
    private static CompoundTag blocked(CompoundTag status, boolean building, String progress, String reason, String arg) {
        // While no builder is busy, the reason is reported with the BUILT state code.
        if (building) {
            return state(status, BUILDING, "wall_building", progress);
        }
        return state(status, BUILT, reason, arg);
    }

    /** The base pieces on the same chunk side, built together when all of them are ready to start. */
    private static List<Piece> side(List<Piece> plan, CompoundTag walls, Piece piece, long day) {
        // Corners, inner corners and gates are always built alone.
        if (piece.kind() != Kind.BASE) {
            return List.of(piece);
        }
        List<Piece> group = new ArrayList<>();
        // The piece itself matches this filter, so it is always part of its own group. Any other
        // segment of the same chunk side that is not PLANNED or is still delayed, for example one
        // already BUILT, keeps the piece on its own.
        for (Piece other : plan) {
            if (other.kind() != Kind.BASE || !other.chunk().equals(piece.chunk())
                    || !other.sides().equals(piece.sides())) {
                continue;
            }
            CompoundTag entry = walls.m_128469_(other.key());
            if (entry.m_128451_("state") != PLANNED || entry.m_128454_("skipUntil") > day) {
                // a neighbour that cannot start now keeps this piece on its own
                return List.of(piece);
            }
            group.add(other);
        }
        // Sorted by segment so that the slices and parts built in next line up with the group
        // list.
        group.sort(Comparator.comparingInt(Piece::segment));
        return group;
    }

    /**
     * A siege or a raid at the anchor raises the automatic wall level once per danger;
     * the event is only told in the automatic style.
     */
    private static void checkDanger(ClaimInventory inv, CompoundTag md) {
        // Danger means a siege of the claim or a raid found at the anchor.
        boolean danger = inv.claim.isUnderSiege || inv.level.m_8832_(inv.anchor()) != null;
        boolean before = md.m_128471_("wallDanger");
        md.m_128379_("wallDanger", danger);
        // Only the step from no danger to danger raises the counter, so a siege that lasts many
        // calls adds one level. The flag is stored on every call, so a later danger counts again
        // once this one has ended.
        if (danger && !before) {
            md.m_128405_("wallAuto", md.m_128451_("wallAuto") + 1);
            if (getStyle(md) == STYLE_AUTO) {
                GovernorProduction.addEvent(md, Component.m_264568_("chat.workers.governor.wall_upgrade",
                        "The claim is in danger: the wall will be reinforced."));
            }
        }
    }

    /**
     * Gives "<material> <number>" for the progress text.
     */
    private static String levelName(WallLevel level) {
        return level.material() + " " + level.number();
    }

    /**
     * A lower level is REPLACED while a higher level at the same place is built or building,
     * and gets back BUILT or PLANNED once that cover is gone. Running builds and removals are left alone.
     */
    private static void markReplaced(CompoundTag walls) {
        // Groups the keys of all levels by place; keys without a level are not considered.
        Map<String, List<String>> byPlace = new HashMap<>();
        for (String key : walls.m_128431_()) {
            if (levelOf(key) != null) {
                byPlace.computeIfAbsent(placeOf(key), k -> new ArrayList<>()).add(key);
            }
        }
        for (List<String> keys : byPlace.values()) {
            for (String key : keys) {
                WallLevel level = levelOf(key);
                boolean covered = false;
                for (String other : keys) {
                    // Another level at the same place covers this one when it is stronger and
                    // BUILT or BUILDING.
                    if (!other.equals(key) && WallLevel.ORDER.compare(levelOf(other), level) > 0) {
                        int s = walls.m_128469_(other).m_128451_("state");
                        if (s == BUILT || s == BUILDING) {
                            covered = true;
                        }
                    }
                }
                CompoundTag entry = walls.m_128469_(key);
                int state = entry.m_128451_("state");
                if (covered && state != REPLACED) {
                    // Running builds and removals keep their state even when covered.
                    if (state != BUILDING && state != REMOVE && state != REMOVING) {
                        entry.m_128405_("state", REPLACED);
                        walls.m_128365_(key, entry);
                    }
                } else if (!covered && state == REPLACED) {
                    // A piece with a stored model was built, so it returns to BUILT; otherwise it
                    // returns to PLANNED.
                    entry.m_128405_("state", entry.m_128441_("nbt") ? BUILT : PLANNED);
                    walls.m_128365_(key, entry);
                }
            }
        }
    }

    /** The base height of the highest lower level at this piece's place. */
    @Nullable
    private static Integer lowerY(CompoundTag walls, Piece piece) {
        // Reads the y of the stored origin of the entry that lowerEntry finds.
        CompoundTag lower = lowerEntry(walls, piece);
        return lower == null ? null : BlockPos.m_122022_(lower.m_128454_("origin")).m_123342_();
    }

    /** A higher level is built or building at this piece's place. */
    private static boolean coveredByHigher(CompoundTag walls, Piece piece) {
        // The same check as in markReplaced, for one piece; next uses it to count covered pieces
        // as done and to skip them when starting.
        String place = piece.place();
        for (String key : walls.m_128431_()) {
            if (!placeOf(key).equals(place)) {
                continue;
            }
            WallLevel level = levelOf(key);
            if (level != null && WallLevel.ORDER.compare(level, piece.level()) > 0) {
                int s = walls.m_128469_(key).m_128451_("state");
                if (s == BUILT || s == BUILDING) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The entry of the highest lower level at this piece's place that has a stored site. */
    @Nullable
    private static CompoundTag lowerEntry(CompoundTag walls, Piece piece) {
        // Scans the whole walls map for keys with the same place and a weaker level.
        String place = piece.place();
        CompoundTag best = null;
        WallLevel bestLevel = null;
        for (String key : walls.m_128431_()) {
            if (!placeOf(key).equals(place)) {
                continue;
            }
            WallLevel level = levelOf(key);
            // Keys without a level, and levels equal to or stronger than the piece's, are ignored.
            if (level == null || WallLevel.ORDER.compare(level, piece.level()) >= 0) {
                continue;
            }
            CompoundTag entry = walls.m_128469_(key);
            int s = entry.m_128451_("state");
            // only built, replaced or building entries with a stored site count
            if ((s != BUILT && s != REPLACED && s != BUILDING) || !entry.m_128441_("origin") || !entry.m_128441_("nbt")) {
                continue;
            }
            // The strongest of the weaker levels wins, so with three levels a new third level
            // rests on the second, not the first.
            if (bestLevel == null || WallLevel.ORDER.compare(level, bestLevel) > 0) {
                best = entry;
                bestLevel = level;
            }
        }
        return best;
    }

    /**
     * The planned pieces of one level, cached per claim and level until the claimed chunks or the gates change.
     */
    private static List<Piece> cachedPlan(ClaimInventory inv, Set<String> gateSides, WallLevel level, boolean gates) {
        // A cheap fingerprint of the claim: the chunk count times 4, plus 2 with gates, plus the
        // sum of the chunk longs times 31, then mixed with the hash of the gate set. Neither the
        // sum nor the set hash depends on iteration order, so the same claim always gives the same
        // key.
        long key = inv.claim.getClaimedChunks().size() * 4L + (gates ? 2 : 0);
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) {
            key += chunk.m_45588_() * 31L;
        }
        // the chosen gates are part of the cache key
        key = key * 31L + new TreeSet<>(gateSides).hashCode();
        // One cached plan per claim and level.
        String id = inv.claim.getUUID() + ":" + level.key();
        CachedPlan known = PLANS.get(id);
        if (known == null || known.key() != key) {
            // The stored list is an unmodifiable copy. The gate flag decides whether gate pieces
            // are planned, but all gate sides are always passed, so those sides never get base
            // pieces.
            known = new CachedPlan(key, List.copyOf(plan(inv, gates ? gateSides : Set.of(), gateSides, level)));
            PLANS.put(id, known);
        }
        // A fresh list is returned each time because next sorts it.
        return new ArrayList<>(known.pieces());
    }

    /** The position part of every planned piece. */
    private static Set<String> places(Planned planned) {
        // The union over all planned levels, so a place planned for any level is kept.
        Set<String> places = new HashSet<>();
        for (List<Piece> pieces : planned.levels()) {
            pieces.forEach(p -> places.add(p.place()));
        }
        return places;
    }

    /**
     * Runs the full planning, gate choice included, for callers outside next.
     */
    private static Set<String> borderPlaces(GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
        return places(planned(ctx, md, inv));
    }

    /** Pieces whose place is no longer planned: built ones are marked for removal, the rest dropped. */
    private static void markObsolete(CompoundTag walls, Set<String> places) {
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String key : new HashSet<>(walls.m_128431_())) {
            if (places.contains(placeOf(key))) {
                continue;
            }
            CompoundTag entry = walls.m_128469_(key);
            int s = entry.m_128451_("state");
            if (s == BUILDING || s == REMOVE || s == REMOVING) {
                continue; // running builds and removals are left alone
            }
            // A BUILT piece with its model is taken down by a builder and keeps that model for the
            // removal. PLANNED, REPLACED and WATER entries, and entries without a model, are
            // simply dropped.
            if (s == BUILT && !entry.m_128469_("nbt").m_128456_()) {
                entry.m_128405_("state", REMOVE);
                walls.m_128365_(key, entry);
            } else {
                walls.m_128473_(key);
            }
        }
    }

    /** Reports a running removal or starts the next one of the pieces marked REMOVE. */
    @Nullable
    private static CompoundTag nextRemoval(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                           CompoundTag builds, CompoundTag walls, CompoundTag status,
                                           @Nullable String startReason, boolean mayStart) {
        // Only one removal runs at a time: any REMOVING entry ends the method with the
        // "wall_removing" report.
        List<String> open = new ArrayList<>();
        for (String key : walls.m_128431_()) {
            int s = walls.m_128469_(key).m_128451_("state");
            if (s == REMOVING) {
                return state(status, BUILDING, "wall_removing", "");
            }
            if (s == REMOVE) {
                open.add(key);
            }
        }
        // null tells next to go on with building.
        if (open.isEmpty()) {
            return null;
        }
        // A blocking reason is reported with the BUILT state code before any removal starts.
        if (startReason != null) {
            return state(status, BUILT, startReason, "");
        }
        if (!mayStart) {
            return state(status, REMOVE, "wall_removing", "");
        }
        // Sorting the keys gives a fixed order of removals from one call to the next.
        Collections.sort(open);
        for (String key : open) {
            CompoundTag entry = walls.m_128469_(key);
            CompoundTag nbt = entry.m_128469_("nbt");
            // The stored origin and facing put the ground row exactly where the wall stands.
            BlockPos origin = BlockPos.m_122022_(entry.m_128454_("origin"));
            Direction facing = Direction.m_122407_(entry.m_128451_("facing"));
            // Pieces in unloaded chunks are passed over; when none is loaded, "not_loaded" is
            // reported.
            if (!inv.level.m_46749_(origin)) {
                continue;
            }
            // the governor has to reach the site first
            if (!GovernorWalk.ready(ctx, origin)) {
                return state(status, REMOVE, "governor_walking", "");
            }
            // cleared up to two blocks over the wall height
            int clear = nbt.m_128451_("height") + 2;
            // only the bottom layer is rebuilt, as natural ground
            CompoundTag ground = groundRow(nbt);
            // Example: a wall of height 7 gives clear 9 and an area 10 high, one ground layer plus
            // the cleared room.
            BuildArea area = GovernorProduction.createArea(inv.level, ctx, inv,
                    nbt.m_128451_("width"), 1 + clear, nbt.m_128451_("depth"), ground, false, true);
            // The clear height and the foundation flag are set on the area before the build is
            // started.
            area.clearHeight = clear;
            area.setFoundation(true);
            GovernorProduction.startBuild(inv.level, area, origin, facing);
            // When payment fails, the entry stays REMOVE and the unpaid reason is reported; the
            // entry only switches to REMOVING after payment.
            String[] unpaid = GovernorProduction.payStarted(ctx, area);
            if (unpaid != null) {
                return state(status, BUILT, unpaid[0], unpaid[1]);
            }
            entry.m_128405_("state", REMOVING);
            walls.m_128365_(key, entry);
            md.m_128365_("walls", walls);
            // The build record holds the single removed key, so onFinished drops the entry and
            // onCancelled returns it to REMOVE.
            CompoundTag build = new CompoundTag();
            build.m_128359_("type", "wall");
            build.m_128359_("piece", key);
            build.m_128356_("day", ctx.getDay());
            builds.m_128365_(area.m_20148_().toString(), build);
            GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.wall_removed",
                    "The old wall at %s, %s, %s is taken away, the claim grew",
                    origin.m_123341_(), origin.m_123342_(), origin.m_123343_()));
            status.m_128379_("started", true);
            return state(status, BUILDING, "wall_removing", "");
        }
        return state(status, REMOVE, "not_loaded", "");
    }

    /** The bottom layer of a wall model, with every non-natural block replaced by dirt. */
    private static CompoundTag groundRow(CompoundTag nbt) {
        // Keeps the model's width, depth and facing with a height of 1, so the ground row covers
        // the same footprint.
        CompoundTag out = new CompoundTag();
        out.m_128405_("width", nbt.m_128451_("width"));
        out.m_128405_("depth", nbt.m_128451_("depth"));
        out.m_128405_("height", 1);
        out.m_128359_("facing", nbt.m_128461_("facing"));
        ListTag blocks = new ListTag();
        CompoundTag dirt = NbtUtils.m_129202_(Blocks.f_50493_.m_49966_());
        // 10 is the NBT compound tag type, so only compound entries of "blocks" are read.
        for (Tag t : nbt.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) t;
            // Only the bottom layer, y == 0, is rebuilt; air blocks are left out.
            if (block.m_128451_("y") != 0) {
                continue;
            }
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), block.m_128469_("state"));
            if (state.m_60795_()) {
                continue;
            }
            CompoundTag copy = block.m_6426_();
            // Non-natural blocks get both the dirt state and the "block" name "minecraft:dirt", so
            // the row restores ground rather than wall.
            if (!SiteFinder.isNaturalGround(state)) {
                copy.m_128365_("state", dirt.m_6426_());
                copy.m_128359_("block", "minecraft:dirt");
            }
            blocks.add(copy);
        }
        out.m_128365_("blocks", blocks);
        return out;
    }

    /** Is a builder busy with one of this governor's wall pieces. */
    private static boolean isBuilding(CompoundTag walls) {
        // A single BUILDING entry anywhere in the walls map counts.
        for (String key : walls.m_128431_()) {
            if (walls.m_128469_(key).m_128451_("state") == BUILDING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes state, reason and arg into the same status compound and returns it, so callers can
     * return the call directly.
     */
    private static CompoundTag state(CompoundTag status, int state, String reason, String arg) {
        status.m_128405_("state", state);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
        return status;
    }

    /** A wall piece marked for removal or being taken down. */
    static boolean isRemoving(CompoundTag entry) {
        int state = entry.m_128451_("state");
        return state == REMOVE || state == REMOVING;
    }

    /** A build is done: removed pieces are dropped, built ones become BUILT. */
    public static void onFinished(CompoundTag md, String pieceKeys) {
        // Takes the ';'-joined keys of a build record; keys without an entry are ignored.
        CompoundTag walls = md.m_128469_("walls");
        for (String key : pieceKeys.split(";")) {
            CompoundTag entry = walls.m_128469_(key);
            if (!entry.m_128456_()) {
                // A finished removal drops the entry. Every other finished piece, repairs
                // included, becomes BUILT and keeps its model.
                if (entry.m_128451_("state") == REMOVING) {
                    walls.m_128473_(key);
                } else {
                    entry.m_128405_("state", BUILT);
                    walls.m_128365_(key, entry);
                }
            }
        }
        md.m_128365_("walls", walls);
    }

    /** Checks one built piece for missing blocks and starts its repair. */
    public static boolean startRepair(GovernorContext ctx, CompoundTag md, ClaimInventory inv, CompoundTag builds) {
        // obsolete pieces are sorted out first
        CompoundTag walls = md.m_128469_("walls");
        // An empty place set means nothing is planned, for example without a wall template.
        // markObsolete is skipped then, since it would mark every built piece for removal.
        Set<String> places = borderPlaces(ctx, md, inv);
        if (!places.isEmpty()) {
            markObsolete(walls, places);
        }
        md.m_128365_("walls", walls);
        List<String> builtKeys = new ArrayList<>();
        for (String key : walls.m_128431_()) {
            CompoundTag entry = walls.m_128469_(key);
            // Only BUILT pieces with a stored model can be compared with the world.
            if (entry.m_128451_("state") == BUILT && !entry.m_128469_("nbt").m_128456_()) {
                builtKeys.add(key);
            }
        }
        // No repair starts while a wall piece is being built.
        if (builtKeys.isEmpty() || isBuilding(walls)) {
            return false;
        }
        // one built piece is checked per call, in turn
        Collections.sort(builtKeys);
        // A round-robin index over the sorted keys; floorMod keeps it in range after pieces
        // vanish. Example: with 5 built pieces and a stored index of 7, the piece at index 2 is
        // checked and 3 is stored.
        int index = Math.floorMod(md.m_128451_("wallCheckIndex"), builtKeys.size());
        md.m_128405_("wallCheckIndex", index + 1);
        String key = builtKeys.get(index);
        CompoundTag entry = walls.m_128469_(key);
        CompoundTag nbt = entry.m_128469_("nbt");
        BlockPos origin = BlockPos.m_122022_(entry.m_128454_("origin"));
        Direction facing = Direction.m_122407_(entry.m_128451_("facing"));
        // A piece in an unloaded chunk is passed over; the index has already moved on.
        if (!inv.level.m_46749_(origin)) {
            return false;
        }
        int missing = countMissing(inv.level, nbt, origin, facing);
        // A complete piece ends the call.
        if (missing <= 0) {
            return false;
        }
        // Setting the index back means the same piece is checked again once the governor arrives.
        if (!GovernorWalk.ready(ctx, origin)) {
            // the same piece is checked again next time
            md.m_128405_("wallCheckIndex", index);
            return false;
        }
        // A repair rebuilds the whole stored model at its stored origin and facing.
        BuildArea area = GovernorProduction.createArea(inv.level, ctx, inv,
                nbt.m_128451_("width"), nbt.m_128451_("height"), nbt.m_128451_("depth"), nbt, false, false);
        // foundation false sets "wasBuilt" on the part, so a cancelled repair falls back to BUILT.
        if (start(ctx, md, inv, builds, walls, List.of(new Part(key, nbt, origin, facing)), origin, facing, area,
                false) != null) {
            return false;
        }
        GovernorProduction.addEvent(md, Component.m_237110_("chat.workers.governor.wall_repair",
                missing, origin.m_123341_(), origin.m_123342_(), origin.m_123343_()));
        return true;
    }

    /** How many of a model's blocks are missing in the world. */
    private static int countMissing(ServerLevel level, CompoundTag nbt, BlockPos origin, Direction facing) {
        // Only air in the world where the model has a block counts as missing; a different block
        // standing there does not.
        int width = nbt.m_128451_("width");
        Direction right = facing.m_122427_();
        int missing = 0;
        for (Tag t : nbt.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) t;
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), block.m_128469_("state"));
            if (state.m_60795_()) {
                continue;
            }
            // z steps along the facing, x is mirrored as width - 1 - x along the right-hand side,
            // and y goes up from the origin; join uses the same mapping.
            BlockPos pos = origin.m_5484_(facing, block.m_128451_("z"))
                    .m_5484_(right, width - 1 - block.m_128451_("x"))
                    .m_6630_(block.m_128451_("y"));
            if (level.m_8055_(pos).m_60795_()) {
                missing++;
            }
        }
        return missing;
    }

    /** Starts one build for all parts and records them as BUILDING; returns the unpaid reason or null. */
    @Nullable
    private static String[] start(GovernorContext ctx, CompoundTag md, ClaimInventory inv, CompoundTag builds,
                                  CompoundTag walls, List<Part> parts, BlockPos origin, Direction facing,
                                  BuildArea area, boolean foundation) {
        // The foundation flag is true for new pieces and false for repairs.
        area.setFoundation(foundation);
        area.setFillWater(true);
        GovernorProduction.startBuild(inv.level, area, origin, facing);
        // Payment comes before any entry changes, so an unpaid start leaves the pieces in their
        // former states.
        String[] unpaid = GovernorProduction.payStarted(ctx, area);
        if (unpaid != null) {
            return unpaid;
        }
        StringBuilder keys = new StringBuilder();
        for (Part part : parts) {
            CompoundTag entry = walls.m_128469_(part.key());
            entry.m_128405_("state", BUILDING);
            // a repair marks the piece as built before
            if (!foundation) {
                entry.m_128379_("wasBuilt", true);
            }
            // Origin, facing and model are stored per part; removal, repair, lowerEntry and
            // besideNeighbours read them back.
            entry.m_128356_("origin", part.origin().m_121878_());
            entry.m_128405_("facing", part.facing().m_122416_());
            entry.m_128365_("nbt", part.nbt());
            walls.m_128365_(part.key(), entry);
            if (keys.length() > 0) keys.append(';');
            keys.append(part.key());
        }
        md.m_128365_("walls", walls);
        // One build record covers all parts; its "piece" value lists their keys joined by ';'.
        CompoundTag build = new CompoundTag();
        build.m_128359_("type", "wall");
        build.m_128359_("piece", keys.toString());
        build.m_128356_("day", ctx.getDay());
        builds.m_128365_(area.m_20148_().toString(), build);
        return null;
    }

    /** Whatever the builder did not finish stays open - a removal goes back on the list. */
    public static void onCancelled(CompoundTag md, String pieceKeys) {
        // Takes the ';'-joined piece keys of the cancelled build.
        CompoundTag walls = md.m_128469_("walls");
        for (String key : pieceKeys.split(";")) {
            CompoundTag entry = walls.m_128469_(key);
            // A cancelled removal goes back to REMOVE, so nextRemoval starts it again.
            if (entry.m_128451_("state") == REMOVING) {
                entry.m_128405_("state", REMOVE);
                walls.m_128365_(key, entry);
            } else if (entry.m_128451_("state") == BUILDING) {
                // a piece that stood before falls back to BUILT, otherwise it is planned again
                entry.m_128405_("state", entry.m_128441_("nbt") && entry.m_128471_("wasBuilt") ? BUILT : PLANNED);
                if (entry.m_128451_("state") == PLANNED) {
                    // a piece that never stood keeps no stored site
                    entry.m_128473_("nbt");
                    entry.m_128473_("origin");
                    entry.m_128473_("facing");
                }
                // A piece lacking the model or the "wasBuilt" flag, such as a new piece, returns
                // to PLANNED; lowerEntry and besideNeighbours ignore PLANNED entries.
                walls.m_128365_(key, entry);
            }
        }
        md.m_128365_("walls", walls);
    }

    /** Splits every open chunk side into base pieces, corners, inner corners and gates of one level. */
    private static List<Piece> plan(ClaimInventory inv, Set<String> gateSides,
                                    Set<String> allGates, WallLevel level) {
        // border chunks per open side
        Map<Direction, List<ChunkPos>> bySide = new EnumMap<>(Direction.class);
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!inv.containsChunk(chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_())) {
                    bySide.computeIfAbsent(side, s -> new ArrayList<>()).add(chunk);
                }
            }
        }
        List<Piece> pieces = new ArrayList<>();
        // Every claimed chunk is checked on each horizontal side, and only sides whose neighbour
        // chunk is not claimed get wall.
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (inv.containsChunk(chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_())) {
                    continue;
                }
                // gateSides holds the gates this level builds, and allGates holds all chosen gate
                // sides. A gate side is never split into base pieces, so a level without a gate
                // template leaves it open.
                if (allGates.contains(chunk.m_45588_() + ":" + side)) {
                    if (gateSides.contains(chunk.m_45588_() + ":" + side)) {
                        pieces.add(new Piece(chunk, Kind.GATE, EnumSet.of(side), -1, level));
                    }
                    continue;
                }
                // North and south sides run along x, so their segments go from west to east; east
                // and west sides run along z, from north to south.
                boolean xRow = side == Direction.NORTH || side == Direction.SOUTH;
                Direction startEnd = xRow ? Direction.WEST : Direction.NORTH;
                Direction endEnd = xRow ? Direction.EAST : Direction.SOUTH;
                // CHUNK / PIECE gives four segments; only segments 0 and 3 have an end direction
                // where the border may turn.
                for (int segment = 0; segment < CHUNK / PIECE; segment++) {
                    Direction end = segment == 0 ? startEnd : segment == CHUNK / PIECE - 1 ? endEnd : null;
                    // An end segment whose end neighbour is not claimed is where the border turns,
                    // so no base piece is planned there.
                    boolean turn = end != null && !inv.containsChunk(
                            chunk.f_45578_ + end.m_122429_(), chunk.f_45579_ + end.m_122431_());
                    if (!turn) {
                        pieces.add(new Piece(chunk, Kind.BASE, EnumSet.of(side), segment, level));
                        continue;
                    }
                    // corners are planned from the north/south rows only, and not beside a gate
                    if (xRow && !allGates.contains(chunk.m_45588_() + ":" + end)) {
                        // Example: a chunk without north and west neighbours gets one CORNER with
                        // sides NORTH and WEST from its north side, while segment 0 of its west
                        // side adds nothing, so each corner is planned once.
                        pieces.add(new Piece(chunk, Kind.CORNER, EnumSet.of(side, end), -1, level));
                    }
                }
            }
            // Inner corners are checked for each of the four north/south and west/east pairs.
            for (Direction ns : new Direction[]{Direction.NORTH, Direction.SOUTH}) {
                for (Direction ew : new Direction[]{Direction.WEST, Direction.EAST}) {
                    if (!inv.containsChunk(chunk.f_45578_ + ns.m_122429_(), chunk.f_45579_ + ns.m_122431_())) {
                        continue;
                    }
                    if (!inv.containsChunk(chunk.f_45578_ + ew.m_122429_(), chunk.f_45579_ + ew.m_122431_())) {
                        continue;
                    }
                    // both neighbours claimed but the diagonal chunk not: an inner corner
                    if (!inv.containsChunk(chunk.f_45578_ + ew.m_122429_(), chunk.f_45579_ + ns.m_122431_())) {
                        // Example: with the north and west neighbours claimed but the north-west
                        // chunk not, an INNER piece with sides NORTH and WEST is added.
                        pieces.add(new Piece(chunk, Kind.INNER, EnumSet.of(ns, ew), -1, level));
                    }
                }
            }
        }
        return pieces;
    }

    /** Border chunks per open side, sorted along that side. */
    private static Map<Direction, List<ChunkPos>> borderSides(ClaimInventory inv) {
        // Uses the same border test as plan, grouped by open side.
        Map<Direction, List<ChunkPos>> bySide = new EnumMap<>(Direction.class);
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!inv.containsChunk(chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_())) {
                    bySide.computeIfAbsent(side, s -> new ArrayList<>()).add(chunk);
                }
            }
        }
        for (Map.Entry<Direction, List<ChunkPos>> entry : bySide.entrySet()) {
            Direction along = entry.getKey().m_122427_();
            // Sorted by each chunk's coordinate along its side, so the middle element of a list is
            // the middle chunk of that side.
            entry.getValue().sort(Comparator.comparingInt(c -> c.f_45578_ * along.m_122429_() + c.f_45579_ * along.m_122431_()));
        }
        return bySide;
    }

    /**
     * The gate pick per side - the player's gates where the side has any, otherwise one automatic gate
     * (unless switched off for that side) on the border chunk nearest to a road tile,
     * or the middle chunk of the side when no road is near.
     */
    static Set<String> chooseGates(ClaimInventory inv, CompoundTag md) {
        // Keys take the form "<chunk long>:<side name>", the same form plan and placeGate use.
        Set<String> gates = new HashSet<>();
        Map<Direction, List<ChunkPos>> bySide = borderSides(inv);
        CompoundTag player = md.m_128469_("playerGates");
        CompoundTag noAuto = md.m_128469_("noAutoGate");
        CompoundTag roads = md.m_128469_("roads");
        for (Map.Entry<Direction, List<ChunkPos>> entry : bySide.entrySet()) {
            Direction side = entry.getKey();
            boolean own = false;
            for (ChunkPos chunk : entry.getValue()) {
                String key = chunk.m_45588_() + ":" + side;
                // If a side has player gates, all of them are kept and no automatic gate is added
                // there.
                if (player.m_128441_(key)) {
                    gates.add(key);
                    own = true;
                }
            }
            // "noAutoGate" is keyed by side name, so opting out covers the whole side.
            if (own || noAuto.m_128441_(side.toString())) {
                continue;
            }
            // The default is the middle chunk: with 5 chunks on a side, index 2. 1024 is a squared
            // distance, so only road tiles within 32 blocks of an edge middle move the gate.
            ChunkPos best = entry.getValue().get(entry.getValue().size() / 2);
            double bestDistance = 1024.0;
            for (ChunkPos chunk : entry.getValue()) {
                double[] mid = sideMiddle(chunk, side);
                for (String key : roads.m_128431_()) {
                    // road tiles in state 3 are skipped
                    if (roads.m_128451_(key) == 3) {
                        continue;
                    }
                    long[] tile = RoadPlanner.parse(key);
                    // Distances run from the middle of the road tile to the middle of the chunk
                    // edge.
                    double dx = RoadPlanner.middle(tile[0]) - mid[0];
                    double dz = RoadPlanner.middle(tile[1]) - mid[1];
                    double d = dx * dx + dz * dz;
                    // Only a strictly closer tile moves the gate, so a tie keeps the chunk that
                    // comes first along the side.
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = chunk;
                    }
                }
            }
            gates.add(best.m_45588_() + ":" + side);
        }
        return gates;
    }

    /** The middle of a chunk's edge on the given side. */
    static double[] sideMiddle(ChunkPos chunk, Direction side) {
        // Example: for a chunk starting at x 32 and z 0, the east side gives x 40 + 7.5 = 47.5 and
        // z 8, the middle of its last block column.
        double x = chunk.m_45604_() + 8;
        double z = chunk.m_45605_() + 8;
        x += side.m_122429_() * 7.5;
        z += side.m_122431_() * 7.5;
        return new double[]{x, z};
    }

    /** Parses a gate key into its chunk and horizontal side; null when invalid. */
    @Nullable
    static Object[] parseGate(String key) {
        // The key needs a non-empty chunk part before the first ':'.
        int colon = key.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            // A chunk part that is not a number throws NumberFormatException, which gives null.
            ChunkPos chunk = new ChunkPos(Long.parseLong(key.substring(0, colon)));
            Direction side = Direction.m_122402_(key.substring(colon + 1));
            // Unknown names and vertical directions are rejected, because walls only face
            // horizontally.
            if (side == null || side.m_122434_().m_122478_()) {
                return null;
            }
            return new Object[]{chunk, side};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets a gate chosen by the player; returns the reason when it cannot be placed, null on success.
     */
    @Nullable
    static String placeGate(GovernorContext ctx, CompoundTag md, String arg) {
        // arg is a gate key in the form parseGate reads.
        Object[] gates = parseGate(arg);
        if (gates == null) {
            return "invalid";
        }
        ChunkPos chunk = (ChunkPos) gates[0];
        Direction side = (Direction) gates[1];
        if (getStyle(md) == STYLE_OFF) {
            return "wall_off";
        }
        // The inventory is collected here because the border check needs the claimed chunks.
        ClaimInventory inv = ClaimInventory.collect(ctx.getLevel(), ctx.getClaim(), ctx.getOwner());
        List<WallLevel> chain = chain(ctx, md);
        if (chain.isEmpty()) {
            return "no_wall";
        }
        // gates stand on the border - and only there
        if (!inv.containsChunk(chunk.f_45578_, chunk.f_45579_)
                || inv.containsChunk(chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_())) {
            // Reported when the chunk is not claimed, or when its neighbour on that side is
            // claimed.
            return "not_border";
        }
        // One level with a gate template is enough to accept the gate.
        boolean gate = false;
        for (WallLevel level : chain) {
            gate |= hasTemplate(ctx, md, inv, BuildingType.GATE, level);
        }
        if (!gate) {
            return "no_template";
        }
        CompoundTag gates2 = md.m_128469_("playerGates");
        // The stored value only marks presence; chooseGates looks at the key alone.
        gates2.m_128405_(chunk.m_45588_() + ":" + side, 1);
        md.m_128365_("playerGates", gates2);
        md.m_128379_("replan", true);
        return null;
    }

    /** Removes a player gate, or switches off the automatic gate of that side. */
    static boolean removeGate(CompoundTag md, String arg) {
        Object[] gate = parseGate(arg);
        if (gate == null) {
            return false;
        }
        // Builds the same "<chunk long>:<side>" key as chooseGates.
        String key = ((ChunkPos) gate[0]).m_45588_() + ":" + gate[1];
        CompoundTag manual = md.m_128469_("playerGates");
        if (manual.m_128441_(key)) {
            manual.m_128473_(key);
            md.m_128365_("playerGates", manual);
        } else {
            // Removing a gate that is not a player gate switches off the automatic gate for the
            // whole side, keyed by side name.
            CompoundTag opted = md.m_128469_("noAutoGate");
            opted.m_128405_(gate[1].toString(), 1);
            md.m_128365_("noAutoGate", opted);
        }
        md.m_128379_("replan", true);
        return true;
    }

    /** Whether a template exists for the type at this level. */
    private static boolean hasTemplate(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                       BuildingType type, WallLevel level) {
        return template(ctx, md, inv, type, level) != null;
    }

    /**
     * The template of a type at a level: the player's pick first, otherwise the fitting template
     * of that level slot, ranked by biome style and then by path.
     */
    @Nullable
    static TemplateInfo template(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                                 BuildingType type, WallLevel level) {
        TemplateIndex index = TemplateIndex.get();
        if (index == null) {
            return null;
        }
        // A switched-off slot of this type gives no template at any level.
        if (GovernorProduction.templateOff(md, type.getKey())) {
            return null;
        }
        // A player's choice for this type wins over every level.
        TemplateInfo own = chosen(ctx, md, type);
        if (own != null) {
            return own;
        }

        // Each level has its own slot for the type; a template must fit that slot and have a file
        // name that names a level.
        String slot = TemplateSlot.ofLevel(type, level);
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        BiomeStyle style = GovernorProduction.styleOf(inv.level, inv);
        TemplateInfo best = null;
        int bestRank = Integer.MAX_VALUE;
        for (TemplateInfo info : index.getByType(type, faction)) {
            if (!TemplateSlot.fits(info, slot) || WallLevel.ofFileName(info.name()) == null) {
                continue;
            }
            // Rank 0 is the claim's biome style, 1 a template without a style, 2 plains and 3 any
            // other style. The lower rank wins, and equal ranks go to the smaller path: a plains
            // template beats one of another biome, and "a/x" beats "b/x" at the same rank.
            int rank = info.style() == style ? 0 : info.style() == null ? 1
                    : info.style() == BiomeStyle.PLAINS ? 2 : 3;
            if (rank < bestRank || (rank == bestRank && best != null
                    && info.path().compareTo(best.path()) < 0)) {
                best = info;
                bestRank = rank;
            }
        }
        // with a pinned wall, any valid gate template is taken
        if (best == null && type == BuildingType.GATE && chosen(ctx, md, BuildingType.WALL_BASE) != null) {
            // This second pass drops the slot and file-name tests and takes any valid template of
            // the type, ranked the same way.
            for (TemplateInfo info : index.getByType(type, faction)) {
                if (!info.isValid() || info.type() != type) {
                    continue;
                }
                int rank = info.style() == style ? 0 : info.style() == null ? 1
                        : info.style() == BiomeStyle.PLAINS ? 2 : 3;
                if (rank < bestRank || (rank == bestRank && best != null
                        && info.path().compareTo(best.path()) < 0)) {
                    best = info;
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    /** Loads the template of a type at a level as a shape. */
    @Nullable
    private static Shape load(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
                              BuildingType type, WallLevel level, boolean corner) {
        TemplateInfo info = template(ctx, md, inv, type, level);
        // loadTemplate can give null, which makes the shape null as well.
        CompoundTag nbt = info == null ? null : GovernorProduction.loadTemplate(info);
        return nbt == null ? null : shape(nbt, corner);
    }

    /** The shape for a piece: inner and corner templates where available, the base wall otherwise. */
    @Nullable
    private static Shape shapeFor(GovernorContext ctx, CompoundTag md, ClaimInventory inv, Piece piece) {
        if (piece.kind() == Kind.INNER) {
            // Inner and corner templates are loaded as corners, so shape looks for two wall edges.
            Shape inner = load(ctx, md, inv, BuildingType.WALL_INNER, piece.level(), true);
            if (inner != null) {
                return inner;
            }
            // without an inner template, the column where the corner's walls meet is used
            Shape outer = shapeFor(ctx, md, inv, new Piece(piece.chunk(), Kind.CORNER, piece.sides(), -1, piece.level()));
            // The recursive call yields the corner template or, failing that, the base wall; its
            // meeting column becomes the inner piece.
            return outer == null ? null : meetingColumn(outer);
        }
        if (piece.kind() == Kind.CORNER) {
            Shape corner = load(ctx, md, inv, BuildingType.WALL_CORNER, piece.level(), true);
            if (corner != null) {
                return corner;
            }
        }
        // Corners fall back to the base wall, and place then covers only their north or south
        // side.
        return load(ctx, md, inv, BuildingType.WALL_BASE, piece.level(), false);
    }

    /** A template as a shape - the edge (or the pair of edges for a corner) with the most wall blocks carries the wall. */
    private static Shape shape(CompoundTag nbt, boolean corner) {
        // a single column is widened into a row
        if (nbt.m_128451_("width") == 1 && nbt.m_128451_("depth") == 1) {
            // A 1 x 1 column becomes a row 4 blocks long, one PIECE wide.
            nbt = basicRow(nbt, PIECE);
        }
        int width = nbt.m_128451_("width");
        int depth = nbt.m_128451_("depth");
        int[] counts = new int[4];
        // Only wall blocks, as isWallBlock judges them, are counted, and a block at a model corner
        // counts for both edges it lies on.
        for (Tag t : nbt.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) t;
            if (!isWallBlock(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), block.m_128469_("state")))) {
                continue;
            }
            int x = block.m_128451_("x");
            int z = block.m_128451_("z");
            if (z == 0) counts[FRONT]++;
            if (z == depth - 1) counts[BACK]++;
            if (x == width - 1) counts[LEFT]++;
            if (x == 0) counts[RIGHT]++;
        }
        if (!corner) {
            // The edge with the most wall blocks wins; on a tie the lower index stays, FRONT
            // first.
            int edge = 0;
            for (int e = 1; e < 4; e++) {
                if (counts[e] > counts[edge]) edge = e;
            }
            return new Shape(nbt, new int[]{edge});
        }
        // Only neighbouring edge pairs are compared, and a pair replaces the best only with a
        // strictly higher sum.
        int[] best = {FRONT, LEFT};
        for (int[] pair : new int[][]{{FRONT, RIGHT}, {BACK, LEFT}, {BACK, RIGHT}}) {
            if (counts[pair[0]] + counts[pair[1]] > counts[best[0]] + counts[best[1]]) {
                best = pair;
            }
        }
        return new Shape(nbt, best);
    }

    /** The column where a corner's walls meet, as a 4 x 4 piece. */
    private static Shape meetingColumn(Shape shape) {
        CompoundTag nbt = shape.nbt();
        int width = nbt.m_128451_("width");
        int depth = nbt.m_128451_("depth");
        // the column where the wall edges meet
        int x;
        int z;
        // For a corner shape, the column sits where its two wall edges meet; for a single-edge
        // shape, at one end of that edge.
        if (shape.edges().length >= 2) {
            Set<Integer> edges = new HashSet<>();
            for (int edge : shape.edges()) edges.add(edge);
            x = edges.contains(LEFT) ? width - 1 : 0;
            z = edges.contains(FRONT) ? 0 : depth - 1;
        } else {
            int edge = shape.edges()[0];
            x = edge == RIGHT ? 0 : width - 1;
            z = edge == BACK ? depth - 1 : 0;
        }
        CompoundTag out = header(nbt, PIECE, PIECE);
        ListTag blocks = new ListTag();
        for (Tag t : nbt.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) t;
            // All blocks of that column, at every height, move to x 3, z 0, where FRONT and LEFT
            // meet in a 4 x 4 piece, matching the edges returned.
            if (block.m_128451_("x") == x && block.m_128451_("z") == z) {
                CompoundTag copy = block.m_6426_();
                copy.m_128405_("x", PIECE - 1);
                copy.m_128405_("z", 0);
                blocks.add(copy);
            }
        }
        out.m_128365_("blocks", blocks);
        return new Shape(out, new int[]{FRONT, LEFT});
    }

    /** A column copied along the front row and down the last x column. */
    @SuppressWarnings("unused")
    private static CompoundTag cornerColumn(CompoundTag shape) {
        CompoundTag out = header(shape, PIECE, PIECE);
        ListTag blocks = new ListTag();
        for (int x = 0; x < PIECE; x++) {
            copyColumn(shape, blocks, x, 0);
        }
        for (int z = 1; z < PIECE; z++) {
            copyColumn(shape, blocks, PIECE - 1, z);
        }
        out.m_128365_("blocks", blocks);
        return out;
    }

    /** The wall strip of the gate model of a level. */
    @Nullable
    private static Strip gateStrip(GovernorContext ctx, CompoundTag md, ClaimInventory inv, WallLevel level) {
        // The gate template is chosen like any other type, so a pinned gate template applies here
        // too.
        TemplateInfo gate = template(ctx, md, inv, BuildingType.GATE, level);
        CompoundTag nbt = gate == null ? null : GovernorProduction.loadTemplate(gate);
        return nbt == null ? null : strip(nbt);
    }

    /** A gate model cropped to its wall rows along one edge. */
    private record Strip(CompoundTag nbt, int edge, int rows, int length) { }

    /** The wall strip of a gate model - null when the model is empty or not one chunk long. */
    @Nullable
    private static Strip strip(CompoundTag nbt) {
        int width = nbt.m_128451_("width");
        int depth = nbt.m_128451_("depth");
        // An empty footprint returns null before any array is sized.
        if (width <= 0 || depth <= 0) {
            return null;
        }
        // wall blocks above the ground layer per row and per column
        int[] perZ = new int[depth];
        int[] perX = new int[width];
        for (Tag t : nbt.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) t;
            int x = block.m_128451_("x");
            int z = block.m_128451_("z");
            // Blocks outside the footprint, and the ground layer at y <= 0, are left out of the
            // counts.
            if (x < 0 || x >= width || z < 0 || z >= depth || block.m_128451_("y") <= 0) {
                continue;
            }
            if (!isWallBlock(NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), block.m_128469_("state")))) {
                continue;
            }
            perZ[z]++;
            perX[x]++;
        }
        // the edge with the most wall blocks is the wall side
        int[] counts = {perZ[0], perZ[depth - 1], perX[width - 1], perX[0]};
        // counts follows the order FRONT, BACK, LEFT, RIGHT, so edge holds one of those indices;
        // ties keep the lower index.
        int edge = 0;
        for (int e = 1; e < 4; e++) {
            if (counts[e] > counts[edge]) edge = e;
        }
        boolean alongX = edge == FRONT || edge == BACK;
        int[] lines = alongX ? perZ : perX;
        int rows = 0;
        // Counts rows from the chosen edge inward up to the first row without wall blocks.
        // Example: a BACK edge with depth 7 and wall blocks in rows 6 and 5 but none in row 4
        // gives rows 2.
        for (int i = 0; i < lines.length; i++) {
            int line = switch (edge) {
                case BACK -> depth - 1 - i;
                case LEFT -> width - 1 - i;
                default -> i;
            };
            if (lines[line] == 0) {
                break;
            }
            rows++;
        }
        // At least one row is kept, even when the edge line itself has no wall blocks.
        rows = Math.max(1, rows);
        // The length runs along the wall edge: the width for FRONT or BACK, the depth otherwise.
        int length = alongX ? width : depth;
        // only gates exactly one chunk long fit
        if (length != CHUNK) {
            return null;
        }
        // The crop keeps only the wall rows at the chosen edge, with coordinates shifted to start
        // at 0.
        return switch (edge) {
            case BACK -> new Strip(crop(nbt, 0, depth - rows, width - 1, depth - 1), edge, rows, length);
            case LEFT -> new Strip(crop(nbt, width - rows, 0, width - 1, depth - 1), edge, rows, length);
            case RIGHT -> new Strip(crop(nbt, 0, 0, rows - 1, depth - 1), edge, rows, length);
            default -> new Strip(crop(nbt, 0, 0, width - 1, rows - 1), edge, rows, length);
        };
    }

    /** Whether a block belongs to the wall - no air, no natural ground, nothing that is free above. */
    private static boolean isWallBlock(BlockState state) {
        // SiteFinder decides what counts as natural ground and what counts as free above.
        return !state.m_60795_()
                && !SiteFinder.isNaturalGround(state)
                && !SiteFinder.isFreeAbove(state);
    }

    /** A footprint rectangle of a model. */
    private static CompoundTag crop(CompoundTag nbt, int x0, int z0, int x1, int z1) {
        // Bounds are inclusive; kept blocks are shifted so that x0, z0 becomes 0, 0, and y stays.
        // Example: crop(nbt, 0, 5, 15, 6) keeps rows 5 and 6 as a 16 x 2 model.
        CompoundTag out = new CompoundTag();
        out.m_128405_("width", x1 - x0 + 1);
        out.m_128405_("depth", z1 - z0 + 1);
        out.m_128405_("height", nbt.m_128451_("height"));
        out.m_128359_("facing", nbt.m_128461_("facing"));
        ListTag blocks = new ListTag();
        for (Tag t : nbt.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) t;
            int x = block.m_128451_("x");
            int z = block.m_128451_("z");
            if (x < x0 || x > x1 || z < z0 || z > z1) {
                continue;
            }
            CompoundTag copy = block.m_6426_();
            copy.m_128405_("x", x - x0);
            copy.m_128405_("z", z - z0);
            blocks.add(copy);
        }
        out.m_128365_("blocks", blocks);
        return out;
    }

    /** A single column repeated into a row of the given length. */
    private static CompoundTag basicRow(CompoundTag column, int length) {
        // Each of the length positions gets a full copy of the column, so the row keeps the
        // column's height.
        CompoundTag out = header(column, length, 1);
        ListTag blocks = new ListTag();
        for (int x = 0; x < length; x++) {
            copyColumn(column, blocks, x, 0);
        }
        out.m_128365_("blocks", blocks);
        return out;
    }

    /**
     * Copies height and facing from the source; the caller adds the blocks.
     */
    private static CompoundTag header(CompoundTag column, int width, int depth) {
        CompoundTag out = new CompoundTag();
        out.m_128405_("width", width);
        out.m_128405_("depth", depth);
        out.m_128405_("height", column.m_128451_("height"));
        out.m_128359_("facing", column.m_128461_("facing"));
        return out;
    }

    /**
     * Every block of the source is copied with the given x and z and its own y, so the source is
     * treated as a single column.
     */
    private static void copyColumn(CompoundTag column, ListTag out, int x, int z) {
        for (Tag t : column.m_128437_("blocks", 10)) {
            CompoundTag block = ((CompoundTag) t).m_6426_();
            block.m_128405_("x", x);
            block.m_128405_("z", z);
            out.add(block);
        }
    }

    /** A template and the edges that carry its wall. */
    private record Shape(CompoundTag nbt, int[] edges) { }

    /**
     * A model with its start corner (at y 0 until a base height is set), its facing, and the
     * model's width and depth.
     */
    private record Slice(CompoundTag nbt, BlockPos corner, Direction facing, int width, int depth) { }

    /** One piece's model with its build origin and facing. */
    private record Part(String key, CompoundTag nbt, BlockPos origin, Direction facing) { }

    /** The world side a model edge faces when the model is placed with the given facing. */
    private static Direction sideOf(int edge, Direction facing) {
        // FRONT faces away from the facing and BACK along it; LEFT and RIGHT use the facing's
        // right-hand direction.
        Direction right = facing.m_122427_();
        return switch (edge) {
            case FRONT -> facing.m_122424_();
            case LEFT -> right.m_122424_();
            case BACK -> facing;
            default -> right;
        };
    }

    /** Finds the facing that puts the shape's wall edges on the piece's sides, and the corner the model starts at. */
    @Nullable
    private static Slice place(Piece piece, Shape shape) {
        CompoundTag nbt = shape.nbt();
        int width = nbt.m_128451_("width");
        int depth = nbt.m_128451_("depth");
        // a shape with fewer wall edges than the piece has sides only covers the north or south side
        EnumSet<Direction> wanted = piece.sides();
        // Example: a CORNER piece with sides NORTH and WEST that only got the one-edge base shape
        // wants NORTH alone, so the base wall stands on the north row.
        if (shape.edges().length < wanted.size()) {
            wanted = EnumSet.noneOf(Direction.class);
            for (Direction d : piece.sides()) {
                if (d.m_122434_() == Direction.Axis.Z) wanted.add(d);
            }
        }
        // Tries the four facings until the shape's wall edges land exactly on the wanted sides.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            EnumSet<Direction> sides = EnumSet.noneOf(Direction.class);
            for (int edge : shape.edges()) {
                sides.add(sideOf(edge, facing));
            }
            if (!sides.equals(wanted)) {
                continue;
            }
            // A facing along x turns the model, so the depth becomes the x size and the width the
            // z size.
            int xSize = facing.m_122434_() == Direction.Axis.X ? depth : width;
            int zSize = facing.m_122434_() == Direction.Axis.X ? width : depth;
            ChunkPos chunk = piece.chunk();
            // Against a west or east side the model hugs that chunk edge; otherwise it starts at
            // its segment, so a chunk from x 32 with segment 2 starts at x 40. z0 follows the same
            // rule with north and south.
            int x0 = piece.sides().contains(Direction.WEST) ? chunk.m_45604_()
                    : piece.sides().contains(Direction.EAST) ? chunk.m_45608_() - xSize + 1
                    : chunk.m_45604_() + piece.segment() * PIECE;
            int z0 = piece.sides().contains(Direction.NORTH) ? chunk.m_45605_()
                    : piece.sides().contains(Direction.SOUTH) ? chunk.m_45609_() - zSize + 1
                    : chunk.m_45605_() + piece.segment() * PIECE;
            // corner turns the rectangle into the start corner this facing needs.
            BlockPos start = corner(x0, z0, x0 + xSize - 1, z0 + zSize - 1, facing, facing.m_122427_());
            return new Slice(nbt, start, facing, width, depth);
        }
        // null when no facing puts the edges on the wanted sides, which next treats as no site.
        return null;
    }

    /** Joins neighbouring slices of one facing into a single model. */
    private static Slice join(List<Slice> slices) {
        // All slices share one facing, because group members have the same sides and shape.
        Direction facing = slices.get(0).facing();
        Direction right = facing.m_122427_();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Slice s : slices) {
            // far is each slice's opposite corner, and the union rectangle spans all the slices.
            BlockPos far = s.corner().m_5484_(facing, s.depth() - 1).m_5484_(right, s.width() - 1);
            minX = Math.min(minX, Math.min(s.corner().m_123341_(), far.m_123341_()));
            maxX = Math.max(maxX, Math.max(s.corner().m_123341_(), far.m_123341_()));
            minZ = Math.min(minZ, Math.min(s.corner().m_123343_(), far.m_123343_()));
            maxZ = Math.max(maxZ, Math.max(s.corner().m_123343_(), far.m_123343_()));
        }
        BlockPos start = corner(minX, minZ, maxX, maxZ, facing, right);
        int xSize = maxX - minX + 1;
        int zSize = maxZ - minZ + 1;
        // Converted back into model width and depth for the facing.
        int width = facing.m_122434_() == Direction.Axis.X ? zSize : xSize;
        int depth = facing.m_122434_() == Direction.Axis.X ? xSize : zSize;
        CompoundTag out = header(slices.get(0).nbt(), width, depth);
        ListTag blocks = new ListTag();
        for (Slice s : slices) {
            for (Tag t : s.nbt().m_128437_("blocks", 10)) {
                CompoundTag block = ((CompoundTag) t).m_6426_();
                // Each block is first placed in the world as its slice places it, then measured
                // again from the joined start: along the right-hand side for x, mirrored as width
                // - 1 - along, and along the facing for z, with y unchanged.
                BlockPos pos = s.corner().m_5484_(facing, block.m_128451_("z")).m_5484_(right, s.width() - 1 - block.m_128451_("x"));
                int along = (pos.m_123341_() - start.m_123341_()) * right.m_122429_() + (pos.m_123343_() - start.m_123343_()) * right.m_122431_();
                int in = (pos.m_123341_() - start.m_123341_()) * facing.m_122429_() + (pos.m_123343_() - start.m_123343_()) * facing.m_122431_();
                block.m_128405_("x", width - 1 - along);
                block.m_128405_("z", in);
                blocks.add(block);
            }
        }
        out.m_128365_("blocks", blocks);
        return new Slice(out, start, facing, width, depth);
    }

    /** Cuts the blocks of the border positions from..to out of a gate model. */
    @Nullable
    private static Slice cutGate(Piece piece, Strip strip, int from, int to) {
        // from and to are positions along the chunk side, 0 to 15.
        CompoundTag nbt = strip.nbt();
        int width = nbt.m_128451_("width");
        int depth = nbt.m_128451_("depth");
        // the facing that puts the strip's wall edge on the piece side
        Direction side = piece.side();
        Direction facing = null;
        // Finds the facing that puts the strip's wall edge on the piece side, using the same
        // mapping as sideOf.
        for (Direction candidate : Direction.Plane.HORIZONTAL) {
            Direction candidateRight = candidate.m_122427_();
            Direction edgeSide = switch (strip.edge()) {
                case FRONT -> candidate.m_122424_();
                case LEFT -> candidateRight.m_122424_();
                case BACK -> candidate;
                default -> candidateRight;
            };
            if (edgeSide == side) {
                facing = candidate;
                break;
            }
        }
        // No match gives null, which next handles like a piece without a site.
        if (facing == null) {
            return null;
        }
        Direction right = facing.m_122427_();
        ChunkPos chunk = piece.chunk();
        boolean xRow = side == Direction.NORTH || side == Direction.SOUTH;
        // the wall rows lie at the outer edge of the chunk
        int rowMin = switch (side) {
            // South and east strips end at the chunk's last block, north and west strips start at
            // its first.
            case SOUTH -> chunk.m_45609_() - strip.rows() + 1;
            case WEST -> chunk.m_45604_();
            case EAST -> chunk.m_45608_() - strip.rows() + 1;
            default -> chunk.m_45605_();
        };
        int rowMax = rowMin + strip.rows() - 1;
        // sideMin is where the chunk side starts: x for north and south sides, z for east and west
        // ones.
        int sideMin = xRow ? chunk.m_45604_() : chunk.m_45605_();
        // the corner of the full chunk-wide strip
        BlockPos whole = xRow
                ? corner(sideMin, rowMin, sideMin + CHUNK - 1, rowMax, facing, right)
                : corner(rowMin, sideMin, rowMax, sideMin + CHUNK - 1, facing, right);
        boolean alongX = strip.edge() == FRONT || strip.edge() == BACK;
        int wholeAlong = xRow ? whole.m_123341_() : whole.m_123343_();
        // step is +1 or -1 and says which way model columns run along the chunk side under this
        // facing.
        int step = alongX ? (xRow ? right.m_122429_() : right.m_122431_())
                : (xRow ? facing.m_122429_() : facing.m_122431_());
        // Turns the side positions from and to into model indices; along x they are mirrored with
        // width - 1, matching how blocks are placed. For from 0 and to 15 the crop covers the
        // whole 16-long strip.
        int a = alongX ? width - 1 - (sideMin + from - wholeAlong) * step : (sideMin + from - wholeAlong) * step;
        int b = alongX ? width - 1 - (sideMin + to - wholeAlong) * step : (sideMin + to - wholeAlong) * step;
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        CompoundTag part = alongX ? crop(nbt, lo, 0, hi, depth - 1) : crop(nbt, 0, lo, width - 1, hi);
        // The start corner of just the cut range, so a partial cut is placed at its own spot on
        // the side.
        BlockPos start = xRow
                ? corner(sideMin + from, rowMin, sideMin + to, rowMax, facing, right)
                : corner(rowMin, sideMin + from, rowMax, sideMin + to, facing, right);
        return new Slice(part, start, facing, part.m_128451_("width"), part.m_128451_("depth"));
    }

    /** The corner of a rectangle from which a model placed with {@code facing} starts. */
    private static BlockPos corner(int minX, int minZ, int maxX, int maxZ, Direction facing, Direction right) {
        // A positive facing component picks the minimum and a negative one the maximum; on the
        // axis the facing does not move along, the right-hand direction decides the same way.
        // Example: a facing along +z whose right points to -x starts at (maxX, minZ).
        int x = facing.m_122429_() > 0 ? minX : facing.m_122429_() < 0 ? maxX : right.m_122429_() > 0 ? minX : maxX;
        int z = facing.m_122431_() > 0 ? minZ : facing.m_122431_() < 0 ? maxZ : right.m_122431_() > 0 ? minZ : maxZ;
        return new BlockPos(x, 0, z);
    }

    /** The columns covered by the lower level pieces at the given places, with their base height. */
    private static Map<Long, Integer> ownColumns(CompoundTag walls, List<Piece> pieces) {
        // Keyed by the column's x and z packed into one long, with the base height of the lower
        // piece as value.
        Map<Long, Integer> columns = new HashMap<>();
        for (Piece piece : pieces) {
            CompoundTag entry = lowerEntry(walls, piece);
            if (entry == null) {
                continue;
            }
            BlockPos origin = BlockPos.m_122022_(entry.m_128454_("origin"));
            Direction facing = Direction.m_122407_(entry.m_128451_("facing"));
            Direction right = facing.m_122427_();
            CompoundTag nbt = entry.m_128469_("nbt");
            for (int d = 0; d < nbt.m_128451_("depth"); d++) {
                for (int w = 0; w < nbt.m_128451_("width"); w++) {
                    BlockPos column = origin.m_5484_(facing, d).m_5484_(right, w);
                    // Where two pieces share a column, the one processed later overwrites the
                    // earlier one.
                    columns.put(ChunkPos.m_45589_(column.m_123341_(), column.m_123343_()), origin.m_123342_());
                }
            }
        }
        return columns;
    }

    /**
     * Keeps the base height within one block of the built or building pieces touching the slice;
     * when those limits conflict, their middle is taken.
     */
    private static int besideNeighbours(CompoundTag walls, Set<String> own, Slice slice, int baseY) {
        // Only BUILT or BUILDING entries with a stored site that are outside own and touch the
        // slice without overlapping it count, and each one at height y limits the result to y - 1
        // to y + 1. Example: neighbours at 64 and 67 give lo 66 and hi 65, so the middle, 65, is
        // taken; a single neighbour at 64 clamps a ground height of 70 to 65.
        int[] mine = footprint(slice.corner(), slice.facing(), slice.width(), slice.depth());
        int lo = Integer.MIN_VALUE;
        int hi = Integer.MAX_VALUE;
        for (String key : walls.m_128431_()) {
            if (own.contains(key)) {
                continue;
            }
            CompoundTag entry = walls.m_128469_(key);
            int state = entry.m_128451_("state");
            if ((state != BUILT && state != BUILDING) || !entry.m_128441_("origin") || !entry.m_128441_("nbt")) {
                continue;
            }
            CompoundTag nbt = entry.m_128469_("nbt");
            BlockPos origin = BlockPos.m_122022_(entry.m_128454_("origin"));
            int[] other = footprint(origin, Direction.m_122407_(entry.m_128451_("facing")),
                    nbt.m_128451_("width"), nbt.m_128451_("depth"));
            // Overlapping entries, such as other levels at the same place, are ignored; touching
            // means within one block on x and z, corners included.
            boolean overlaps = other[0] <= mine[2] && other[2] >= mine[0] && other[1] <= mine[3] && other[3] >= mine[1];
            boolean touches = other[0] <= mine[2] + 1 && other[2] >= mine[0] - 1
                    && other[1] <= mine[3] + 1 && other[3] >= mine[1] - 1;
            if (overlaps || !touches) {
                continue;
            }
            lo = Math.max(lo, origin.m_123342_() - 1);
            hi = Math.min(hi, origin.m_123342_() + 1);
        }
        if (lo > hi) {
            // The sum is taken as a long so that adding two large bounds cannot overflow.
            return (int) (((long) lo + hi) / 2);
        }
        // Without any neighbour, lo and hi stay at the int bounds and baseY passes through
        // unchanged.
        return Math.max(lo, Math.min(hi, baseY));
    }

    /** The x/z bounds {minX, minZ, maxX, maxZ} of a model placed at a corner with a facing. */
    private static int[] footprint(BlockPos corner, Direction facing, int width, int depth) {
        // Math.max keeps a zero size from moving the far corner backwards.
        BlockPos far = corner.m_5484_(facing, Math.max(0, depth - 1)).m_5484_(facing.m_122427_(), Math.max(0, width - 1));
        return new int[]{Math.min(corner.m_123341_(), far.m_123341_()), Math.min(corner.m_123343_(), far.m_123343_()),
                Math.max(corner.m_123341_(), far.m_123341_()), Math.max(corner.m_123343_(), far.m_123343_())};
    }

    /** Whether a column of the slice stands on a big body of water. */
    private static boolean onWater(ClaimInventory inv, Slice slice, Map<Long, Integer> ownColumns) {
        ServerLevel level = inv.level;
        Direction facing = slice.facing();
        Direction right = facing.m_122427_();
        // A fresh WaterBodies is made per call, and its isBig decides what counts as a big body of
        // water.
        SiteFinder.WaterBodies water = new SiteFinder.WaterBodies(level);
        for (int d = 0; d < slice.depth(); d++) {
            for (int w = 0; w < slice.width(); w++) {
                int cx = slice.corner().m_123341_() + facing.m_122429_() * d + right.m_122429_() * w;
                int cz = slice.corner().m_123343_() + facing.m_122431_() * d + right.m_122431_() * w;
                // an unloaded chunk stops the check without a water verdict
                if (!level.m_7232_(cx >> 4, cz >> 4)) {
                    return false;
                }
                // columns of an own lower piece are skipped
                if (ownColumns.containsKey(ChunkPos.m_45589_(cx, cz))) {
                    continue;
                }
                // The first column on big water ends the check with true.
                if (water.isBig(cx, cz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The median ground height under a site rectangle, or null when a chunk is not loaded, the ground
     * is unfit, the room above is blocked, the height spread is larger than {@code maxDifference}
     * or a work area overlaps the site. Columns of own lower pieces use their stored height.
     */
    @Nullable
    private static Integer groundLevel(ClaimInventory inv, Slice slice, int height,
                                       Map<Long, Integer> ownColumns, int maxDifference) {
        // Unpacks the slice into the corner, facing, right-hand side and size that the other
        // overload walks.
        return groundLevel(inv, slice.corner().m_123341_(), slice.corner().m_123343_(), slice.facing(),
                slice.facing().m_122427_(), slice.width(), slice.depth(), height, ownColumns, maxDifference);
    }

    /**
     * Walks every column of the rectangle, with width along the right-hand side and depth along
     * the facing, collects one ground height per column and takes the median. An unloaded chunk,
     * unfit ground, a blocked room above, too large a spread or an overlapping work area gives
     * null.
     */
    @Nullable
    private static Integer groundLevel(ClaimInventory inv, int x, int z, Direction facing, Direction right,
                                       int width, int depth, int height,
                                       Map<Long, Integer> ownColumns, int maxDifference) {
        ServerLevel level = inv.level;
        List<Integer> heights = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int d = 0; d < depth; d++) {
            for (int w = 0; w < width; w++) {
                int cx = x + facing.m_122429_() * d + right.m_122429_() * w;
                int cz = z + facing.m_122431_() * d + right.m_122431_() * w;
                // Any unloaded chunk gives null here, whereas onWater answers false in that case.
                if (!level.m_7232_(cx >> 4, cz >> 4)) {
                    return null;
                }
                Integer own = ownColumns.get(ChunkPos.m_45589_(cx, cz));
                // A column under an own lower piece takes the stored height without reading the
                // world.
                if (own != null) {
                    heights.add(own);
                    continue;
                }
                // The heightmap gives the first free y, so one below it is the top block.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) - 1;
                BlockState ground = level.m_8055_(pos.m_122178_(cx, y, cz));
                // a dry block lying on fluid: the block below is read instead
                if (ground.m_60819_().m_76178_() && (ground.m_60713_(Blocks.f_50196_) || ground.m_247087_())
                        && !level.m_8055_(pos.m_122178_(cx, y - 1, cz)).m_60819_().m_76178_()) {
                    y--;
                    ground = level.m_8055_(pos.m_122178_(cx, y, cz));
                }
                // steps down through blocks of the tag, not below the bottom of the world
                while (ground.m_204336_(BlockTags.f_13106_) && y > level.m_141937_()) {
                    y--;
                    ground = level.m_8055_(pos.m_122178_(cx, y, cz));
                }
                // dry ground must be natural
                if (ground.m_60819_().m_76178_() && !SiteFinder.isNaturalGround(ground)) {
                    return null;
                }
                // the room above the ground must be free, up to four blocks
                for (int up = 1; up <= Math.min(height, 4); up++) {
                    BlockState above = level.m_8055_(pos.m_122178_(cx, y + up, cz));
                    if (above.m_60819_().m_76178_() && !SiteFinder.isFreeAbove(above)) {
                        return null;
                    }
                }
                heights.add(y);
            }
        }
        Collections.sort(heights);
        // the median height, if the spread stays within maxDifference
        if (heights.isEmpty() || heights.get(heights.size() - 1) - heights.get(0) > maxDifference) {
            return null;
        }
        // For an even count the median is the upper middle: 63, 64, 65, 65 gives index 2, which is
        // 65.
        int baseY = heights.get(heights.size() / 2);
        // no work area may overlap the site
        AABB box = new AABB(new BlockPos(x, baseY, z)).m_82367_(new AABB(new BlockPos(x, baseY, z)
                .m_5484_(facing, depth - 1).m_5484_(right, width - 1).m_6630_(height - 1)));
        // Any work area of the claim that intersects this box rejects the site.
        for (AbstractWorkAreaEntity area : inv.areas) {
            if (area.getArea().m_82381_(box)) {
                return null;
            }
        }
        return baseY;
    }
}
