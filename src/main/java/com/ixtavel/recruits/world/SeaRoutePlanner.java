package com.ixtavel.recruits.world;

import com.ixtavel.recruits.Main;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Plans sea and land routes for recruits. The chunks along each leg are read in batches,
 * from disk off the tick thread where they are not loaded, and a grid search runs over
 * them; when no way is found the strip read around the leg is widened.
 *
 * <p>Requests run one at a time. A newer request from the same owner replaces any
 * older one still waiting or running.
 */
public final class SeaRoutePlanner {

    static final int CELL = 4; // blocks per grid cell
    static final int LAND_CELL = 8; // blocks per land grid cell
    static final int LAND_CLIMB = 8; // height difference a land step may climb
    private static final int BATCH = 96; // chunks requested at once
    private static final int[] WIDTHS = {96, 256, 512, 1024}; // strip widths tried in turn, in blocks
    private static final int MAX_CHUNKS = 40_000; // widest read one leg may do
    private static final int KEEP_CHUNKS = 48_000; // columns kept between legs
    private static final int LAND_REACH = 4; // start and arrival radius of a land search, in cells

    private static final int SNAP = 10; // how far a stand point looks for a free cell
    private static final int MAX_NODES = 300_000; // search effort cap
    private static final int SMOOTH_LOOK = 64; // nodes a corner may be cut over
    // How far beyond a ships clearance a cell still has to be free before it counts as
    // open.
    private static final double OPEN_EXTRA = 4.0;
    // Extra cost of entering a tight cell.
    private static final double TIGHT_COST = 1.0;
    private static final double HEURISTIC_WEIGHT = 1.2; // a touch greedy, bounded detour
    private static final double DIAGONAL = Math.sqrt(2.0);
    private static final int[][] NEIGHBOURS =
            {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private static final short[] UNKNOWN = new short[0]; // chunk not generated
    /**
     * The class values must stay non-zero, because the class caches read back 0 for a cell that
     * has not been worked out yet.
     */
    private static final byte BLOCKED = 1, TIGHT = 2, OPEN = 3;
    // Deepest water a land route may wade through.
    static final int MAX_WADE = 2;

    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private @Nullable Job running;

    /** One route request: its legs, the chunks it still has to read and the work along the way. */
    private static final class Job {
        final ServerLevel level;
        final UUID owner;
        final List<BlockPos> points;
        final boolean cycle;
        final long signature;
        final int depth;
        final int surface;
        final double radius;
        final Consumer<SeaRoute> done;

        final Long2ObjectOpenHashMap<short[]> columns = new Long2ObjectOpenHashMap<>();
        final int[][] legs;
        final boolean[] partial;
        final boolean[] ungenerated;
        final long started = System.currentTimeMillis();
        int leg;
        int stage; // index into WIDTHS
        int read; // chunks read from disk, for the log
        LongArrayList pending = new LongArrayList();
        int pendingAt;
        final boolean land;
        boolean cancelled;

        // How many blocks around the destination count as arrived. 0 means onto the
        // block the recruit asked for, which is also what cycles always get.
        int goalReach;

        Job(ServerLevel level, UUID owner, List<BlockPos> points, boolean cycle,
                long signature, int depth, double radius, int surface, boolean land,
                Consumer<SeaRoute> done) {
            this.level = level;
            this.land = land;
            this.owner = owner;
            this.points = points;
            this.cycle = cycle;
            this.signature = signature;
            this.depth = depth;
            this.radius = radius;
            this.surface = surface;
            this.done = done;
            // A cycle of n points has n legs, the last running from the final point back to the
            // first through to(). Fewer than two points give no legs, so the job finishes at once.
            int count = points.size() < 2 ? 0 : cycle ? points.size() : points.size() - 1;
            this.legs = new int[count][];
            this.partial = new boolean[count];
            this.ungenerated = new boolean[count];
        }

        BlockPos from() {
            return points.get(leg);
        }

        BlockPos to() {
            return points.get((leg + 1) % points.size());
        }
    }

    private record Found(int[] way, boolean reached, boolean widen, boolean ungenerated) {
    }

    /**
     * Request a route. Calling again for the same owner supersedes any previous, still
     * waiting or in flight.
     */
    public void request(ServerLevel level, UUID owner, List<BlockPos> points, boolean cycle,
            long signature, int depth, double radius, int surface, Consumer<SeaRoute> done) {
        request(level, owner, points, cycle, signature, depth, radius, surface, 0, done);
    }

    /**
     * Request a route. {@code goalReach} lets the final leg end anywhere within that many
     * blocks of the destination instead of insisting on the block itself.
     */
    public void request(ServerLevel level, UUID owner, List<BlockPos> points, boolean cycle,
            long signature, int depth, double radius, int surface, int goalReach,
            Consumer<SeaRoute> done) {
        if (running != null && running.owner.equals(owner)) {
            if (running.signature == signature) {
                return; // the same job is already on its way
            }
            // The old job keeps its slot until one of its callbacks sees the flag and calls
            // finish, so the new job waits in the queue until then.
            running.cancelled = true;
        }
        Iterator<Job> it = queue.iterator();
        while (it.hasNext()) {
            if (it.next().owner.equals(owner)) {
                it.remove();
            }
        }
        // Depth is held to 1..7, the range a stored column can reach. A depth of 0 would let dry
        // and unknown columns pass discFits.
        Job job = new Job(level, owner, List.copyOf(points), cycle, signature, Math.max(1, Math.min(7, depth)), Math.max(1.0, radius), surface, false, done);
        job.goalReach = cycle ? 0 : Math.max(0, goalReach);
        queue.add(job);
        next();
    }

    /** Same as {@link #request} but for land legs. Reading and searching are shared. */
    public void requestLand(ServerLevel level, UUID owner, List<BlockPos> points, boolean cycle,
            long signature, Consumer<SeaRoute> done) {
        if (running != null && running.owner.equals(owner)) {
            if (running.signature == signature) {
                return;
            }
            running.cancelled = true;
        }
        Iterator<Job> it = queue.iterator();
        while (it.hasNext()) {
            if (it.next().owner.equals(owner)) {
                it.remove();
            }
        }
        queue.add(new Job(level, owner, List.copyOf(points), cycle, signature, 0, 0, 0, true, done));
        next();
    }

    /**
     * At most one job runs; the rest wait until finish calls next.
     */
    private void next() {
        if (running != null) {
            return;
        }
        running = queue.poll();
        if (running != null) {
            startLeg(running);
        }
    }

    private void finish(Job job) {
        if (running == job) {
            running = null;
        }
        if (!job.cancelled) {
            Main.LOGGER.debug("Recruits travel: {} route of {} legs found in {} ms, {} chunks read", job.land ? "land" : "sea", job.legs.length, System.currentTimeMillis() - job.started, job.read);
            // A failing callback is logged so that next() still runs and the queue does not stall.
            try {
                job.done.accept(new SeaRoute(job.signature, job.legs, job.partial, job.ungenerated));
            } catch (RuntimeException e) {
                Main.LOGGER.error("Recruits travel: could not hand over a sea route", e);
            }
        }
        next();
    }

    private void startLeg(Job job) {
        // A leg given up in startLeg recurses straight into the next one, one call deeper per
        // skipped leg.
        if (job.cancelled || job.leg >= job.legs.length) {
            finish(job);
            return;
        }
        // The column cache is shared across legs. Once it grows past KEEP_CHUNKS it is dropped
        // whole, and the next strip reads everything again.
        if (job.columns.size() > KEEP_CHUNKS) {
            job.columns.clear();
        }
        job.stage = 0;
        if (!startStage(job)) {
            // too many chunks to read: give the leg up as partial
            job.legs[job.leg] = new int[0];
            job.partial[job.leg] = true;
            job.leg++;
            startLeg(job);
        }
    }

    private boolean startStage(Job job) {
        // Chunks already in job.columns are left out, so a wider stage only reads the ring it
        // adds.
        LongArrayList chunks = strip(job, WIDTHS[job.stage]);
        if (chunks.size() > MAX_CHUNKS) {
            return false;
        }
        job.pending = chunks;
        job.pendingAt = 0;
        readBatch(job);
        return true;
    }

    /** Only the chunks within {@code width} blocks of the straight line between the points. */
    private static LongArrayList strip(Job job, int width) {
        BlockPos a = job.from();
        BlockPos b = job.to();
        // Chunks are tested by their centre, so 12 blocks are added. That is just over the 8√2 ≈
        // 11.3 half-diagonal of a chunk, which takes in every chunk that reaches into the strip.
        double reach = width + 12.0;
        int minX = (Math.min(a.m_123341_(), b.m_123341_()) - width) >> 4;
        int maxX = (Math.max(a.m_123341_(), b.m_123341_()) + width) >> 4;
        int minZ = (Math.min(a.m_123343_(), b.m_123343_()) - width) >> 4;
        int maxZ = (Math.max(a.m_123343_(), b.m_123343_()) + width) >> 4;
        LongArrayList chunks = new LongArrayList();
        // Too large a box to walk: report it as over the limit straight away.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 2_560_000L) {
            chunks.size(MAX_CHUNKS + 1);
            return chunks;
        }
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                double px = cx * 16 + 8;
                double pz = cz * 16 + 8;
                if (distanceToSegment(px, pz, a.m_123341_(), a.m_123343_(), b.m_123341_(), b.m_123343_()) > reach) {
                    continue;
                }
                long key = ChunkPos.m_45589_(cx, cz);
                if (!job.columns.containsKey(key)) {
                    chunks.add(key);
                }
            }
        }
        return chunks;
    }

    private static double distanceToSegment(double x, double z, double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSqr = dx * dx + dz * dz;
        // t is clamped to the segment, so points beyond either end measure to that end, and a
        // zero-length leg measures to a.
        double t = lengthSqr < 1e-6 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / lengthSqr));
        return Math.hypot(ax + dx * t - x, az + dz * t - z);
    }

    private void readBatch(Job job) {
        while (true) {
            if (job.cancelled) {
                finish(job);
                return;
            }
            if (job.pendingAt >= job.pending.size()) {
                break;
            }
            int end = Math.min(job.pending.size(), job.pendingAt + BATCH);
            List<Long> keys = new ArrayList<>();
            List<CompletableFuture<short[]>> reads = new ArrayList<>();
            int minY = job.level.m_141937_();
            int height = job.level.m_141928_();
            int surface = job.surface;
            boolean land = job.land;
            // keys and reads only ever grow together, so index i of one matches index i of the
            // other.
            while (job.pendingAt < end) {
                long key = job.pending.getLong(job.pendingAt);
                int x = ChunkPos.m_45592_(key);
                int z = ChunkPos.m_45602_(key);
                LevelChunk loaded = job.level.m_7726_().m_7131_(x, z);
                if (loaded != null) {
                    job.columns.put(key, land ? landFromChunk(loaded, minY) : fromChunk(loaded, surface));
                } else {
                    keys.add(key);
                    // Not loaded: read the saved chunk from disk
                    reads.add(job.level.m_7726_().f_8325_.m_223454_(new ChunkPos(x, z))
                            .thenApply(tag -> land ? landFromTag(tag.orElse(null), minY, height)
                                    : fromTag(tag.orElse(null), minY, height, surface))
                            .exceptionally(error -> UNKNOWN));
                }
                job.pendingAt++;
            }
            if (!reads.isEmpty()) {
                job.read += reads.size();
                // allOf completes only after every read has, and each read turns its own failure
                // into UNKNOWN, so getNow below always finds a real value.
                CompletableFuture.allOf(reads.toArray(new CompletableFuture[0])).whenCompleteAsync((nothing, error) -> {
                    if (!job.level.m_7654_().m_18695_()) {
                        return; // only ever act on the server thread
                    }
                    for (int i = 0; i < keys.size(); i++) {
                        job.columns.put(keys.get(i), reads.get(i).getNow(UNKNOWN));
                    }
                    readBatch(job);
                }, job.level.m_7654_());
                return;
            }
        }
        if (job.cancelled) {
            finish(job);
            return;
        }
        search(job);
    }

    /** Water depth per column of a loaded chunk, 0 where the surface is not at {@code surface}. */
    private static short[] fromChunk(LevelChunk chunk, int surface) {
        short[] columns = new short[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Only columns whose top sits exactly at surface carry water. Every other column
                // keeps depth 0 and so never fits a ship.
                if (chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) + 1 != surface) {
                    continue;
                }
                int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
                columns[z * 16 + x] = (short) Mth.m_14045_(surface - floor, 0, 7);
            }
        }
        return columns;
    }

    /**
     * Land columns of a loaded chunk, packed as ground << 3 | depth, where depth is the
     * fluid above the ground capped at 7.
     */
    private static short[] landFromChunk(LevelChunk chunk, int minY) {
        short[] columns = new short[256];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
                int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
                int depth = Mth.m_14045_(top - floor, 0, 7);
                if (depth > 0 && !chunk.m_6425_(pos.m_122178_(chunk.m_7697_().m_45604_() + x, top - 1, chunk.m_7697_().m_45605_() + z)).m_205070_(FluidTags.f_13131_)) {
                    // 7 is above MAX_WADE, so such a column is never walkable.
                    depth = 7; // a fluid other than water is never waded through
                }
                // ground is stored relative to minY so it fits the 12 bits landColumn keeps.
                columns[z * 16 + x] = landColumn(top - depth - minY, depth);
            }
        }
        return columns;
    }

    /** As {@link #landFromChunk}, from the saved chunk tag. */
    private static short[] landFromTag(@Nullable CompoundTag tag, int minY, int height) {
        if (tag == null) {
            return UNKNOWN;
        }
        if (tag.m_128425_("Level", 10)) {
            tag = tag.m_128469_("Level");
            minY = 0;
            height = 1 << 8;
        }
        if (!tag.m_128461_("Status").endsWith("full")) {
            return UNKNOWN;
        }
        CompoundTag maps = tag.m_128469_("Heightmaps");
        long[] top = maps.m_128467_("MOTION_BLOCKING_NO_LEAVES");
        long[] floor = maps.m_128467_("OCEAN_FLOOR");
        int bits = Mth.m_14163_(height + 1);
        // Values never straddle two longs, so the top bits of each long go unused. needed is 256
        // values spread perLong to a long, rounded up: with 9 bits, perLong is 7 and needed is 37.
        int perLong = 64 / bits;
        int needed = (16 * 16 + perLong - 1) / perLong;
        // Any other length is not read, and the chunk counts as not generated.
        if (top.length != needed || floor.length != needed) {
            return UNKNOWN;
        }
        long mask = (1L << bits) - 1;
        short[] columns = new short[256];
        for (int i = 0; i < 256; i++) {
            int shift = i % perLong * bits;
            int topY = (int) (top[i / perLong] >> shift & mask);
            int floorY = (int) (floor[i / perLong] >> shift & mask);
            int depth = Mth.m_14045_(topY - floorY, 0, 7);
            if (depth > 0 && lavaAt(tag, i, topY - 1 + minY)) {
                depth = 7; // as in landFromChunk, lava is never waded through
            }
            // These heights are already counted from the heightmap's base, so no minY is taken
            // off, unlike in landFromChunk.
            columns[i] = landColumn(topY - depth, depth);
        }
        return columns;
    }

    /**
     * Whether the saved block of column i (z * 16 + x) at height y is lava, read from the palette
     * of the section that holds it. The older layout names the same keys with capitals.
     */
    private static boolean lavaAt(CompoundTag chunk, int i, int y) {
        boolean old = chunk.m_128441_("Sections");
        ListTag sections = chunk.m_128437_(old ? "Sections" : "sections", 10);
        for (int s = 0; s < sections.size(); s++) {
            CompoundTag section = sections.m_128728_(s);
            if (section.m_128451_("Y") != y >> 4) {
                continue;
            }
            CompoundTag states = old ? section : section.m_128469_("block_states");
            ListTag palette = states.m_128437_(old ? "Palette" : "palette", 10);
            long[] data = states.m_128467_(old ? "BlockStates" : "data");
            int entry = 0;
            // A palette of one entry stores no data. Otherwise each entry takes at least 4 bits
            // and, as in the heightmaps, never straddles two longs.
            if (palette.size() > 1) {
                int bits = Math.max(4, Mth.m_14163_(palette.size()));
                int perLong = 64 / bits;
                if (data.length != (4096 + perLong - 1) / perLong) {
                    return false;
                }
                int index = (y & 15) << 8 | i;
                entry = (int) (data[index / perLong] >> index % perLong * bits & (1L << bits) - 1);
            }
            return palette.m_128728_(entry).m_128461_("Name").equals("minecraft:lava");
        }
        return false;
    }

    private static short landColumn(int ground, int depth) {
        // ground is clamped to 12 bits and depth takes the low 3, so the result stays a positive
        // short: ground 70 with depth 2 packs to 70 << 3 | 2 = 562.
        return (short) (Mth.m_14045_(ground, 0, 4095) << 3 | depth);
    }

    /** Columns straight from the saved chunk tag, without the chunk ever being loaded. */
    private static short[] fromTag(@Nullable CompoundTag tag, int minY, int height, int surface) {
        if (tag == null) {
            return UNKNOWN;
        }
        if (tag.m_128425_("Level", 10)) {
            tag = tag.m_128469_("Level"); // older nbt layout
            minY = 0; // and its heightmap starts at 0
            height = 1 << 8;
        }
        if (!tag.m_128461_("Status").endsWith("full")) {
            return UNKNOWN; // not fully generated
        }
        CompoundTag maps = tag.m_128469_("Heightmaps");
        long[] top = maps.m_128467_("WORLD_SURFACE");
        long[] floor = maps.m_128467_("OCEAN_FLOOR");
        int bits = Mth.m_14163_(height + 1); // bits per value as the heightmap packs them
        int perLong = 64 / bits;
        int needed = (16 * 16 + perLong - 1) / perLong;
        if (top.length != needed || floor.length != needed) {
            return UNKNOWN;
        }
        long mask = (1L << bits) - 1;
        short[] columns = new short[256];
        for (int i = 0; i < 256; i++) {
            int shift = i % perLong * bits;
            // Columns whose top is not at surface are left at 0, as in fromChunk.
            if ((int) (top[i / perLong] >> shift & mask) + minY != surface) {
                continue;
            }
            int floorY = (int) (floor[i / perLong] >> shift & mask) + minY;
            columns[i] = (short) Mth.m_14045_(surface - floorY, 0, 7);
        }
        return columns;
    }

    private void search(Job job) {
        BlockPos from = job.from();
        BlockPos to = job.to();
        // Arriving in an area rather than on a block only applies to the final leg.
        int goalCells = job.leg == job.legs.length - 1 ? job.goalReach / CELL : 0;
        Search search = job.land
                ? new Search(new LandGrid(job.columns), LAND_REACH, 0)
                : new Search(new WaterGrid(job.columns, job.depth, job.radius), 0, goalCells);
        // The search runs off the server thread over job.columns. Nothing writes that map again
        // until this callback has run, since only one job runs at a time and the map is cleared
        // only in startLeg.
        CompletableFuture.supplyAsync(() -> search.find(from.m_123341_(), from.m_123343_(), to.m_123341_(), to.m_123343_()), Util.m_183991_()).whenCompleteAsync((found, error) -> {
            if (!job.level.m_7654_().m_18695_()) {
                return; // only ever act on the server thread
            }
            if (error != null) {
                Main.LOGGER.error("Recruits travel: route search failed", error);
            }
            if (job.cancelled) {
                finish(job);
                return;
            }
            boolean reached = found != null && found.reached();
            // Widening happens only while a wider width remains. If the wider strip is over
            // MAX_CHUNKS, the result in hand is kept.
            if (!reached && found != null && found.widen() && job.stage + 1 < WIDTHS.length) {
                job.stage++;
                if (startStage(job)) {
                    return;
                }
            }
            // found is null only when the search threw; the leg is then stored empty and partial.
            job.legs[job.leg] = found == null ? new int[0] : found.way();
            job.partial[job.leg] = !reached;
            // The search stopped near chunks that are not generated yet.
            job.ungenerated[job.leg] = !reached && found != null && found.ungenerated();
            job.leg++;
            startLeg(job);
        }, job.level.m_7654_());
    }

    /** The map a route search runs on. */
    private interface Grid {
        /** Real blocks per cell of this grid. */
        default int cell() {
            return CELL;
        }

        byte classOf(int cx, int cz);

        boolean canStep(int fromX, int fromZ, int toX, int toZ);

        /** Whether a chunk that is not generated was looked at. */
        boolean sawUngenerated();

        /** Whether a chunk that is not generated lies within {@code chunks} chunks of block (x, z). */
        boolean ungeneratedNear(int x, int z, int chunks);
    }

    /** Column data per chunk, with the last chunk looked up kept at hand. */
    private abstract static class Columns {
        private final Long2ObjectOpenHashMap<short[]> columns;
        private long lastChunk = Long.MIN_VALUE;
        private short[] lastColumns = UNKNOWN;
        private boolean ungenerated;

        Columns(Long2ObjectOpenHashMap<short[]> columns) {
            this.columns = columns;
        }

        /** The packed column at block (x, z), or -1 when its chunk is not known. */
        int column(int x, int z) {
            long chunk = ChunkPos.m_45589_(x >> 4, z >> 4);
            if (chunk != lastChunk) {
                lastChunk = chunk;
                short[] found = columns.get(chunk);
                // A chunk never read also gives -1, but only a length-0 entry, one read and found
                // not generated, sets the flag.
                if (found != null && found.length == 0) {
                    ungenerated = true;
                }
                lastColumns = found == null ? UNKNOWN : found;
            }
            // Masking with 15 gives the place in the chunk for negative coordinates too.
            return lastColumns.length == 0 ? -1 : lastColumns[(z & 15) * 16 + (x & 15)];
        }

        public boolean sawUngenerated() {
            return ungenerated;
        }

        public boolean ungeneratedNear(int x, int z, int chunks) {
            int cx = x >> 4;
            int cz = z >> 4;
            // This scans a square of (2·chunks + 1)² chunks, which is 25 for chunks 2.
            for (int i = -chunks; i <= chunks; i++) {
                for (int k = -chunks; k <= chunks; k++) {
                    short[] found = columns.get(ChunkPos.m_45589_(cx + i, cz + k));
                    if (found != null && found.length == 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** The water map read from surface columns. */
    private static final class WaterGrid extends Columns implements Grid {

        private static final double[][] OFFSETS = offsets();

        /**
         * This builds 7 by 7 = 49 offsets half a block apart within ±1.5 blocks, sorted nearest
         * first, so a cell's centre is tried before anything off it. Steps of 0.5 are exact in
         * binary, so the loop ends exactly at 1.5.
         */
        private static double[][] offsets() {
            List<double[]> list = new ArrayList<>();
            for (double x = -1.5; x <= 1.5; x += 0.5) {
                for (double z = -1.5; z <= 1.5; z += 0.5) {
                    list.add(new double[]{x, z});
                }
            }
            list.sort((a, b) -> Double.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
            return list.toArray(new double[0][]);
        }

        private final int depth;
        private final double tight;
        private final double open;
        private final Long2ByteOpenHashMap classes = new Long2ByteOpenHashMap();
        private final Long2ByteOpenHashMap fitAt = new Long2ByteOpenHashMap();

        WaterGrid(Long2ObjectOpenHashMap<short[]> columns, int depth, double radius) {
            super(columns);
            this.depth = depth;
            this.tight = radius;
            this.open = radius + OPEN_EXTRA;
        }

        public byte classOf(int cx, int cz) {
            long key = key(cx, cz);
            byte known = classes.get(key);
            if (known != 0) {
                return known;
            }
            double x = cx * CELL + CELL / 2.0;
            double z = cz * CELL + CELL / 2.0;
            byte cls = BLOCKED;
            // The first offset where the ship's disc fits decides the class. Its index, at most
            // 48, is kept for canStep.
            for (int i = 0; i < OFFSETS.length; i++) {
                double px = x + OFFSETS[i][0];
                double pz = z + OFFSETS[i][1];
                if (discFits(px, pz, tight)) {
                    cls = discFits(px, pz, open) ? OPEN : TIGHT;
                    fitAt.put(key, (byte) i);
                    break;
                }
            }
            classes.put(key, cls);
            return cls;
        }

        public boolean canStep(int fromX, int fromZ, int toX, int toZ) {
            // Two open cells have room beyond the clearance, so the line between them is not
            // sampled.
            if (classOf(fromX, fromZ) == OPEN && classOf(toX, toZ) == OPEN) {
                return true;
            }
            // Search only calls this between cells that are not blocked, so fitAt holds an entry
            // for both.
            double[] a = OFFSETS[fitAt.get(key(fromX, fromZ))];
            double[] b = OFFSETS[fitAt.get(key(toX, toZ))];
            double ax = fromX * CELL + CELL / 2.0 + a[0];
            double az = fromZ * CELL + CELL / 2.0 + a[1];
            double bx = toX * CELL + CELL / 2.0 + b[0];
            double bz = toZ * CELL + CELL / 2.0 + b[1];
            // The line is sampled about one block apart between the two fit points, whose own
            // discs are already known to fit. 5.6 blocks apart gives 6 steps and 5 inner samples.
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, bz - az)));
            for (int i = 1; i < steps; i++) {
                double t = (double) i / steps;
                if (!discFits(ax + (bx - ax) * t, az + (bz - az) * t, tight)) {
                    return false;
                }
            }
            return true;
        }

        /** Whether every column under a disc of {@code radius} at (x, z) is at least {@link #depth} deep. */
        private boolean discFits(double x, double z, double radius) {
            double radiusSqr = radius * radius;
            int minX = Mth.m_14107_(x - radius);
            int maxX = Mth.m_14107_(x + radius);
            int minZ = Mth.m_14107_(z - radius);
            int maxZ = Mth.m_14107_(z + radius);
            for (int bx = minX; bx <= maxX; bx++) {
                // nx and nz reach the nearest point of block (bx, bz), so a block counts when any
                // part of it lies inside the disc.
                double nx = Math.max(bx, Math.min(x, bx + 1)) - x;
                for (int bz = minZ; bz <= maxZ; bz++) {
                    double nz = Math.max(bz, Math.min(z, bz + 1)) - z;
                    // An unknown column reads -1, which is taken as 0 and is below every depth of
                    // 1 or more, so unread and ungenerated ground never counts as water.
                    if (nx * nx + nz * nz < radiusSqr && Math.max(0, column(bx, bz)) < depth) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /** The land map read from walkability columns. */
    private static final class LandGrid extends Columns implements Grid {
        private static final int ALL = 0xFF;

        private final Long2ByteOpenHashMap classes = new Long2ByteOpenHashMap();
        private final Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
        private final Long2IntOpenHashMap masks = new Long2IntOpenHashMap();

        LandGrid(Long2ObjectOpenHashMap<short[]> columns) {
            super(columns);
        }

        @Override
        public int cell() {
            return LAND_CELL;
        }

        public byte classOf(int cx, int cz) {
            long key = key(cx, cz);
            byte known = classes.get(key);
            if (known != 0) {
                return known;
            }
            // Bit k of rows stands for the row at z offset k, and bit i of lines for the line at x
            // offset i. A bit stays set only while every column on it is shallow enough to wade.
            int rows = ALL;
            int lines = ALL;
            boolean wading = false;
            int[] ground = new int[LAND_CELL * LAND_CELL];
            int n = 0;
            byte cls = OPEN;
            for (int i = 0; i < LAND_CELL; i++) {
                for (int k = 0; k < LAND_CELL; k++) {
                    int column = column(cx * LAND_CELL + i, cz * LAND_CELL + k);
                    if (column < 0) {
                        cls = BLOCKED;
                        // This only leaves the inner loop; the check below leaves the outer one.
                        break;
                    }
                    int depth = column & 7;
                    if (depth > MAX_WADE) {
                        rows &= ~(1 << k); //deep bits off, for both axes
                        lines &= ~(1 << i);
                    } else {
                        if (depth > 0) {
                            wading = true;
                        }
                        ground[n++] = column >> 3;
                    }
                }
                if (cls == BLOCKED) {
                    break;
                }
            }
            if (cls != BLOCKED) {
                // Every row and every line holding deep water leaves no straight way through. When
                // any bit is left, at least one full row or line of 8 wadeable columns was stored,
                // so n is at least 8 below.
                if ((rows | lines) == 0) {
                    cls = BLOCKED;
                } else if (wading || rows != ALL || lines != ALL) {
                    cls = TIGHT;
                }
            }
            if (cls != BLOCKED) {
                Arrays.sort(ground, 0, n);
                // The median ground height of the wadeable columns stands for the whole cell.
                heights.put(key, ground[n / 2]);
                // Rows go in the upper 8 bits and lines in the lower 8, so 0xFFFF means no column
                // is too deep.
                masks.put(key, (rows << LAND_CELL) | lines);
            }
            classes.put(key, cls);
            return cls;
        }

        public boolean canStep(int fromX, int fromZ, int toX, int toZ) {
            if (classOf(fromX, fromZ) == BLOCKED || classOf(toX, toZ) == BLOCKED) {
                return false;
            }
            long from = key(fromX, fromZ);
            long to = key(toX, toZ);
            boolean diagonal = fromX != toX && fromZ != toZ;
            int climb = Math.abs(heights.get(from) - heights.get(to));
            // The heights compared are cell medians, and a diagonal step may climb 10 instead of
            // 8.
            if (climb > LAND_CLIMB + (diagonal ? 2 : 0)) {
                return false;
            }
            if (diagonal) {
                // No cutting corners: both flanks dry, not just the two endpoints.
                return isDry(fromX, fromZ) && isDry(toX, toZ)
                        && isDry(toX, fromZ) && isDry(fromX, toZ);
            }
            int maskFrom = masks.get(from);
            int maskTo = masks.get(to);
            boolean alongX = fromX != toX;
            //Rows for a step along x, lines for a step along z
            int common = alongX ? maskFrom >> LAND_CELL & maskTo >> LAND_CELL
                    : maskFrom & maskTo & ALL;
            if (common == 0) {
                return false; //no shared line to walk along
            }
            //Some shared line has to meet at the border within one block of height.
            int edgeFrom = alongX ? (toX > fromX ? fromX * LAND_CELL + LAND_CELL - 1 : fromX * LAND_CELL)
                    : (toZ > fromZ ? fromZ * LAND_CELL + LAND_CELL - 1 : fromZ * LAND_CELL);
            int edgeTo = alongX ? (toX > fromX ? toX * LAND_CELL : toX * LAND_CELL + LAND_CELL - 1)
                    : (toZ > fromZ ? toZ * LAND_CELL : toZ * LAND_CELL + LAND_CELL - 1);
            // edgeFrom is the last column of the from cell facing the step and edgeTo the first of
            // the to cell, so a and b are neighbouring blocks across the border.
            for (int k = 0; k < LAND_CELL; k++) {
                if ((common & (1 << k)) == 0) {
                    continue;
                }
                int a = alongX ? column(edgeFrom, fromZ * LAND_CELL + k)
                        : column(fromX * LAND_CELL + k, edgeFrom);
                int b = alongX ? column(edgeTo, toZ * LAND_CELL + k)
                        : column(toX * LAND_CELL + k, edgeTo);
                if (a >= 0 && b >= 0 && Math.abs((a >> 3) - (b >> 3)) <= 1) {
                    return true;
                }
            }
            return false;
        }

        private boolean isDry(int cx, int cz) {
            if (classOf(cx, cz) == BLOCKED) {
                return false;
            }
            // Dry means no column deeper than MAX_WADE, not free of all water.
            return masks.get(key(cx, cz)) == 0xFFFF;
        }
    }

    private static final class Search {
        private final Grid grid;
        //Cells around the start seeded as reachable, and around the goal counted as arrived
        private final int reach;
        //Cells around the goal that count as arrived
        private final int goalReach;

        Search(Grid grid, int reach, int goalReach) {
            this.grid = grid;
            this.reach = reach;
            this.goalReach = goalReach;
        }

        /**
         * Weighted A* over grid cells. The way comes back in block coordinates and ends at the
         * goal, or at the explored cell nearest it.
         */
        Found find(int fromX, int fromZ, int toX, int toZ) {
            int[] start = snap(cellOf(fromX), cellOf(fromZ), SNAP);
            // A goal with no free cell near it is still aimed at, just not snapped.
            int[] goal = snap(cellOf(toX), cellOf(toZ), Math.max(SNAP, goalReach));
            if (start == null) {
                return new Found(new int[0], false, false, grid.sawUngenerated());
            }
            boolean goalInWater = goal != null;
            boolean area = goalReach > 0;
            // With an arrival area the raw goal cell is aimed at, so the area is centred on the
            // asked-for spot and not on a snapped cell.
            int gx = goalInWater && !area ? goal[0] : cellOf(toX);
            int gz = goalInWater && !area ? goal[1] : cellOf(toZ);
            int goalSqr = area ? goalReach * goalReach : 0;

            Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
            PriorityQueue<Node> queue = new PriorityQueue<>();
            Node first = new Node(start[0], start[1], null, 0, heuristic(start[0], start[1], gx, gz));
            nodes.put(key(first.x, first.z), first);
            queue.add(first);

            //Seed the free cells around the actual start as well, not only the snapped one.
            int sx = cellOf(fromX);
            int sz = cellOf(fromZ);
            int reachSqr = reach * reach;
            for (int i = -reach; i <= reach; i++) {
                for (int k = -reach; k <= reach; k++) {
                    // For water reach is 0, so only the start cell itself is tried, and it is
                    // skipped when it is already the snapped start.
                    if (i * i + k * k > reachSqr || classOf(sx + i, sz + k) == BLOCKED) {
                        continue;
                    }
                    long seedKey = key(sx + i, sz + k);
                    if (!nodes.containsKey(seedKey)) {
                        // Seeds start with g equal to their distance from the start cell and with
                        // no parent, so a way may begin at any of them.
                        Node seed = new Node(sx + i, sz + k, null, Math.sqrt(i * i + k * k), heuristic(sx + i, sz + k, gx, gz));
                        nodes.put(seedKey, seed);
                        queue.add(seed);
                    }
                }
            }

            Node closest = first;
            Node end = null;
            int expanded = 0;
            while (!queue.isEmpty() && expanded < MAX_NODES) {
                Node node = queue.poll();
                // An improved node leaves its old queue entry behind, marked closed, and that
                // entry is skipped here instead of being removed.
                if (node.closed) {
                    continue;
                }
                node.closed = true;
                expanded++;
                // closest is chosen by h alone, the explored cell nearest the goal, which is where
                // a partial way ends.
                if (node.h < closest.h) {
                    closest = node;
                }
                int dgx = node.x - gx;
                int dgz = node.z - gz;
                // For water with no goal area both radii are 0, so only the goal cell itself
                // counts as arrived.
                if ((node.x == gx && node.z == gz) || dgx * dgx + dgz * dgz <= Math.max(reachSqr, goalSqr)) {
                    end = node;
                    break;
                }
                for (int[] step : NEIGHBOURS) {
                    int nx = node.x + step[0];
                    int nz = node.z + step[1];
                    byte cls = classOf(nx, nz);
                    if (cls == BLOCKED) {
                        continue;
                    }
                    boolean diagonal = step[0] != 0 && step[1] != 0;
                    if (diagonal && (classOf(node.x + step[0], node.z) == BLOCKED
                            || classOf(node.x, node.z + step[1]) == BLOCKED)) {
                        continue; //no squeezing diagonally between two blocked corners
                    }
                    if (!grid.canStep(node.x, node.z, nx, nz)) {
                        continue;
                    }
                    //Entering a tight cell costs double.
                    double g = node.g + (diagonal ? DIAGONAL : 1) * (cls == TIGHT ? 2 : 1);
                    long key = key(nx, nz);
                    Node known = nodes.get(key);
                    // Closed nodes are never reopened.
                    if (known == null || (!known.closed && g < known.g)) {
                        if (known != null) {
                            known.closed = true;
                        }
                        Node better = new Node(nx, nz, node, g, heuristic(nx, nz, gx, gz));
                        nodes.put(key, better);
                        queue.add(better);
                    }
                }
            }

            boolean reached = end != null;
            //A wider strip only helps when the goal has a free cell and the search ran
            //out of cells rather than out of effort.
            boolean widen = !reached && goalInWater && expanded < MAX_NODES;
            int endX = closest.x * grid.cell() + grid.cell() / 2;
            // This takes the block at the cell's centre: water cell 5 is block 5 × 4 + 2 = 22.
            int endZ = closest.z * grid.cell() + grid.cell() / 2;
            // A missing chunk only counts when it lies near the spot the search stopped at.
            boolean ungenerated = !reached && grid.sawUngenerated() && grid.ungeneratedNear(endX, endZ, 2);
            return new Found(smooth(reached ? end : closest), reached, widen, ungenerated);
        }

        private int[] smooth(Node end) {
            List<Node> chain = new ArrayList<>();
            // The chain runs back to a node with no parent, either the snapped start or one of the
            // seeds.
            for (Node node = end; node != null; node = node.parent) {
                chain.add(node);
            }
            Collections.reverse(chain);
            //Two passes: the first pulls the path taut within a short look ahead, the
            //second over all of the remaining corners.
            List<Node> corners = pull(chain, SMOOTH_LOOK);
            corners = pull(corners, corners.size());
            int[] way = new int[corners.size() * 2];
            for (int i = 0; i < corners.size(); i++) {
                way[i * 2] = corners.get(i).x * grid.cell() + grid.cell() / 2;
                way[i * 2 + 1] = corners.get(i).z * grid.cell() + grid.cell() / 2;
            }
            return way;
        }

        /** Drops every corner that a clear straight line can skip, looking at most {@code look} nodes ahead. */
        private List<Node> pull(List<Node> chain, int look) {
            List<Node> corners = new ArrayList<>();
            corners.add(chain.get(0));
            int at = 0;
            while (at < chain.size() - 1) {
                int next = at + 1;
                // The farthest node is tried first, so each corner jumps as far as a clear line
                // allows. With no clear line it falls back to the very next node.
                for (int j = Math.min(chain.size() - 1, at + look); j > at + 1; j--) {
                    if (isClear(chain.get(at), chain.get(j))) {
                        next = j;
                        break;
                    }
                }
                corners.add(chain.get(next));
                at = next;
            }
            return corners;
        }

        /** Whether a straight line between two cells only crosses cells the grid can step through. */
        private boolean isClear(Node a, Node b) {
            double ax = a.x + 0.5;
            double az = a.z + 0.5;
            double dx = b.x - a.x;
            double dz = b.z - a.z;
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) * 2));
            int lastX = a.x;
            int lastZ = a.z;
            for (int i = 1; i <= steps; i++) {
                double t = (double) i / steps;
                // Every cell entered on the way is checked.
                int cx = (int) Math.floor(ax + dx * t);
                int cz = (int) Math.floor(az + dz * t);
                if (classOf(cx, cz) == BLOCKED) {
                    return false;
                }
                // Consecutive cells may be diagonal neighbours, so the grid's own step rule is
                // applied to every change of cell.
                if ((cx != lastX || cz != lastZ) && !grid.canStep(lastX, lastZ, cx, cz)) {
                    return false;
                }
                lastX = cx;
                lastZ = cz;
            }
            return true;
        }

        /** The nearest cell that is not blocked within {@code rings} rings of (cx, cz), or null. */
        private @Nullable int[] snap(int cx, int cz, int rings) {
            for (int ring = 0; ring <= rings; ring++) {
                int[] best = null;
                int bestSqr = Integer.MAX_VALUE;
                for (int i = -ring; i <= ring; i++) {
                    for (int k = -ring; k <= ring; k++) {
                        // Only cells on the ring's edge are looked at, by Chebyshev distance.
                        // Within a ring the smallest Euclidean distance wins, and the earliest
                        // cell wins a tie.
                        if (Math.max(Math.abs(i), Math.abs(k)) != ring) {
                            continue;
                        }
                        int sqr = i * i + k * k;
                        if (sqr < bestSqr && classOf(cx + i, cz + k) != BLOCKED) {
                            best = new int[]{cx + i, cz + k};
                            bestSqr = sqr;
                        }
                    }
                }
                if (best != null) {
                    return best;
                }
            }
            return null;
        }

        private byte classOf(int cx, int cz) {
            return grid.classOf(cx, cz);
        }

        private static double heuristic(int x, int z, int gx, int gz) {
            int dx = Math.abs(gx - x);
            int dz = Math.abs(gz - z);
            // Octile distance times 1.2: dx 3 and dz 1 give 1.2 × (3 + 0.414) ≈ 4.10. With the
            // weight above 1, a found way may cost up to 1.2 times the cheapest.
            return HEURISTIC_WEIGHT * (Math.max(dx, dz) + (DIAGONAL - 1) * Math.min(dx, dz));
        }

        private int cellOf(int block) {
            // floorDiv keeps negative blocks in the right cell: block -1 is cell -1, not 0.
            return Math.floorDiv(block, grid.cell());
        }

    }

    private static long key(int x, int z) {
        // z is masked so that a negative z does not sign-extend over the x half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static final class Node implements Comparable<Node> {
        final int x;
        final int z;
        final @Nullable Node parent;
        final double g;
        final double h;
        boolean closed;

        Node(int x, int z, @Nullable Node parent, double g, double h) {
            this.x = x;
            this.z = z;
            this.parent = parent;
            this.g = g;
            this.h = h;
        }

        @Override
        public int compareTo(Node other) {
            // The PriorityQueue takes the lowest g + h first.
            return Double.compare(this.g + this.h, other.g + other.h);
        }
    }
}
