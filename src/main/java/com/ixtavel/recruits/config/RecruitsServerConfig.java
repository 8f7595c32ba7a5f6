/*
 * Declares the server-side options of the recruits mod as one Forge config spec in five sections:
 * Recruits, Nobles, Governor, Commander and Travel. The static block runs once, when the class is
 * first loaded: each push opens a section, each define adds an option with its default and, for
 * numbers, its allowed range, and each pop closes the section before the next one opens. SERVER is
 * built last from the shared BUILDER, so it holds every option defined before that call. The
 * public fields are handles whose get() returns the current setting.
 */
package com.ixtavel.recruits.config;

import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server config of the recruits mod. Every value is read with {@code get()} where it is used.
 */
public class RecruitsServerConfig {
    /**
     * Shared by the whole static block; an option only becomes part of SERVER if it is defined on
     * this builder before build() is called.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Final and assigned once, at the very end of the static block.
     */
    public static final ForgeConfigSpec SERVER;

    /**
     * Each handle below is assigned exactly once in the static block, in the order the options
     * appear in their section.
     */
    public static ForgeConfigSpec.ConfigValue<String> RecruitCurrency;
    public static ForgeConfigSpec.ConfigValue<List<String>> RecruitClimbableBlocks;
    public static ForgeConfigSpec.BooleanValue RecruitTablesPOIReleasing;
    public static ForgeConfigSpec.BooleanValue RecruitsFieldLooting;
    public static ForgeConfigSpec.IntValue RecruitsMaxXpLevel;
    public static ForgeConfigSpec.IntValue RecruitsMaxXpForLevelUp;
    public static ForgeConfigSpec.IntValue RecruitTrainingPlayerXpCost;
    public static ForgeConfigSpec.IntValue RecruitTrainingRecruitXp;
    public static ForgeConfigSpec.BooleanValue PillagerSpawn;
    public static ForgeConfigSpec.BooleanValue ShouldPillagerPatrolsSpawn;

    public static ForgeConfigSpec.BooleanValue NobleVillagerSpawn;
    public static ForgeConfigSpec.BooleanValue NobleVillagerNeedsVillagers;
    public static ForgeConfigSpec.BooleanValue NobleReputationEnabled;
    public static ForgeConfigSpec.BooleanValue NobleQuestsEnabled;
    public static ForgeConfigSpec.IntValue NobleMinInhabitants;
    public static ForgeConfigSpec.IntValue NobleInhabitantsPerAdditional;
    public static ForgeConfigSpec.IntValue NobleMaxPerVillage;

    public static ForgeConfigSpec.IntValue GovernorTickInterval;
    public static ForgeConfigSpec.IntValue GovernorRecruitsPerChunk;
    public static ForgeConfigSpec.IntValue GovernorGarrisonBonusFromLevel;
    public static ForgeConfigSpec.IntValue GovernorGarrisonBonusPerLevel;
    public static ForgeConfigSpec.IntValue GovernorPatrolInterval;
    public static ForgeConfigSpec.IntValue GovernorPatrolDwellTicks;
    public static ForgeConfigSpec.IntValue GovernorMaxPatrols;
    public static ForgeConfigSpec.IntValue GovernorTaxPer10Inhabitants;
    public static ForgeConfigSpec.IntValue GovernorTaxReputationPenaltyLow;
    public static ForgeConfigSpec.IntValue GovernorTaxReputationPenaltyMedium;
    public static ForgeConfigSpec.IntValue GovernorTaxReputationPenaltyHigh;
    public static ForgeConfigSpec.BooleanValue GovernorDayLoading;
    public static ForgeConfigSpec.IntValue GovernorDayMaxChunks;
    public static ForgeConfigSpec.BooleanValue GovernorDayLog;

    public static ForgeConfigSpec.IntValue SiegeClaimsRecruitsAmount;
    public static ForgeConfigSpec.BooleanValue SiegeRequiresOwnerOnline;
    public static ForgeConfigSpec.IntValue CommanderCampDistance;
    public static ForgeConfigSpec.DoubleValue CommanderIntelNoise;
    public static ForgeConfigSpec.EnumValue<CommanderRisk> CommanderDefaultRisk;

    public static ForgeConfigSpec.DoubleValue CaptainChaseLeash;
    public static ForgeConfigSpec.IntValue CaptainAmmoReserveVolleys;

    public static ForgeConfigSpec.DoubleValue TravelSpeedOnFoot;
    public static ForgeConfigSpec.DoubleValue TravelSpeedMounted;
    public static ForgeConfigSpec.DoubleValue TravelSpeedSiegeEngine;
    public static ForgeConfigSpec.DoubleValue TravelSpeedFactor;

    static {
        // Keys defined until the matching pop sit under the Recruits section.
        BUILDER.push("Recruits");
        RecruitCurrency = BUILDER.comment("Item id of the currency recruits are paid with.")
                .define("RecruitCurrency", "minecraft:emerald");
        RecruitClimbableBlocks = BUILDER.comment("Blocks recruits can climb: block ids, or block tags with a leading #.")
                .define("RecruitClimbableBlocks", List.of("#minecraft:climbable"));
        RecruitTablesPOIReleasing = BUILDER.comment("Whether a villager that becomes a noble releases its job site.")
                .define("RecruitTablesPOIReleasing", true);
        RecruitsFieldLooting = BUILDER.comment("Whether commanders count corpses as loot on the field.")
                .define("RecruitsFieldLooting", true);
        // checkLevel in the recruit stops raising the level at this value; 0 means no recruit is
        // raised by checkLevel, whatever its XP.
        RecruitsMaxXpLevel = BUILDER.comment("Highest level a recruit can be trained to.")
                .defineInRange("RecruitsMaxXpLevel", 20, 0, 10000);
        // checkLevel subtracts this amount once per level gained, and the minimum of 1 keeps each
        // level costing XP; with the default 250, a recruit needs 250 XP for each step from one
        // level to the next.
        RecruitsMaxXpForLevelUp = BUILDER.comment("XP a recruit needs for a level up.")
                .defineInRange("RecruitsMaxXpForLevelUp", 250, 1, 100000);
        // Independent of the recruit's gain below; with both defaults a player spends 50 points
        // and the recruit gains 50 XP, so five trainings give the 250 XP of one level.
        RecruitTrainingPlayerXpCost = BUILDER.comment("XP points a player spends on one training.")
                .defineInRange("RecruitTrainingPlayerXpCost", 50, 0, 100000);
        RecruitTrainingRecruitXp = BUILDER.comment("XP a recruit gains from one training.")
                .defineInRange("RecruitTrainingRecruitXp", 50, 0, 100000);
        PillagerSpawn = BUILDER.comment("Whether extra pillagers spawn.")
                .define("PillagerSpawn", false);
        ShouldPillagerPatrolsSpawn = BUILDER.comment("Whether extra pillager patrols spawn.")
                .define("ShouldPillagerPatrolsSpawn", false);
        BUILDER.pop();

        // Options for nobles and the village reputation.
        BUILDER.push("Nobles");
        NobleVillagerSpawn = BUILDER.comment("Whether villages get nobles.")
                .define("NobleVillagerSpawn", true);
        NobleVillagerNeedsVillagers = BUILDER.comment("Whether hiring from a noble needs a villager to turn into the recruit.")
                .define("NobleVillagerNeedsVillagers", true);
        NobleReputationEnabled = BUILDER.comment("Whether villages keep a reputation.")
                .define("NobleReputationEnabled", true);
        NobleQuestsEnabled = BUILDER.comment("Whether nobles offer quests.")
                .define("NobleQuestsEnabled", true);
        // Read together as their option texts describe, the defaults give a village its first
        // noble at 20 inhabitants and a second at 30, and NobleMaxPerVillage of 2 stops it there.
        NobleMinInhabitants = BUILDER.comment("Inhabitants a village needs for its first noble.")
                .defineInRange("NobleMinInhabitants", 20, 0, 10000);
        NobleInhabitantsPerAdditional = BUILDER.comment("Further inhabitants needed for each additional noble.")
                .defineInRange("NobleInhabitantsPerAdditional", 10, 0, 10000);
        NobleMaxPerVillage = BUILDER.comment("Most nobles a village can have.")
                .defineInRange("NobleMaxPerVillage", 2, 0, 100);
        BUILDER.pop();

        // Options for the claim governors.
        BUILDER.push("Governor");
        // The lowest value is 1, so the interval is never zero; at the default 20 a governor runs
        // once a second at 20 ticks a second.
        GovernorTickInterval = BUILDER.comment("Ticks between two runs of a governor.")
                .defineInRange("GovernorTickInterval", 20, 1, 1200);
        GovernorRecruitsPerChunk = BUILDER.comment("Garrison recruits allowed per claimed chunk.")
                .defineInRange("GovernorRecruitsPerChunk", 4, 0, 1000);
        GovernorGarrisonBonusFromLevel = BUILDER.comment("Governor level from which the garrison grows.")
                .defineInRange("GovernorGarrisonBonusFromLevel", 3, 0, 1000);
        GovernorGarrisonBonusPerLevel = BUILDER.comment("Extra garrison recruits per governor level from there.")
                .defineInRange("GovernorGarrisonBonusPerLevel", 2, 0, 1000);
        // 1200 ticks is one minute at 20 ticks a second; the default dwell below of 200 ticks is
        // ten seconds.
        GovernorPatrolInterval = BUILDER.comment("Ticks between the starts of two patrols.")
                .defineInRange("GovernorPatrolInterval", 1200, 1, 1000000);
        GovernorPatrolDwellTicks = BUILDER.comment("Ticks a patrol waits at each point.")
                .defineInRange("GovernorPatrolDwellTicks", 200, 0, 1000000);
        GovernorMaxPatrols = BUILDER.comment("Most patrols out at once per claim.")
                .defineInRange("GovernorMaxPatrols", 2, 0, 100);
        // By the option text, a village of 50 inhabitants at tax level 2 owes 5 x 2 x 3 = 30 a day
        // with the default of 3.
        GovernorTaxPer10Inhabitants = BUILDER.comment("Daily tax per 10 inhabitants and tax level.")
                .defineInRange("GovernorTaxPer10Inhabitants", 3, 0, 10000);
        // The three penalties pair with tax levels 1, 2 and 3 and are separate values, each in the
        // range 0 to 1000.
        GovernorTaxReputationPenaltyLow = BUILDER.comment("Daily reputation lost at tax level 1.")
                .defineInRange("GovernorTaxReputationPenaltyLow", 1, 0, 1000);
        GovernorTaxReputationPenaltyMedium = BUILDER.comment("Daily reputation lost at tax level 2.")
                .defineInRange("GovernorTaxReputationPenaltyMedium", 3, 0, 1000);
        GovernorTaxReputationPenaltyHigh = BUILDER.comment("Daily reputation lost at tax level 3.")
                .defineInRange("GovernorTaxReputationPenaltyHigh", 5, 0, 1000);
        GovernorDayLoading = BUILDER.comment("Whether claims with a governor are loaded one after another over the day.")
                .define("GovernorDayLoading", true);
        // By the option text a claim is skipped when it has more chunks than this; at 0 every
        // claim with at least one chunk is skipped.
        GovernorDayMaxChunks = BUILDER.comment("Claims with more chunks are not loaded.")
                .defineInRange("GovernorDayMaxChunks", 64, 0, 100000);
        GovernorDayLog = BUILDER.comment("Whether the day loading is logged.")
                .define("GovernorDayLog", false);
        BUILDER.pop();

        // Options for siege commanders and ship captains.
        BUILDER.push("Commander");
        // The lowest allowed value is 1.
        SiegeClaimsRecruitsAmount = BUILDER.comment("Recruits needed inside a claim to take it.")
                .defineInRange("SiegeClaimsRecruitsAmount", 10, 1, 10000);
        SiegeRequiresOwnerOnline = BUILDER.comment("Whether a claim can only be sieged while its owner is online.")
                .define("SiegeRequiresOwnerOnline", false);
        CommanderCampDistance = BUILDER.comment("Blocks between a siege camp and the claim.")
                .defineInRange("CommanderCampDistance", 40, 0, 1000);
        // A fraction from 0 to 1: at 0.2 a real count of 50 defenders can be reported anywhere
        // from 40 to 60, and 0 gives the exact count.
        CommanderIntelNoise = BUILDER.comment("Largest error of a commander's count of defenders, as a fraction.")
                .defineInRange("CommanderIntelNoise", 0.2, 0.0, 1.0);
        // defineEnum checks the value against the names of CommanderRisk's constants; NORMAL is
        // the default.
        CommanderDefaultRisk = BUILDER.comment("Risk of commanders without an order of their own: CAUTIOUS, NORMAL or RISKY.")
                .defineEnum("CommanderDefaultRisk", CommanderRisk.NORMAL);
        CaptainChaseLeash = BUILDER.comment("Blocks a captain chases a ship from where the fight started.")
                .defineInRange("CaptainChaseLeash", 128.0, 0.0, 100000.0);
        CaptainAmmoReserveVolleys = BUILDER.comment("Volleys of cannon balls a captain keeps back for the way home.")
                .defineInRange("CaptainAmmoReserveVolleys", 2, 0, 1000);
        BUILDER.pop();

        // Speeds of groups travelling while out of the world.
        BUILDER.push("Travel");
        // By the option texts, a speed here is scaled by TravelSpeedFactor: a mounted group at the
        // defaults covers 8 x 1.0 = 8 blocks a second, so 960 blocks take two minutes, and a
        // factor of 0 gives every group a speed of 0.
        TravelSpeedOnFoot = BUILDER.comment("Blocks per second of a group on foot out of the world.")
                .defineInRange("TravelSpeedOnFoot", 4.0, 0.0, 1000.0);
        TravelSpeedMounted = BUILDER.comment("Blocks per second of a mounted group.")
                .defineInRange("TravelSpeedMounted", 8.0, 0.0, 1000.0);
        TravelSpeedSiegeEngine = BUILDER.comment("Blocks per second of a group with a siege engine.")
                .defineInRange("TravelSpeedSiegeEngine", 2.0, 0.0, 1000.0);
        TravelSpeedFactor = BUILDER.comment("Factor on all travel speeds.")
                .defineInRange("TravelSpeedFactor", 1.0, 0.0, 1000.0);
        BUILDER.pop();

        // Comes after the last pop, so every section is closed when the spec is built.
        SERVER = BUILDER.build();
    }
}
