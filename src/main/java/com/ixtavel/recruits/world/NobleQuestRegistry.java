package com.ixtavel.recruits.world;

import com.ixtavel.recruits.config.RecruitsServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * Quest catalog. Each category is a table of {@link Entry} definitions; counts are rolled
 * within the entry's range and scaled with the village size.
 *
 * <p>Mob quests store the mob id as target ({@code "minecraft:zombie"}) or {@link #RAIDERS}
 * for the pillager group.
 */
public class NobleQuestRegistry {

    public static final int OFFERS_PER_DAY = 3;
    public static final int MAX_OFFERS = 5;
    public static final int MAX_ACTIVE = 5;
    public static final int URGENT_DAYS = 3;
    public static final int WAR_DAYS = 7;

    public static final int REWARD_REPUTATION = 5;
    public static final int BOUNTY_REWARD_REPUTATION = 10;
    public static final int WAR_REWARD_REPUTATION = 10;
    public static final int RAID_REWARD_REPUTATION = 15;
    public static final int TRIBUTE_REWARD_REPUTATION = 8;
    /** Base currency reward - the quest types pay multiples of it. */
    public static final int REWARD_CURRENCY = 1;
    public static final int BOUNTY_THRESHOLD = -30;
    public static final int BOUNTY_ATONEMENT = 15;

    /** Guard job: number of checks to pass, and the interval between checks. */
    public static final int GUARD_CHECKS = 80;
    public static final int GUARD_CHECK_INTERVAL = 100;
    // messenger: minimum and maximum distance of the destination
    public static final int MESSENGER_MIN_DISTANCE = 100;
    public static final int MESSENGER_MAX_DISTANCE = 2000;

    // size scaling: counts and targets are defined "for an average village" and grow with the
    // real village size - more inhabitants, bigger job. Factor and counts are capped.
    public static final int BASE_INHABITANTS = 10;
    public static final int CAP_ITEMS = 128;
    public static final int CAP_KILLS = 20;
    public static final int CAP_GUARDS = 8;
    public static final int CAP_ANIMALS = 8;
    public static final int CAP_TRIBUTE = 64;

    /** Village size factor, capped between 0.5x (hamlet) and 3x (hub). */
    public static double sizeFactor(int inhabitants) {
        // For example, 25 inhabitants give 2.5, 3 give 0.3 raised to 0.5, and 40 give 4.0 lowered
        // to 3.0.
        return Math.max(0.5, Math.min(3.0, inhabitants / (double) BASE_INHABITANTS));
    }

    /** Scales a base amount by the size factor, rounded, clamped to [1, cap]. */
    public static int scale(int amount, double size, int cap) {
        // The product is rounded before clamping, so 16 at 2.5 gives 40 and 3 at 0.5 gives 2. The
        // floor of 1 keeps a quest from asking for zero.
        return Math.max(1, Math.min(cap, (int) Math.round(amount * size)));
    }

    public record Entry(String target, int min, int max) {
        /** Base roll within [min, max]. */
        int roll(RandomSource random) {
            // The bound max - min + 1 makes both ends reachable, so 8..16 draws from nine values.
            // This requires max >= min.
            return min + random.m_188503_(max - min + 1);
        }

        /** Base roll scaled by the village size, clamped to [1, cap]. */
        int roll(RandomSource random, double size, int cap) {
            return scale(roll(random), size, cap);
        }
    }

    /**
     * Tables built with List.of are immutable, so the factories copy them before filtering.
     */
    public static final List<Entry> DELIVERIES = List.of(
            new Entry("minecraft:bread", 8, 16),
            new Entry("minecraft:carrot", 16, 32),
            new Entry("minecraft:potato", 16, 32),
            new Entry("minecraft:beetroot", 16, 32),
            new Entry("minecraft:wheat", 16, 32)
    );

    public static final List<Entry> MONSTER_HUNTS = List.of(
            new Entry("minecraft:zombie", 4, 8),
            new Entry("minecraft:skeleton", 4, 8),
            new Entry("minecraft:spider", 3, 6),
            new Entry("minecraft:creeper", 3, 5)
    );

    public static final List<Entry> ANIMALS = List.of(
            new Entry("minecraft:cow", 2, 3),
            new Entry("minecraft:sheep", 2, 4),
            new Entry("minecraft:pig", 2, 3),
            new Entry("minecraft:chicken", 3, 5)
    );

    public static final String RAIDERS = "#raiders";

    /**
     * Mob-id aliases: a hunt posted for a quest target also accepts the related
     * variants listed here.
     */
    private static final Map<String, Set<String>> MONSTER_FAMILIES = Map.of(
            "minecraft:zombie", Set.of("minecraft:zombie", "minecraft:husk",
                    "minecraft:drowned", "minecraft:zombie_villager"),
            "minecraft:skeleton", Set.of("minecraft:skeleton", "minecraft:stray"),
            "minecraft:spider", Set.of("minecraft:spider", "minecraft:cave_spider")
    );

    /** Whether an entity counts towards the given quest target, siblings included. */
    public static boolean matchesMonster(String target, EntityType<?> type) {
        if (target == null) return false;
        // Raiders are matched by entity tag rather than by id, so this check has to come before
        // the id comparison.
        if (RAIDERS.equals(target)) return type.m_204039_(EntityTypeTags.f_13121_);
        String id = EntityType.m_20613_(type).toString();
        if (id.equals(target)) return true;
        // Only targets listed in MONSTER_FAMILIES accept variants, so a creeper hunt counts
        // creepers alone.
        Set<String> family = MONSTER_FAMILIES.get(target);
        return family != null && family.contains(id);
    }

    /** Whether hunt quests can exist at all on this server - gamerules or difficulty
     *  (Peaceful kills every monster at spawn) removing monsters voids monster quests
     *  upfront instead of letting players take an unsolvable job. */
    public static boolean monstersPossible(ServerLevel level) {
        return level.m_46791_() != Difficulty.PEACEFUL
                && level.m_46469_().m_46207_(GameRules.f_46134_);
    }

    /**
     * Whether the raider quest can exist on this server: not on Peaceful, and only if
     * one of the spawn gamerules or the pillager spawn config options allows raiders.
     */
    public static boolean raidersPossible(ServerLevel level) {
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        return level.m_46469_().m_46207_(GameRules.f_46134_)
                || level.m_46469_().m_46207_(GameRules.f_46124_)
                || RecruitsServerConfig.PillagerSpawn.get()
                || RecruitsServerConfig.ShouldPillagerPatrolsSpawn.get();
    }

    /**
     * Whether a monster of the given type is in the spawn list of any biome the
     * chunk generator can produce.
     */
    public static boolean canSpawn(ServerLevel level, String entityId) {
        Optional<EntityType<?>> type = EntityType.m_20632_(entityId);
        // An unknown id counts as not spawnable.
        if (type.isEmpty()) return false;
        // Only the MONSTER category is searched, and every call walks over every possible biome.
        for (Holder<Biome> biome : level.m_7726_().m_8481_().m_62218_()
                .m_207840_()) {
            for (MobSpawnSettings.SpawnerData spawn :
                    biome.m_203334_().m_47518_().m_151798_(MobCategory.MONSTER).m_146338_()) {
                if (spawn.f_48404_ == type.get()) return true;
            }
        }
        return false;
    }

    public static NobleQuest createDelivery(String item, int count, boolean urgent) {
        NobleQuest quest = new NobleQuest(NobleQuest.Type.DELIVERY, item, count, REWARD_REPUTATION);
        quest.urgent = urgent;
        return quest;
    }

    /** Food delivery without urgency - null if every food is excluded. */
    public static NobleQuest createFoodDelivery(RandomSource random, Set<String> excludeTargets, double size) {
        // The copy is needed because removeIf on the immutable table would throw.
        List<Entry> pool = new ArrayList<>(DELIVERIES);
        pool.removeIf(entry -> excludeTargets.contains(entry.target()));
        if (pool.isEmpty()) return null;
        Entry entry = pool.get(random.m_188503_(pool.size()));
        return createDelivery(entry.target(), entry.roll(random, size, CAP_ITEMS), false);
    }

    /** Null if no monster from the pool is spawnable here (peaceful, lush biome...). */
    @Nullable
    public static NobleQuest createMonsterHunt(ServerLevel level, RandomSource random,
                                               Set<String> excludeTargets, double size) {
        if (!monstersPossible(level)) return null;
        List<Entry> pool = new ArrayList<>(MONSTER_HUNTS);
        // The spawn check runs once per remaining entry, so a target is only offered if some biome
        // lists it as a monster spawn.
        pool.removeIf(entry -> excludeTargets.contains(entry.target()) || !canSpawn(level, entry.target()));
        if (pool.isEmpty()) return null;
        Entry entry = pool.get(random.m_188503_(pool.size()));
        return new NobleQuest(NobleQuest.Type.MONSTER_HUNT, entry.target(),
                entry.roll(random, size, CAP_KILLS), REWARD_REPUTATION);
    }

    /**
     * Raider hunt - null if raiders cannot appear on this server. Pays double currency.
     */
    @Nullable
    public static NobleQuest createRaiderHunt(ServerLevel level, RandomSource random, double size) {
        if (!raidersPossible(level)) return null;
        // The base is 3..6 raiders before size scaling, capped at CAP_KILLS, and the reputation
        // reward is 7.
        NobleQuest quest = new NobleQuest(NobleQuest.Type.RAIDER_HUNT, RAIDERS,
                scale(3 + random.m_188503_(4), size, CAP_KILLS),
                7);
        quest.rewardCurrency = REWARD_CURRENCY * 2;
        return quest;
    }

    /** Bounty on a player by id and name; {@code targetFaction} is empty if none is given. */
    public static NobleQuest createBounty(UUID target, String targetName, @Nullable String targetFaction) {
        // A bounty always asks for one kill, with the player id as text for the target. Null names
        // or factions are stored as empty strings.
        NobleQuest quest = new NobleQuest(NobleQuest.Type.BOUNTY, target.toString(), 1, BOUNTY_REWARD_REPUTATION);
        quest.targetName = targetName == null ? "" : targetName;
        quest.targetFaction = targetFaction == null ? "" : targetFaction;
        return quest;
    }

    /**
     * Urgent war hunt targeting the given enemy faction. Size scales with the hunting village.
     */
    public static NobleQuest createWarHunt(String enemyFaction, String enemyName, RandomSource random, double size) {
        // The base is 4..8 kills before size scaling, capped at CAP_KILLS, and the quest pays
        // three times the base currency.
        NobleQuest quest = new NobleQuest(NobleQuest.Type.WAR_HUNT, enemyFaction,
                scale(4 + random.m_188503_(5), size, CAP_KILLS), WAR_REWARD_REPUTATION);
        quest.targetName = enemyName;
        quest.rewardCurrency = REWARD_CURRENCY * 3;
        quest.urgent = true;
        return quest;
    }

    /**
     * Messenger job: travel to the target noble's village at (x, z). {@code count} is the
     * item amount when an item is to be delivered, otherwise the count is 1.
     */
    public static NobleQuest createMessenger(UUID targetNoble, String targetName, UUID targetVillage,
                                             int x, int z, @Nullable String item, int count) {
        // Without an item the count is forced to 1 whatever was passed in. With an item the
        // currency reward doubles.
        NobleQuest quest = new NobleQuest(NobleQuest.Type.MESSENGER, targetNoble.toString(),
                item == null ? 1 : count, REWARD_REPUTATION);
        quest.targetName = targetName;
        quest.targetVillage = targetVillage.toString();
        quest.targetX = x;
        quest.targetZ = z;
        // When no item is carried, this is stored as an empty string rather than null.
        quest.item = item == null ? "" : item;
        quest.rewardCurrency = item == null ? REWARD_CURRENCY : REWARD_CURRENCY * 2;
        return quest;
    }

    /**
     * Guard job: the target encodes the recruit demand, the count is the number of
     * guard checks.
     */
    public static NobleQuest createGuard(RandomSource random, double size) {
        // The base is 2..4 recruits, scaled and capped at CAP_GUARDS. The demand goes into the
        // target as text because the count holds the number of checks.
        int recruits = scale(2 + random.m_188503_(3), size, CAP_GUARDS);
        NobleQuest quest = new NobleQuest(NobleQuest.Type.GUARD, Integer.toString(recruits),
                GUARD_CHECKS, 6);
        quest.rewardCurrency = REWARD_CURRENCY * 2;
        return quest;
    }

    /** The recruit demand encoded in a guard quest's target. */
    public static int guardRecruits(NobleQuest quest) {
        // A target that is not a number falls back to 2 recruits, and zero or negative numbers
        // become 1.
        try {
            return Math.max(1, Integer.parseInt(quest.target));
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /**
     * Urgent raid defence; the target is the raid id.
     */
    public static NobleQuest createRaidDefense(int raidId) {
        // A raid defence is always urgent, needs one completion and pays four times the base
        // currency.
        NobleQuest quest = new NobleQuest(NobleQuest.Type.RAID_DEFENSE, Integer.toString(raidId),
                1, RAID_REWARD_REPUTATION);
        quest.rewardCurrency = REWARD_CURRENCY * 4;
        quest.urgent = true;
        return quest;
    }

    @Nullable
    public static NobleQuest createAnimals(RandomSource random, Set<String> excludeTargets, double size) {
        List<Entry> pool = new ArrayList<>(ANIMALS);
        pool.removeIf(entry -> excludeTargets.contains(entry.target()));
        if (pool.isEmpty()) return null;
        Entry entry = pool.get(random.m_188503_(pool.size()));
        return new NobleQuest(NobleQuest.Type.ANIMALS, entry.target(),
                entry.roll(random, size, CAP_ANIMALS), REWARD_REPUTATION);
    }

    /** Tribute - empty target, no currency reward. */
    public static NobleQuest createTribute(RandomSource random, double size) {
        // The base is 16..32 before size scaling, capped at CAP_TRIBUTE.
        NobleQuest quest = new NobleQuest(NobleQuest.Type.TRIBUTE, "",
                scale(16 + random.m_188503_(17), size, CAP_TRIBUTE), TRIBUTE_REWARD_REPUTATION);
        quest.rewardCurrency = 0;
        return quest;
    }

    /** A bounty candidate: player id, name and optional faction. */
    public record BountyTarget(UUID player, String name, @Nullable String faction) {}

    /** Offer rotation weights per quest type. */
    public static int weight(NobleQuest.Type type) {
        // The switch has no default, so a new quest type does not compile until it is given a
        // weight here.
        return switch (type) {
            case DELIVERY -> 4;
            case MESSENGER, MONSTER_HUNT, BOUNTY -> 2;
            case WAR_HUNT -> 4;
            case RAIDER_HUNT, GUARD, ANIMALS, TRIBUTE -> 1;
            case RAID_DEFENSE -> 0;
        };
    }
}
