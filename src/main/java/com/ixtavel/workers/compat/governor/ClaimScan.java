/*
 * Builds and caches a coarse surface map of a claim inside a metadata tag, and answers queries
 * about it for later planning. update() keeps one entry per claimed chunk under scan/chunks, each
 * holding packed road tiles and rectangles of built, wall, field and water columns, plus a
 * scan/village entry built from village structure pieces found through bells. markDirty() queues
 * chunks for a fresh scan on the next update(). The public readers only decode what update()
 * stored, so they return empty results until it has run at least once.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Static-only helper; all persistent state lives in the caller's metadata tag, never in fields.
 */
public final class ClaimScan {

    private ClaimScan() {}

    /**
     * Road kinds stored in the low bits of a road entry; readTiles keeps the smaller kind per
     * tile, so PATH wins when a tile is seen as both.
     */
    public static final int PATH = 1;
    public static final int PAVED = 2;

    /**
     * A road entry's third int holds the kind in the low 4 bits and the column count above them;
     * PAVED with 3 columns is 2 | (3 << 4) = 50, and 50 & 15 = 2, 50 >> 4 = 3.
     */
    private static final int KIND_BITS = 4;

    private static final int KIND_MASK = (1 << KIND_BITS) - 1;

    /**
     * Limits first-time chunk scans per update() call; chunks already stored and marked dirty are
     * not limited.
     */
    private static final int NEW_CHUNKS_PER_PLANNING = 4;

    /**
     * Chunks rescanned per daily update, taken round-robin through a cursor saved under "rescan".
     */
    private static final int RESCANS_PER_DAY = 8;
    /**
     * Side length of a road tile in columns, so each tile covers 2x2 columns and counts at most 4
     * road columns.
     */
    private static final int ROAD_COLUMNS = 2;

    /**
     * Tiles with fewer road columns than this inside one chunk scan are not stored as roads.
     */
    private static final int MIN_BUILT_COLUMNS = 2;

    /**
     * Columns whose distance to an unclaimed chunk edge is 0 to 4 become walls instead of
     * buildings.
     */
    private static final int WALL_BAND = 5;

    /**
     * Stored data with a lower "version" is rescanned completely and its village entry rebuilt.
     */
    private static final int VERSION = 5;


    /**
     * Reconciles the cache with the claim's current chunk list and rescans what is stale. Entries
     * for chunks no longer claimed are removed first, so every query reads only claimed chunks.
     * The claimed-chunk set is passed to scanChunk so it can tell which edges face outside the
     * claim.
     */
    public static void update(ServerLevel level, RecruitsClaim claim, CompoundTag md, boolean daily) {
        CompoundTag scan = md.m_128469_("scan");
        CompoundTag chunkMap = scan.m_128469_("chunks");

        Set<String> claimedKeys = new HashSet<>();
        Set<Long> claimedPos = new HashSet<>();

        for (ChunkPos chunk : claim.getClaimedChunks()) {
            claimedKeys.add(Long.toString(chunk.m_45588_()));
            claimedPos.add(chunk.m_45588_());
        }

        // Iterates a copy because entries are removed from the same key set.
        for (String key : new HashSet<>(chunkMap.m_128431_())) {
            if (!claimedKeys.contains(key)) {
                chunkMap.m_128473_(key);
            }
        }

        // LinkedHashSet drops duplicate positions while keeping the stored order.
        Set<Long> dirty = new LinkedHashSet<>();

        for (long pos : scan.m_128467_("dirty")) {
            dirty.add(pos);
        }

        // After a format change every stored chunk is forced dirty and the village entry is
        // dropped, so both are rebuilt in the new layout during this call.
        if (scan.m_128451_("version") < VERSION) {
            for (String key : chunkMap.m_128431_()) {
                dirty.add(Long.parseLong(key));
            }
            scan.m_128473_("village");
            scan.m_128405_("version", VERSION);
        }

        int scanned = 0;

        for (ChunkPos chunk : claim.getClaimedChunks()) {
            boolean known = chunkMap.m_128441_(Long.toString(chunk.m_45588_()));

            // A stored chunk is skipped unless it is dirty; a new chunk is skipped once the
            // per-call cap is reached and gets its turn on a later call.
            if (known && !dirty.contains(chunk.m_45588_())) continue; // clean
            if (!known && scanned >= NEW_CHUNKS_PER_PLANNING) continue; // later
            // Chunks that fail this level check are left as they are and stay dirty, so they are
            // retried on a later call.
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue;

            chunkMap.m_128365_(Long.toString(chunk.m_45588_()), scanChunk(level, chunk, claimedPos));
            dirty.remove(chunk.m_45588_());
            // Only first-time scans count toward the cap; rescans of dirty chunks always run.
            if (!known) scanned++;
        }

        // Dirty positions that were not scanned, including unloaded ones, are written back for the
        // next call.
        scan.m_128365_("dirty", new LongArrayTag(new ArrayList<>(dirty)));

        if (daily) {
            List<ChunkPos> chunks = claim.getClaimedChunks();
            int cursor = scan.m_128451_("rescan");

            // Eight consecutive list positions starting at the saved cursor; with 3 chunks and
            // cursor 7 it visits 1, 2, 0, 1, 2, 0, 1, 2 and saves cursor 15.
            for (int i = 0; i < RESCANS_PER_DAY && !chunks.isEmpty(); i++) {
                // floorMod keeps the index in range even after the cursor grows past
                // Integer.MAX_VALUE and wraps negative.
                ChunkPos chunk = chunks.get(Math.floorMod(cursor++, chunks.size()));

                if (level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                    chunkMap.m_128365_(Long.toString(chunk.m_45588_()), scanChunk(level, chunk, claimedPos));
                }
            }

            scan.m_128405_("rescan", cursor);
        }

        scan.m_128365_("chunks", chunkMap);

        // The village entry is rebuilt daily, or at once when missing, such as after a version
        // change.
        if (daily || !scan.m_128441_("village")) {
            scan.m_128365_("village", scanVillages(level, claim));
        }

        md.m_128365_("scan", scan);
    }

    /**
     * Queues every chunk overlapped by the block rectangle x0..x1, z0..z1; it expects x0 <= x1 and
     * z0 <= z1, otherwise nothing is added.
     */
    public static void markDirty(CompoundTag md, int x0, int z0, int x1, int z1) {
        CompoundTag scan = md.m_128469_("scan");

        Set<Long> dirty = new LinkedHashSet<>();

        for (long pos : scan.m_128467_("dirty")) {
            dirty.add(pos);
        }

        // Arithmetic shift floors negative block coordinates, so x = -1 maps to chunk -1, not 0.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                dirty.add(ChunkPos.m_45589_(cx, cz));
            }
        }

        scan.m_128365_("dirty", new LongArrayTag(new ArrayList<>(dirty)));
        md.m_128365_("scan", scan);
    }

    /**
     * Returns the road kind per tile, keyed "tileX,tileZ", merging all chunk entries with the
     * village roads.
     */
    public static Map<String, Integer> roadTiles(CompoundTag md) {
        Map<String, Integer> tiles = new HashMap<>();
        CompoundTag scan = md.m_128469_("scan");
        CompoundTag chunks = scan.m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readTiles(chunks.m_128469_(key).m_128465_("roads"), tiles);
        }

        readTiles(scan.m_128469_("village").m_128465_("roads"), tiles);
        return tiles;
    }

    /**
     * Returns the largest column count seen per tile, keyed the same way as roadTiles.
     */
    public static Map<String, Integer> roadWeights(CompoundTag md) {
        Map<String, Integer> weights = new HashMap<>();
        CompoundTag scan = md.m_128469_("scan");
        CompoundTag chunks = scan.m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readWeights(chunks.m_128469_(key).m_128465_("roads"), weights);
        }

        readWeights(scan.m_128469_("village").m_128465_("roads"), weights);
        return weights;
    }

    private static void readWeights(int[] data, Map<String, Integer> weights) {
        for (int i = 0; i + 2 < data.length; i += 3) {
            // Upper bits of the packed value are the column count.
            int count = data[i + 2] >> KIND_BITS;

            // An entry with no count is weighted as a full 2x2 tile of 4.
            weights.merge(data[i] + "," + data[i + 1],
                    count == 0 ? 4 : count, Math::max);
        }
    }

    /**
     * Collects every rectangle to avoid when planning: scanned buildings, walls, fields, village
     * houses not cleared, and village farms not cleared.
     */
    public static List<int[]> obstacles(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        CompoundTag scan = md.m_128469_("scan");
        CompoundTag chunks = scan.m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readBoxes(chunks.m_128469_(key).m_128465_("boxes"), boxes);
        }

        boxes.addAll(wallBoxes(md));
        boxes.addAll(fieldBoxes(md));
        boxes.addAll(villageHouses(md));

        for (int[] farm : villageFarms(md)) {
            if (!VanillaFarms.isCleared(md, farm)) boxes.add(farm);
        }

        return boxes;
    }

    /**
     * Village structure boxes, minus those that VillageHouses.isCleared reports for this metadata.
     */
    public static List<int[]> villageHouses(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        readBoxes(md.m_128469_("scan").m_128469_("village")
                .m_128465_("boxes"), boxes);
        boxes.removeIf(b -> VillageHouses.isCleared(md, b));
        return boxes;
    }

    public static List<int[]> scannedBuildings(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        CompoundTag chunks = md.m_128469_("scan").m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readBoxes(chunks.m_128469_(key).m_128465_("boxes"), boxes);
        }

        return boxes;
    }

    public static List<int[]> wallBoxes(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        CompoundTag chunks = md.m_128469_("scan").m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readBoxes(chunks.m_128469_(key).m_128465_("walls"), boxes);
        }

        return boxes;
    }

    public static List<int[]> waterBoxes(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        CompoundTag chunks = md.m_128469_("scan").m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readBoxes(chunks.m_128469_(key).m_128465_("water"), boxes);
        }

        return boxes;
    }

    public static List<int[]> fieldBoxes(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        CompoundTag chunks = md.m_128469_("scan").m_128469_("chunks");

        for (String key : chunks.m_128431_()) {
            readBoxes(chunks.m_128469_(key).m_128465_("fields"), boxes);
        }

        return boxes;
    }

    public static List<int[]> villageFarms(CompoundTag md) {
        List<int[]> boxes = new ArrayList<>();
        readBoxes(md.m_128469_("scan").m_128469_("village")
                .m_128465_("farms"), boxes);
        return boxes;
    }

    /**
     * Entries are triples of tile x, tile z and packed value; any trailing partial triple is
     * ignored.
     */
    private static void readTiles(int[] data, Map<String, Integer> tiles) {
        for (int i = 0; i + 2 < data.length; i += 3) {
            String key = data[i] + "," + data[i + 1];
            tiles.merge(key, data[i + 2] & KIND_MASK, Math::min);
        }
    }

    /**
     * Entries are quadruples of min x, min z, max x, max z in block coordinates, inclusive on both
     * ends.
     */
    private static void readBoxes(int[] data, List<int[]> boxes) {
        for (int i = 0; i + 3 < data.length; i += 4) {
            boxes.add(new int[] {data[i], data[i + 1], data[i + 2], data[i + 3]});
        }
    }

    public static boolean isPath(BlockState state) {
        return state.m_60713_(Blocks.f_152481_);
    }

    /**
     * Road surface is the path block or any of the listed blocks; paving blocks count only if
     * isPath rejects them.
     */
    public static boolean isRoadSurface(BlockState state) {
        return isPath(state)
                || state.m_60713_(Blocks.f_50652_)
                || state.m_60713_(Blocks.f_50079_)
                || state.m_60713_(Blocks.f_50222_)
                || state.m_60713_(Blocks.f_50223_)
                || state.m_60713_(Blocks.f_50224_)
                || state.m_60713_(Blocks.f_50471_)
                || state.m_60713_(Blocks.f_220843_)
                || state.m_60713_(Blocks.f_220844_);
    }

    private static boolean isIce(BlockState state) {
        return state.m_204336_(BlockTags.f_13047_);
    }

    /**
     * Classifies each of the 256 surface columns of one chunk and returns the packed roads and
     * rectangle lists. Per-column arrays use index dx * 16 + dz.
     */
    private static CompoundTag scanChunk(ServerLevel level, ChunkPos chunk, Set<Long> claimed) {
        boolean[] built = new boolean[256];
        boolean[] field = new boolean[256];
        boolean[] water = new boolean[256];
        int[] wallSide = new int[256];
        Arrays.fill(wallSide, -1);
        // Reused per column; holds that column's distance to each chunk edge, indexed like open.
        int[] openDistance = new int[4];

        Direction[] sides = { Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST };

        boolean[] open = new boolean[4];

        // An edge is open when the neighbouring chunk on that side is not part of the claim.
        for (Direction side : sides) {
            open[side.m_122416_()] = !claimed.contains(
                    ChunkPos.m_45589_(chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_()));
        }
        Map<Long, int[]> tileCounts = new HashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = chunk.m_45604_() + dx;
                int wz = chunk.m_45605_() + dz;
                // Starts one block below the heightmap, at the topmost block of the column.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz) - 1;
                BlockState state = level.m_8055_(pos.m_122178_(wx, y, wz));

                // Steps down past blocks of the tested tag, but never below the level's lower
                // limit.
                while (state.m_204336_(BlockTags.f_13106_) && y > level.m_141937_()) {
                    state = level.m_8055_(pos.m_122178_(wx, --y, wz));
                }

                BlockState above = level.m_8055_(pos.m_122178_(wx, y + 1, wz));

                // Columns with a non-empty fluid state or ice fall to the water branch; all others
                // are sorted into road, field, or, if not natural ground with free space above,
                // wall or built.
                if (state.m_60819_().m_76178_() && !isIce(state)) {
                    if (isRoadSurface(state) && SiteFinder.isFreeAbove(above)) {
                        // Tile coordinates use floorDiv so negative columns group correctly: x =
                        // -3 and x = -4 share tile -2.
                        long tile = ChunkPos.m_45589_(Math.floorDiv(wx, ROAD_COLUMNS),
                                Math.floorDiv(wz, ROAD_COLUMNS));
                        int[] counts = tileCounts.computeIfAbsent(tile, t -> new int[2]);
                        // Index 0 counts path columns, index 1 counts other road surfaces.
                        counts[isPath(state) ? 0 : 1]++;
                    } else if (state.m_60713_(Blocks.f_50093_)) {
                        field[dx * 16 + dz] = true;
                    } else if (!(SiteFinder.isNaturalGround(state) && SiteFinder.isFreeAbove(above))) {
                        openDistance[Direction.SOUTH.m_122416_()] = 15 - dz;
                        openDistance[Direction.WEST.m_122416_()] = dx;
                        openDistance[Direction.NORTH.m_122416_()] = dz;
                        openDistance[Direction.EAST.m_122416_()] = 15 - dx;
                        int side = -1;

                        // nearest unclaimed edge within the wall band
                        for (int s = 0; s < 4; s++) {
                            // Picks the nearest open edge closer than WALL_BAND; e.g. dx = 2 with
                            // the west side open gives distance 2, so the column becomes a wall,
                            // while the same column with only the east side open (distance 13)
                            // counts as built.
                            if (open[s] && openDistance[s] < WALL_BAND
                                    && (side < 0 || openDistance[s] < openDistance[side])) side = s;
                        }

                        if (side >= 0) {
                            wallSide[dx * 16 + dz] = side;
                        } else {
                            built[dx * 16 + dz] = true;
                        }
                    }
                } else if (state.m_60819_().m_205070_(FluidTags.f_13131_) || isIce(state)) {
                    water[dx * 16 + dz] = true;
                }
            }
        }

        List<Integer> roads = new ArrayList<>();

        for (Map.Entry<Long, int[]> entry : tileCounts.entrySet()) {
            int[] counts = entry.getValue();

            // Counts here cover only this chunk, so a tile split across chunk borders is judged
            // per chunk.
            if (counts[0] + counts[1] < MIN_BUILT_COLUMNS) continue;

            // tile x, tile z, then kind in the low bits and column count above
            roads.add(ChunkPos.m_45592_(entry.getKey()));
            roads.add(ChunkPos.m_45602_(entry.getKey()));
            // The kind is PATH when path columns are at least half, so a 2-2 tie counts as PATH.
            roads.add((counts[0] >= counts[1] ? PATH : PAVED) | ((counts[0] + counts[1]) << KIND_BITS));
        }

        // Each layer drops isolated single columns before being merged into rectangles.
        removeSmall(built);
        List<Integer> boxes = new ArrayList<>();
        addRects(built, chunk, boxes);
        // Wall columns are flattened to a plain mask; the side that was chosen is not stored.
        boolean[] wall = new boolean[256];

        for (int i = 0; i < 256; i++) {
            wall[i] = wallSide[i] >= 0;
        }

        removeSmall(wall);
        List<Integer> walls = new ArrayList<>();
        addRects(wall, chunk, walls);
        removeSmall(field);
        List<Integer> fields = new ArrayList<>();
        addRects(field, chunk, fields);
        CompoundTag tag = new CompoundTag();
        tag.m_128408_("roads", roads);
        tag.m_128408_("boxes", boxes);
        tag.m_128408_("walls", walls);
        tag.m_128408_("fields", fields);
        removeSmall(water);
        List<Integer> waters = new ArrayList<>();
        addRects(water, chunk, waters);
        tag.m_128408_("water", waters);
        return tag;
    }

    /**
     * Flood fills 4-connected groups within the chunk and clears every group of one cell; groups
     * of two or more are kept whole.
     */
    private static void removeSmall(boolean[] cells) {
        boolean[] seen = new boolean[256];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        List<Integer> group = new ArrayList<>();

        for (int start = 0; start < 256; start++) {
            if (!cells[start] || seen[start]) continue;

            group.clear();
            queue.add(start);
            seen[start] = true;

            while (!queue.isEmpty()) {
                int i = queue.poll();
                group.add(i);
                int dx = i / 16;
                int dz = i % 16;

                for (int[] n : new int[][] {{dx + 1, dz}, {dx - 1, dz}, {dx, dz + 1}, {dx, dz - 1}}) {
                    if (n[0] < 0 || n[0] > 15 || n[1] < 0 || n[1] > 15) continue;

                    int j = n[0] * 16 + n[1];
                    if (!cells[j] || seen[j]) continue;

                    seen[j] = true;
                    queue.add(j);
                }
            }

            // Only singletons are removed; the threshold is not MIN_BUILT_COLUMNS.
            if (group.size() < 2) {
                for (int i : group) cells[i] = false;
            }
        }
    }

    /**
     * Greedily covers the set cells with rectangles and appends each as world min x, min z, max x,
     * max z. It scans cells in x-major order, extends each new rectangle along z as far as
     * possible, then along x while the whole z range stays set. For cells (0,0), (0,1), (1,0),
     * (1,1), (2,0) this gives (0,0)-(1,1) and then the single cell (2,0).
     */
    private static void addRects(boolean[] cells, ChunkPos chunk, List<Integer> out) {
        // Works on a copy so the caller's array is left unchanged.
        boolean[] left = cells.clone();

        for (int i = 0; i < 256; i++) {
            if (!left[i]) continue;

            int x0 = i / 16, z0 = i % 16;
            int z1 = z0;
            while (z1 + 1 < 16 && left[x0 * 16 + z1 + 1]) {
                z1++;
            }

            int x1 = x0;

            grow:
            while (x1 + 1 < 16) {
                for (int z = z0; z <= z1; z++) {
                    if (!left[(x1 + 1) * 16 + z]) break grow;
                }
                x1++;
            }

            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    left[x * 16 + z] = false;
                }
            }

            out.add(chunk.m_45604_() + x0);
            out.add(chunk.m_45605_() + z0);
            out.add(chunk.m_45604_() + x1);
            out.add(chunk.m_45605_() + z1);
        }
    }

    /**
     * Rebuilds village data from structure pieces around the claim's bells: hay piles and farm
     * houses become farm boxes, other non-street pieces become house boxes, and street pieces
     * become road tiles measured on the ground.
     */
    private static CompoundTag scanVillages(ServerLevel level, RecruitsClaim claim) {
        List<Integer> roads = new ArrayList<>();
        List<Integer> boxes = new ArrayList<>();
        List<Integer> farms = new ArrayList<>();

        // Identity set, because several bells can resolve to the same structure start and its
        // pieces should be recorded once.
        Set<StructureStart> done = Collections
                .newSetFromMap(new IdentityHashMap<>());

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (BlockPos bell : GovernorManager.findBells(level, claim)) {
            if (!level.m_46749_(bell)) continue;

            StructureStart start = level.m_215010_()
                    .m_220491_(bell, StructureTags.f_215889_);

            // Skips bells outside a valid structure of the tested tag, and starts already
            // processed.
            if (start == null || !start.m_73603_() || !done.add(start)) continue;

            for (StructurePiece piece : start.m_73602_()) {
                BoundingBox box = piece.m_73547_();
                // Only pool-based pieces have an element name; other pieces get an empty name and
                // are treated as houses.
                String name = piece instanceof PoolElementStructurePiece pool
                        ? pool.m_209918_().toString() : "";

                if (name.contains("pile_hay")) {
                    int[] pile = hayPile(level, pos, box);
                    // A hay pile with none of the tested block found near its centre adds nothing.
                    if (pile != null) for (int v : pile) farms.add(v);
                    continue;
                }

                if (name.contains("/houses/") && name.contains("farm")) {
                    farms.add(box.m_162395_());
                    farms.add(box.m_162398_());
                    farms.add(box.m_162399_());
                    farms.add(box.m_162401_());
                    continue;
                }

                if (!name.contains("/streets/")) {
                    boxes.add(box.m_162395_());
                    boxes.add(box.m_162398_());
                    boxes.add(box.m_162399_());
                    boxes.add(box.m_162401_());
                    continue;
                }

                // Street boxes are converted to road tiles with the same floorDiv grouping that
                // scanChunk uses.
                for (int tx = Math.floorDiv(box.m_162395_(), ROAD_COLUMNS);
                     tx <= Math.floorDiv(box.m_162399_(), ROAD_COLUMNS); tx++) {
                    for (int tz = Math.floorDiv(box.m_162398_(), ROAD_COLUMNS);
                         tz <= Math.floorDiv(box.m_162401_(), ROAD_COLUMNS); tz++) {
                        int columns = roadColumns(level, pos, tx, tz);

                        if (columns == 0) continue;

                        roads.add(tx);
                        roads.add(tz);
                        // Village road tiles are always stored as PATH, whatever surface was
                        // measured.
                        roads.add(PATH | (columns << KIND_BITS));
                    }
                }
            }
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128408_("roads", roads);
        tag.m_128408_("boxes", boxes);
        tag.m_128408_("farms", farms);
        return tag;
    }

    /**
     * Half-width of the search square around a hay piece's centre, giving 9 x 9 columns.
     */
    private static final int HAY_RADIUS = 4;

    @Nullable
    private static int[] hayPile(ServerLevel level, BlockPos.MutableBlockPos pos, BoundingBox box) {
        // Floor midpoint of the box: x bounds 10 and 15 give centre 12.
        int cx = (box.m_162395_() + box.m_162399_()) >> 1;
        int cz = (box.m_162398_() + box.m_162401_()) >> 1;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (int x = cx - HAY_RADIUS; x <= cx + HAY_RADIUS; x++) {
            for (int z = cz - HAY_RADIUS; z <= cz + HAY_RADIUS; z++) {
                if (!level.m_7232_(x >> 4, z >> 4)) continue;

                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;

                if (level.m_8055_(pos.m_122178_(x, y, z)).m_60713_(Blocks.f_50335_)) {
                    minX = Math.min(minX, x);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }

        if (minX == Integer.MAX_VALUE) return null;

        return new int[] {minX, minZ, maxX, maxZ};
    }

    /**
     * Counts how many of the tile's 2x2 columns have a road surface at their top block, from 0 to
     * 4; columns whose chunk fails the level check are not counted. Unlike scanChunk, it neither
     * steps down past tagged blocks nor checks the space above.
     */
    private static int roadColumns(ServerLevel level, BlockPos.MutableBlockPos pos, int tx, int tz) {
        int count = 0;

        for (int dx = 0; dx < ROAD_COLUMNS; dx++) {
            for (int dz = 0; dz < ROAD_COLUMNS; dz++) {
                int x = tx * ROAD_COLUMNS + dx;
                int z = tz * ROAD_COLUMNS + dz;

                if (!level.m_7232_(x >> 4, z >> 4)) continue;

                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;

                if (isRoadSurface(level.m_8055_(pos.m_122178_(x, y, z)))) count++;
            }
        }

        return count;
    }
}
