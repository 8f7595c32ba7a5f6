/*
 * Declares the workers mod's server config spec. A static initializer defines every value with its
 * default and range in three sections (Simulation, Building, Governor) on one shared builder, then
 * builds SERVER from it. Until that initializer runs, each value field is null. Code that needs a
 * setting calls get() on these fields where it is used, so a changed config takes effect at that
 * point.
 */
package com.ixtavel.workers.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server config of the workers mod. Every value is read with {@code get()} where it is used.
 */
public class WorkersServerConfig {
    /**
     * The one builder used for every definition. Each push must be matched by a pop before the
     * next section, or the later keys would nest inside the open section.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned only at the end of the static block, so it holds exactly the values defined above
     * that point.
     */
    public static final ForgeConfigSpec SERVER;

    public static ForgeConfigSpec.BooleanValue WorkersSimulation;
    public static ForgeConfigSpec.DoubleValue SimulationEfficiency;
    public static ForgeConfigSpec.IntValue SimulationMaxDays;
    public static ForgeConfigSpec.BooleanValue SimulationLog;
    /**
     * Holds one tick count per morale stage, highest stage first. With the defaults, morale 80 or
     * more uses 8 ticks and each lower band of 20 uses the next entry, down to 24. The element
     * check accepts any Integer, so neither the list length nor the sign is enforced here.
     */
    public static ForgeConfigSpec.ConfigValue<List<? extends Integer>> CraftsmanMoraleTicks;

    public static ForgeConfigSpec.IntValue FoundationMaxCutHeight;
    public static ForgeConfigSpec.IntValue FoundationMaxFillDepth;
    /**
     * Stored under the key BuildPaymentMode; the field name differs from the key because the enum
     * type already uses the plain name.
     */
    public static ForgeConfigSpec.EnumValue<BuildPaymentMode> BuildPaymentModeConfig;
    public static ForgeConfigSpec.IntValue BuildingBasePrice;
    /**
     * A rate applied per 64 blocks of a building's size, next to the fixed BuildingBasePrice.
     */
    public static ForgeConfigSpec.DoubleValue BuildingSizePrice;
    public static ForgeConfigSpec.DoubleValue BuildingDefaultMaterialPrice;
    /**
     * Each entry is a string of the form "item=price" or "#tag=price". Only the String type is
     * checked when the config loads.
     */
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> BuildingMaterialPrices;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> BuildingBlockedMaterials;

    public static ForgeConfigSpec.BooleanValue WanderingWorkers;
    public static ForgeConfigSpec.IntValue WanderingWorkerChance;
    public static ForgeConfigSpec.IntValue WanderingWorkerDays;
    public static ForgeConfigSpec.BooleanValue GovernorFoundVillages;
    public static ForgeConfigSpec.IntValue GovernorMaxFoundedVillages;

    static {
        BUILDER.push("Simulation");
        WorkersSimulation = BUILDER.comment("Whether work areas in unloaded chunks are simulated.")
                .define("WorkersSimulation", true);
        SimulationEfficiency = BUILDER.comment("Share of the real work done in the simulation.")
                .defineInRange("SimulationEfficiency", 1.0, 0.0, 10.0);
        SimulationMaxDays = BUILDER.comment("Most days of away time that are simulated.")
                .defineInRange("SimulationMaxDays", 3, 0, 1000);
        SimulationLog = BUILDER.comment("Whether the simulation logs its steps.")
                .define("SimulationLog", false);
        // Defaults to five stages: 80+, 60, 40, 20 and below.
        CraftsmanMoraleTicks = BUILDER.comment("Ticks per craft at each morale stage, from the highest (80 and more) down by 20.")
                .defineList("CraftsmanMoraleTicks", List.of(8, 10, 12, 16, 24), o -> o instanceof Integer);
        BUILDER.pop();

        BUILDER.push("Building");
        FoundationMaxCutHeight = BUILDER.comment("Blocks of ground a build may cut away above its foundation.")
                .defineInRange("FoundationMaxCutHeight", 6, 0, 64);
        FoundationMaxFillDepth = BUILDER.comment("Blocks a build may fill below its foundation.")
                .defineInRange("FoundationMaxFillDepth", 4, 0, 64);
        BuildPaymentModeConfig = BUILDER.comment("How governor builds are paid: MATERIALS or CURRENCY.")
                .defineEnum("BuildPaymentMode", BuildPaymentMode.MATERIALS);
        BuildingBasePrice = BUILDER.comment("Base price of a building.")
                .defineInRange("BuildingBasePrice", 10, 0, 1000000);
        BuildingSizePrice = BUILDER.comment("Price per 64 blocks of a building.")
                .defineInRange("BuildingSizePrice", 1.0, 0.0, 100000.0);
        BuildingDefaultMaterialPrice = BUILDER.comment("Price per stack of a material not listed in BuildingMaterialPrices.")
                .defineInRange("BuildingDefaultMaterialPrice", 1.0, 0.0, 100000.0);
        BuildingMaterialPrices = BUILDER.comment("Prices per stack: \"item=price\" or \"#tag=price\".")
                .defineList("BuildingMaterialPrices", List.of(), o -> o instanceof String);
        BuildingBlockedMaterials = BUILDER.comment("Materials that cannot be bought: \"item\" or \"#tag\".")
                .defineList("BuildingBlockedMaterials", List.of(), o -> o instanceof String);
        BUILDER.pop();

        BUILDER.push("Governor");
        WanderingWorkers = BUILDER.comment("Whether wandering workers arrive in villages.")
                .define("WanderingWorkers", true);
        // A value of 0 means no arrival at any check, and 100 is the top of the range before any
        // doubling.
        WanderingWorkerChance = BUILDER.comment("Percent chance of an arrival at each check; a free bed doubles it.")
                .defineInRange("WanderingWorkerChance", 10, 0, 100);
        WanderingWorkerDays = BUILDER.comment("Days a wandering worker stays before it leaves.")
                .defineInRange("WanderingWorkerDays", 3, 0, 1000);
        GovernorFoundVillages = BUILDER.comment("Whether governors found new villages.")
                .define("GovernorFoundVillages", true);
        GovernorMaxFoundedVillages = BUILDER.comment("Most villages a governor founds.")
                .defineInRange("GovernorMaxFoundedVillages", 2, 0, 100);
        BUILDER.pop();

        // Must run after every define above, since SERVER freezes the builder's contents at this
        // call.
        SERVER = BUILDER.build();
    }
}
