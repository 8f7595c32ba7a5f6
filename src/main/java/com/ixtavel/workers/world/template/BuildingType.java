/*
 * Lists the building kinds a template can describe, each with a key used in slot strings and
 * folders and, for worker buildings, a work area id. fromFileName guesses a kind from keywords in
 * a file name. matchesFileName builds on that guess, so a name that points to another kind is
 * rejected even when it contains this kind's key.
 */
package com.ixtavel.workers.world.template;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Kinds of buildings a template can describe.
 */
public enum BuildingType {

    WORKER_HOUSE("worker_house", "workers:homearea"),
    VILLAGER_HOUSE("villager_house", null),
    FARM("farm", "workers:croparea"),
    LUMBER("lumber", "workers:lumberarea"),
    FISHER("fisher", "workers:fishingarea"),
    ANIMAL_PEN("animal_pen", "workers:animalpenarea"),
    MINE("mine", "workers:miningarea"),
    MARKET("market", "workers:marketarea"),
    STORAGE("storage", "workers:storagearea"),
    KITCHEN("kitchen", "workers:kitchenarea"),
    WORKSHOP("workshop", "workers:workshoparea"),
    VILLAGER_WORK("villager_work", null),

    TOWN_HALL("town_hall", null),
    ROAD("road", null),
    WALL_BASE("wall_base", null),
    WALL_CORNER("wall_corner", null),
    WALL_INNER("wall_inner", null),
    GATE("gate", null);

    /** Key used in slot strings and template folders. */
    private final String key;
    /** Work area id for this type, null when there is none. */
    @Nullable
    private final String workArea;

    BuildingType(String key, @Nullable String workArea) {
        this.key = key;
        this.workArea = workArea;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getWorkArea() {
        return workArea;
    }

    /** Wall pieces and gates. */
    public boolean isWall() {
        return this == WALL_BASE || this == WALL_CORNER || this == WALL_INNER || this == GATE;
    }

    /** Types declared from ROAD on count as infrastructure. */
    public boolean isInfrastructure() {
        // Depends on declaration order: ROAD and every constant after it, the wall pieces and the
        // gate, return true, while TOWN_HALL, declared before ROAD, returns false. Reordering the
        // constants changes this result.
        return ordinal() >= ROAD.ordinal();
    }

    @Nullable
    public static BuildingType fromKey(String key) {
        for (BuildingType type : values()) {
            // Exact, case-sensitive comparison, unlike BiomeStyle.fromKey, so "Farm" gives null.
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Checks whether the given file name belongs to this building type, using the
     * keyword detection of {@link #fromFileName}.
     */
    public boolean matchesFileName(String fileName) {
        BuildingType detected = fromFileName(fileName);
        if (detected != null) {
            // A name detected as another type is rejected even if it contains this key; for
            // example "farm_gate" is detected as GATE and so fails for FARM.
            return detected == this;
        }
        // Unknown names fall back to a plain substring test on the key.
        return fileName.toLowerCase(Locale.ROOT).contains(key);
    }

    /**
     * Derives the building type from keywords in the file name, null when none
     * matches.
     */
    @Nullable
    public static BuildingType fromFileName(String fileName) {
        // Checks run in this order and the first hit wins: "village_gate_wall" is GATE rather than
        // a wall, and "town_hall_road" is TOWN_HALL.
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.contains("town_hall") || name.contains("townhall") || name.contains("village_center")
                || name.contains("village_centre")) {
            return TOWN_HALL;
        }
        if (name.contains("gate")) {
            return GATE;
        }
        if (name.contains("wall")) {
            // Inside wall names "inner" is tested before "corner", so "wall_inner_corner" is
            // WALL_INNER.
            if (name.contains("inner")) {
                return WALL_INNER;
            }
            if (name.contains("corner")) {
                return WALL_CORNER;
            }
            return WALL_BASE;
        }
        // "path" also matches names such as "footpath_house", which therefore count as ROAD.
        if (name.contains("road") || name.contains("path")) {
            return ROAD;
        }
        if (name.contains("villager_house")) {
            return VILLAGER_HOUSE;
        }
        if (name.contains("villager_work")) {
            return VILLAGER_WORK;
        }
        if (name.contains("worker_house")) {
            return WORKER_HOUSE;
        }
        return null;
    }
}
