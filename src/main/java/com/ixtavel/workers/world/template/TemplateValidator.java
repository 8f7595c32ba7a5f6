/*
 * Turns a saved building template into a Content tally and judges it against a BuildingType. read
 * walks the entity list and the block list once: it counts beds, doors, storage, crafting and
 * furnace blocks, collects job sites and work-area entity types, and records per-column block
 * heights for the floor-space estimate. detectType and validate then use only that Content, so
 * read must run first. validate returns null when the template passes, or a translation key naming
 * the first failed rule.
 */
package com.ixtavel.workers.world.template;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class TemplateValidator {
    /**
     * Floor cells that validate requires per bed: a house with 2 beds needs at least 18 cells from
     * countFloorCells.
     */
    public static final int FLOOR_CELLS_PER_BED = 9;
    public static final int CHUNK = 16;
    /**
     * Required width and depth of every wall piece, so wall templates must be exactly 4 by 4.
     */
    public static final int WALL_PIECE = 4;

    private TemplateValidator() {}

    /**
     * Tally filled in by read. Counters start at zero, and the two sets collapse duplicate entity
     * types and profession keys.
     */
    public static final class Content {
        public int width;
        public int height;
        public int depth;
        public int beds;
        public int doors;
        public int chests;
        public int craftingTables;
        public int furnaces;
        public int floorCells;
        /**
         * Number of work-area entities that match the worker-house work area; a second one still
         * adds a count here but only one entry to workAreas.
         */
        public int homeAreas;
        public final Set<String> workAreas = new HashSet<>();
        public final Set<String> jobs = new HashSet<>();
    }

    /**
     * Reads the size first, then entities, then blocks. Every block is counted for the tallies,
     * but only blocks inside the declared box feed the floor map.
     */
    public static Content read(CompoundTag nbt) {
        Content c = new Content();
        c.width = nbt.m_128451_("width");
        c.height = nbt.m_128451_("height");
        c.depth = nbt.m_128451_("depth");

        // 9 = list tag, 10 = compound tag
        if (nbt.m_128425_("entities", 9)) {
            for (Tag t : nbt.m_128437_("entities", 10)) {
                String entityType = ((CompoundTag) t).m_128461_("entity_type");
                c.workAreas.add(entityType);
                if (entityType.equals(BuildingType.WORKER_HOUSE.getWorkArea())) {
                    c.homeAreas++;
                }
            }
        }

        // Clamped to at least 1 so a template saved with a zero dimension still admits coordinate
        // 0 in the bounds check below.
        int w = Math.max(1, c.width), h = Math.max(1, c.height), d = Math.max(1, c.depth);
        Map<Long, Set<Integer>> occupied = new HashMap<>();
        Map<Long, Set<Integer>> bed = new HashMap<>();

        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (Tag t : blocks) {
            CompoundTag b = (CompoundTag) t;
            int x = b.m_128451_("x"), y = b.m_128451_("y"), z = b.m_128451_("z");
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), b.m_128469_("state"));

            if (state.m_60734_() instanceof BedBlock) {
                // A bed spans two blocks, so only the FOOT half is counted, giving one per bed.
                if (state.m_61143_(BlockStateProperties.f_61391_) == BedPart.FOOT) c.beds++;
            } else if (state.m_60734_() instanceof DoorBlock) {
                // Doors are two blocks tall; counting only the LOWER half gives one per door.
                if (state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER) c.doors++;
            } else if (state.m_60734_() instanceof ChestBlock || state.m_60734_() instanceof BarrelBlock) {
                c.chests++;
            } else if (state.m_60713_(Blocks.f_50091_)) {
                c.craftingTables++;
            } else if (state.m_60713_(Blocks.f_50094_) || state.m_60713_(Blocks.f_50620_) || state.m_60713_(Blocks.f_50619_)) {
                c.furnaces++;
            }

            // Runs for every block, so a job site outside the declared box still registers a job.
            addJobs(state, c.jobs);

            if (x >= 0 && y >= 0 && z >= 0 && x < w && y < h && z < d) {
                long column = column(x, z);
                // Bed blocks go in their own map rather than the solid one, so countFloorCells can
                // treat a bed cell as standing room that has a floor.
                if (state.m_60734_() instanceof BedBlock) {
                    bed.computeIfAbsent(column, k -> new HashSet<>()).add(y);
                } else if (blocksMotion(state)) {
                    occupied.computeIfAbsent(column, k -> new HashSet<>()).add(y);
                }
            }
        }
        c.floorCells = countFloorCells(occupied, bed);
        return c;
    }

    /**
     * Looks up the point-of-interest type of the state and adds the registry key of every
     * profession whose job-site test accepts it. Two professions are always skipped, and a state
     * with no POI type adds nothing.
     */
    private static void addJobs(BlockState state, Set<String> jobs) {
        Optional<Holder<PoiType>> poi = PoiTypes.m_218075_(state);
        if (poi.isEmpty()) return;
        for (VillagerProfession profession : BuiltInRegistries.f_256735_) {
            if (profession == VillagerProfession.f_35585_ || profession == VillagerProfession.f_35596_) continue;
            if (!profession.f_219629_().test(poi.get())) continue;
            ResourceLocation key = BuiltInRegistries.f_256735_.m_7981_(profession);
            if (key != null) jobs.add(key.toString());
        }
    }

    @Nullable
    public static BuildingType detectType(String fileName, Content c) {
        BuildingType byName = BuildingType.fromFileName(fileName);
        if (byName != null) return byName;
        BuildingType[] order = {
                BuildingType.WORKSHOP, BuildingType.MARKET, BuildingType.STORAGE, BuildingType.KITCHEN, BuildingType.FARM,
                BuildingType.LUMBER, BuildingType.FISHER, BuildingType.ANIMAL_PEN,
                BuildingType.MINE, BuildingType.WORKER_HOUSE
        };
        for (BuildingType t : order) {
            if (c.workAreas.contains(t.getWorkArea())) return t;
        }
        if (c.beds > 0) return BuildingType.VILLAGER_HOUSE;
        if (!c.jobs.isEmpty()) return BuildingType.VILLAGER_WORK;
        return null;
    }

    @Nullable
    public static String validate(BuildingType type, Content c, String fileName) {
        return validate(type, c);
    }

    @Nullable
    public static String validate(BuildingType type, Content c) {
        // Any type that declares a work area must contain that entity, and this is checked before
        // the type-specific rules.
        if (type.getWorkArea() != null && !c.workAreas.contains(type.getWorkArea())) return reason("no_work_area");
        switch (type) {
            case WORKER_HOUSE:
                if (c.beds <= 0) return reason("no_bed");
                if (c.doors <= 0) return reason("no_door");
                if (c.chests <= 0) return reason("no_chest");
                if (c.floorCells < c.beds * FLOOR_CELLS_PER_BED) return reason("too_little_space");
                break;
            case VILLAGER_HOUSE:
                // A villager house may not contain the worker-house work area, which keeps it
                // apart from WORKER_HOUSE.
                if (c.workAreas.contains(BuildingType.WORKER_HOUSE.getWorkArea())) return reason("has_home_area");
                if (c.beds <= 0) return reason("no_bed");
                if (c.doors <= 0) return reason("no_door");
                if (c.floorCells < c.beds * FLOOR_CELLS_PER_BED) return reason("too_little_space");
                break;
            case VILLAGER_WORK:
                if (c.jobs.isEmpty()) return reason("no_job_site");
                break;
            case STORAGE:
                if (c.chests <= 0) return reason("no_chest");
                break;
            case TOWN_HALL:
                if (c.chests <= 0) return reason("no_chest");
                if (c.doors <= 0) return reason("no_door");
                break;
            case WORKSHOP:
                if (c.craftingTables <= 0) return reason("no_crafting_table");
                if (c.furnaces <= 0) return reason("no_furnace");
                break;
            case ROAD:
                // Only 2x2 or 3x3 footprints pass; a 3x2 road fails even though both sides are
                // allowed sizes.
                if (!((c.width == 2 && c.depth == 2) || (c.width == 3 && c.depth == 3))) return reason("road_size");
                if (c.height > 3) return reason("road_height");
                break;
            case WALL_BASE:
                if (c.width != WALL_PIECE || c.depth != WALL_PIECE) return reason("wall_basic_size");
                break;
            case WALL_CORNER:
            case WALL_INNER:
                if (c.width != WALL_PIECE || c.depth != WALL_PIECE) return reason("corner_size");
                break;
            case GATE:
                // The longer side must be exactly 16 and the shorter at most 16: 16x5 passes, 17x4
                // and 15x15 fail.
                if (!(Math.max(c.width, c.depth) == CHUNK && Math.min(c.width, c.depth) <= CHUNK)) return reason("chunk_size");
                break;
            default:
                break;
        }
        return null;
    }

    private static String reason(String key) {
        return "gui.workers.template.invalid." + key;
    }

    /**
     * A cell counts as standing room when it and the cell above are free of solid blocks and lie
     * below the column's highest solid block, which acts as roof. It also needs a solid block
     * beneath, or a bed in the cell itself, and no bed beneath. Example: solid {0,4} gives roof 4
     * and candidates {1,5}; y=1 counts, and y=5 fails because 6 >= 4.
     */
    private static int countFloorCells(Map<Long, Set<Integer>> occupied, Map<Long, Set<Integer>> bed) {
        int count = 0;
        for (Map.Entry<Long, Set<Integer>> entry : occupied.entrySet()) {
            Set<Integer> solid = entry.getValue();
            Set<Integer> beds = bed.getOrDefault(entry.getKey(), Collections.emptySet());
            // Columns enter occupied only after a solid block is added, so the set is never empty
            // and max cannot throw. Columns that hold only beds are never visited.
            int roof = Collections.max(solid);
            // A roof below 3 cannot leave a two-high gap above a floor at y >= 0.
            if (roof < 3) continue;
            // Only cells on top of a solid block, plus bed cells, can qualify, so there is no need
            // to scan every height.
            Set<Integer> candidates = new HashSet<>(beds);
            for (int y : solid) candidates.add(y + 1);
            for (int y : candidates) {
                if (y < 1 || y + 1 >= roof) continue;
                if (solid.contains(y) || solid.contains(y + 1)) continue;
                boolean floor = solid.contains(y - 1) || beds.contains(y);
                if (!floor || beds.contains(y - 1)) continue;
                count++;
            }
        }
        return count;
    }

    private static boolean blocksMotion(BlockState state) {
        return state.m_280555_();
    }

    private static long column(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
        // sign-extending over x.
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
