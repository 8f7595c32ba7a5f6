/*
 * Lists every building step a governed settlement can produce. Each step is tied to a building
 * type and, where it has them, a work area class, a worker id and a villager house size. Two fixed
 * arrays give the orders in which the steps are built, and each names all fourteen steps exactly
 * once. Steps are saved and looked up by string key through getKey and fromKey. A placed work area
 * entity is mapped back to its step through forArea, which returns the first step in declaration
 * order whose class matches.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.AnimalPenArea;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.entities.workarea.FishingArea;
import com.ixtavel.workers.entities.workarea.HomeArea;
import com.ixtavel.workers.entities.workarea.KitchenArea;
import com.ixtavel.workers.entities.workarea.LumberArea;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.entities.workarea.MiningArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateSlot;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The buildings a governed settlement produces, each with its building type, the work area it
 * provides and the worker hired for it.
 */
public enum ProductionStep {

    /**
     * Worker names are paths under the workers namespace, so getWorker turns farmer into
     * workers:farmer.
     */
    FARM(BuildingType.FARM, CropArea.class, "farmer"),
    LUMBER(BuildingType.LUMBER, LumberArea.class, "lumberjack"),
    /**
     * A null worker means no one is hired, and getWorker then returns null. WORKER_HOUSE and
     * STORAGE still provide an area class, so forArea can find them.
     */
    WORKER_HOUSE(BuildingType.WORKER_HOUSE, HomeArea.class, null),
    FISHER(BuildingType.FISHER, FishingArea.class, "fisherman"),
    MARKET(BuildingType.MARKET, MarketArea.class, "merchant"),
    ANIMAL_PEN(BuildingType.ANIMAL_PEN, AnimalPenArea.class, "animal_farmer"),
    MINE(BuildingType.MINE, MiningArea.class, "miner"),
    KITCHEN(BuildingType.KITCHEN, KitchenArea.class, "cook"),
    STORAGE(BuildingType.STORAGE, StorageArea.class, null),
    WORKSHOP(BuildingType.WORKSHOP, WorkshopArea.class, "craftsman"),
    /** Sized villager houses. */
    HOUSE_SMALL(BuildingType.VILLAGER_HOUSE, "small"),
    /**
     * All three houses share one building type and differ only by size, so only getKey and getSlot
     * tell them apart; isHouse is true for each of them.
     */
    HOUSE_MEDIUM(BuildingType.VILLAGER_HOUSE, "medium"),
    HOUSE_LARGE(BuildingType.VILLAGER_HOUSE, "large"),
    /**
     * Passing two nulls picks the three-argument constructor, so the town hall has no area, no
     * worker and no size.
     */
    TOWN_HALL(BuildingType.TOWN_HALL, null, null);

    /** The normal build order. */
    public static final ProductionStep[] NORMAL_ORDER = {
            FARM, LUMBER, WORKER_HOUSE, STORAGE, TOWN_HALL, FISHER, MARKET, ANIMAL_PEN, MINE, KITCHEN, WORKSHOP,
            HOUSE_SMALL, HOUSE_MEDIUM, HOUSE_LARGE
    };

    /** The build order that puts the food producers first. */
    public static final ProductionStep[] FOOD_ORDER = {
            FARM, FISHER, ANIMAL_PEN, LUMBER, WORKER_HOUSE, KITCHEN, STORAGE, TOWN_HALL, MARKET, MINE, WORKSHOP,
            HOUSE_SMALL, HOUSE_MEDIUM, HOUSE_LARGE
    };

    /**
     * Shared by all three house sizes, so this field alone does not identify a step.
     */
    private final BuildingType building;
    /** The work area this role works, or null for the town hall and the villager houses. */
    @Nullable
    private final Class<? extends AbstractWorkAreaEntity> area;
    /** The worker hired for it ({@code workers:<worker>}); null for a role with none. */
    @Nullable
    private final String worker;
    /** The size suffix a {@link BuildingType#VILLAGER_HOUSE} step carries: small, medium or large. */
    @Nullable
    private final String size;

    /**
     * Used by the workplace steps and the town hall; size is always null here, so getKey and
     * getSlot return the bare building key.
     */
    ProductionStep(BuildingType building, @Nullable Class<? extends AbstractWorkAreaEntity> area,
                   @Nullable String worker) {
        this.building = building;
        this.area = area;
        this.worker = worker;
        this.size = null;
    }

    /**
     * Used only by the sized houses; area and worker are always null, so forArea never returns a
     * house and getWorker returns null for one.
     */
    ProductionStep(BuildingType building, String size) {
        this.building = building;
        this.area = null;
        this.worker = null;
        this.size = size;
    }

    /** True for one of the sized villager houses. */
    public boolean isHouse() {
        return building == BuildingType.VILLAGER_HOUSE;
    }

    @Nullable
    public String getSize() {
        return size;
    }

    /** The template slot for this step: the sized slot for a house, the bare building key for
     *  everything else. */
    public String getSlot() {
        // Unlike getKey, a house's slot comes from TemplateSlot.ofSize rather than from appending
        // the size here.
        return size == null ? building.getKey() : TemplateSlot.ofSize(building, size);
    }

    public BuildingType getBuilding() {
        return building;
    }

    /** The work area this role works, or null for the town hall and the villager houses. */
    @Nullable
    public Class<? extends AbstractWorkAreaEntity> getArea() {
        return area;
    }

    @Nullable
    public ResourceLocation getWorker() {
        // Builds a new ResourceLocation on each call; MARKET gives workers:merchant.
        return worker == null ? null : new ResourceLocation("workers", worker);
    }

    /** Key of this step: the building key, with the size appended for a house. */
    public String getKey() {
        // Example: HOUSE_MEDIUM gives the villager house key followed by _medium, while FARM gives
        // the farm building key unchanged.
        return size == null ? building.getKey() : building.getKey() + "_" + size;
    }

    @Nullable
    public static ProductionStep fromKey(String key) {
        // A linear scan comparing each step's getKey, so it inverts getKey; an unknown or null key
        // matches nothing and yields null.
        for (ProductionStep step : values()) if (step.getKey().equals(key)) return step;
        return null;
    }

    /**
     * The step whose work area class the given area is an instance of, or null for an area that
     * belongs to no step.
     */
    @Nullable
    public static ProductionStep forArea(AbstractWorkAreaEntity area) {
        for (ProductionStep step : values()) {
            // Steps with a null area are skipped; isInstance also matches subclasses, and the
            // first matching step in declaration order wins.
            if (step.area != null && step.area.isInstance(area)) return step;
        }
        return null;
    }
}
