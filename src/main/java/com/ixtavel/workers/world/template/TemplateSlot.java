/*
 * Builds and parses slot keys: a type key optionally followed by '@' and a job, '#' and a house
 * size, or '%' and a wall level. The parsers pick these parts apart again and return null for null
 * or incomplete input. fits and matchesFileName use them to decide whether an indexed template or
 * a file name can fill a slot, and folder maps a slot to a relative subfolder path.
 */
package com.ixtavel.workers.world.template;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Slot keys of the template library: houses by size, jobs by job id, walls by
 * level, everything else by type alone.
 */
public final class TemplateSlot {

    /** Separates type and job in a slot key. */
    private static final char JOB = '@';
    /** Separates type and house size in a slot key. */
    private static final char SIZE = '#';
    /** Separates type and wall level in a slot key. */
    private static final char LEVEL = '%';

    /** House sizes from small to large. */
    public static final String[] HOUSE_SIZES = { "small", "medium", "large" };
    /** Beds from which a house counts as the size at the same index, see {@link #houseSize}. */
    public static final int[] HOUSE_BEDS = { 1, 2, 4 };

    private TemplateSlot() {
    }

    /** Slot key for a type, with the job appended when one is given. */
    public static String of(BuildingType type, @Nullable String job) {
        // An empty job counts as none, so of(FARM, "") is just "farm".
        return job == null || job.isEmpty() ? type.getKey() : type.getKey() + JOB + job;
    }

    /** Size slot for a house, for example {@code worker_house#small}. */
    public static String ofSize(BuildingType type, String size) {
        return type.getKey() + SIZE + size;
    }

    /** Slot key for a wall level. */
    public static String ofLevel(BuildingType type, WallLevel level) {
        return type.getKey() + LEVEL + level.key();
    }

    /** Wall level of the slot, null for job slots and slots without a level. */
    @Nullable
    public static WallLevel level(String slot) {
        // A job slot never reports a level, even when the job text contains '%'.
        if (slot == null || slot.indexOf(JOB) >= 0) {
            return null;
        }
        int split = slot.indexOf(LEVEL);
        // A trailing separator, as in "wall_base%", counts as no level.
        if (split < 0 || split == slot.length() - 1) {
            return null;
        }
        return WallLevel.parse(slot.substring(split + 1));
    }

    /** Building type of the slot. */
    @Nullable
    public static BuildingType type(String slot) {
        if (slot == null) {
            return null;
        }
        // The first separator found, tried in the order '@', '#', '%', ends the type;
        // "villager_work@minecraft:farmer" gives VILLAGER_WORK.
        int split = slot.indexOf(JOB);
        if (split < 0) {
            split = slot.indexOf(SIZE);
        }
        if (split < 0) {
            split = slot.indexOf(LEVEL);
        }
        return BuildingType.fromKey(split < 0 ? slot : slot.substring(0, split));
    }

    /** Job of the slot, null when it has none. */
    @Nullable
    public static String job(String slot) {
        if (slot == null) {
            return null;
        }
        int split = slot.indexOf(JOB);
        // Everything after the first '@' is the job, for example "minecraft:farmer".
        return split < 0 || split == slot.length() - 1 ? null : slot.substring(split + 1);
    }

    /** House size of the slot, null for job slots and slots without a size. */
    @Nullable
    public static String size(String slot) {
        // As with level, job slots never report a size.
        if (slot == null || slot.indexOf(JOB) >= 0) {
            return null;
        }
        int split = slot.indexOf(SIZE);
        return split < 0 || split == slot.length() - 1 ? null : slot.substring(split + 1);
    }

    /** Index of the size in {@link #HOUSE_SIZES}, -1 when unknown. */
    public static int sizeIndex(@Nullable String size) {
        for (int i = 0; i < HOUSE_SIZES.length; i++) {
            if (HOUSE_SIZES[i].equals(size)) {
                return i;
            }
        }
        return -1;
    }

    /** Size of a house template, from its name or else estimated from its beds. */
    public static String houseSize(TemplateInfo info) {
        String name = info.name().toLowerCase(Locale.ROOT);
        // Size words in the name win over beds and are tried as small, medium, large, so
        // "small_large_house" counts as small.
        for (String size : HOUSE_SIZES) {
            if (name.contains(size)) {
                return size;
            }
        }
        // Otherwise beds decide: 4 or more is large, 2 or 3 medium, and fewer, including 0, small.
        if (info.beds() >= HOUSE_BEDS[2]) {
            return HOUSE_SIZES[2];
        }
        if (info.beds() >= HOUSE_BEDS[1]) {
            return HOUSE_SIZES[1];
        }
        return HOUSE_SIZES[0];
    }

    /**
     * Whether a valid template can fill the slot: job slots need the job, wall
     * slots the type and a matching or unnamed level, other slots the type and,
     * if given, the house size.
     */
    public static boolean fits(TemplateInfo info, String slot) {
        BuildingType type = type(slot);
        String job = job(slot);
        String size = size(slot);
        // Missing or invalid templates never fit any slot.
        if (info == null || !info.isValid()) {
            return false;
        }
        // Job slots ignore size and level; the job must be among the ids found in the layout.
        if (job != null) {
            // Villager houses can also fill villager work slots.
            return (info.type() == type || (type == BuildingType.VILLAGER_WORK && info.type() == BuildingType.VILLAGER_HOUSE))
                    && info.jobs().contains(job);
        }
        if (type != null && type.isWall()) {
            WallLevel level = level(slot);
            WallLevel named = WallLevel.ofFileName(info.name());
            // An unnamed level on either side matches, so a template for which
            // WallLevel.ofFileName gives null fits every level slot of its type.
            return info.type() == type && (level == null || named == null || level.equals(named));
        }
        // Example: for "worker_house#medium" a valid worker house with 2 beds and no size word in
        // its name fits, one with 4 beds does not.
        return info.type() == type && (size == null || size.equals(houseSize(info)));
    }

    /** Folder of the slot's templates: the type key, then size, wall level or job. */
    public static String folder(String slot) {
        BuildingType type = type(slot);
        String job = job(slot);
        String size = size(slot);
        // An unparsable type keeps the whole slot string as the folder.
        String role = type == null ? slot : type.getKey();
        if (size != null) {
            return role + "/" + size;
        }
        WallLevel level = level(slot);
        if (level != null) {
            return role + "/" + level.key();
        }
        // ':' becomes '_', so job "minecraft:farmer" in a villager work slot gives
        // "villager_work/minecraft_farmer".
        return job == null ? role : role + "/" + job.replace(':', '_');
    }

    /**
     * Whether a file name fits the slot: job slots need the job's path in the name,
     * wall slots a matching or no level, size slots a matching or no size.
     */
    public static boolean matchesFileName(String slot, String name) {
        BuildingType type = type(slot);
        if (type == null) {
            return false;
        }
        String job = job(slot);
        if (job != null) {
            BuildingType byName = BuildingType.fromFileName(name);
            // A name that detects as another type is refused; unrecognized names and villager ones
            // go on to the job test.
            if (byName != null && byName != BuildingType.VILLAGER_WORK && byName != BuildingType.VILLAGER_HOUSE) {
                return false;
            }
            // Only the part after ':' must occur in the name, "farmer" for "minecraft:farmer"; a
            // job without ':' is used whole.
            String path = job.substring(job.indexOf(':') + 1);
            return name.toLowerCase(Locale.ROOT).contains(path);
        }
        if (!type.matchesFileName(name)) {
            return false;
        }
        WallLevel level = level(slot);
        if (level != null) {
            WallLevel named = WallLevel.ofFileName(name);
            return named == null || level.equals(named);
        }
        String size = size(slot);
        if (size != null) {
            String lower = name.toLowerCase(Locale.ROOT);
            // Example: for "worker_house#small", "worker_house_small" and plain "worker_house"
            // fit, while "worker_house_large" does not.
            if (lower.contains(size)) {
                return true;
            }
            for (String other : HOUSE_SIZES) {
                if (lower.contains(other)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}
