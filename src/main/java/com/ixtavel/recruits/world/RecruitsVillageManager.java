/*
 * Keeps a registry of villages, each keyed by a UUID, along with every player's running noble
 * quests and the day each war was declared; load and save copy all three to and from
 * RecruitsVillageSaveData. Villages are found through the home and meeting-point memories of
 * villagers. Each tick merges villages that share a claim and dissolves long-empty ones, and once
 * per day a meeting refreshes each noble's quest offers and may elect a villager into a new noble.
 * Hits and kills by players or their recruits lower reputation, and reputation gates hire prices,
 * jobless minimums and quest access. Quests move from offers on a noble's entry into a player's
 * progress list, advance on kills or in tick, and end by turn-in, abandonment or expiry; a
 * parallel API runs the same flow by owner UUID.
 */
package com.ixtavel.recruits.world;

import com.mojang.authlib.GameProfile;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.api.governor.IGovernorModule;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorDayLoader;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.recruits.network.MessageToClientNobleInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All state lives in the three maps below. Nothing reaches RecruitsVillageSaveData until save
 * copies it, and load replaces every map wholesale, so any changes made between the last save and
 * a load are lost.
 */
public class RecruitsVillageManager {
    /**
     * Length of one day in ticks. getDay divides the level's time by it, and tick and describe use
     * the remainder as the time of day.
     */
    public static final long DAY_TICKS = 24000L;
    /**
     * The meeting window covers times of day from 10000 up to but not including 12000. tick holds
     * at most one meeting per village per day inside it.
     */
    public static final long MEETING_TIME = 10000L;
    public static final long MEETING_END = 12000L;
    /**
     * tick adds this amount to a village's emptyLoadedTicks on every call in which the village is
     * loaded but no resident has been seen recently.
     */
    public static final int TICK_INTERVAL = 100;
    public static final int VILLAGER_CHECK_INTERVAL = 200;
    /**
     * Counted in whole days. With lastNobleDeathDay at 5, day 6 gives 6 - 5 = 1 < 2 and is
     * blocked, and day 7 allows an election again.
     */
    public static final long NOBLE_DEATH_COOLDOWN_DAYS = 2L;
    /**
     * 20 * 60 * 100 = 120000. At TICK_INTERVAL per empty call, that is 1200 such calls before the
     * village is dropped.
     */
    public static final long DISSOLVE_EMPTY_TICKS = 20L * 60 * 100;
    /**
     * Reputation deltas for a throttled hit, for killing a villager and for killing a noble. They
     * are applied to the player in full and passed through NobleReputation.getFactionDelta for the
     * faction.
     */
    public static final int REP_HIT = -3;
    public static final int REP_KILL_VILLAGER = -15;
    public static final int REP_KILL_NOBLE = -40;
    /**
     * Fallback minimum count of jobless villagers needed to hire, used when there is no player or
     * reputation does not apply to the noble.
     */
    public static final int MIN_JOBLESS_FOR_HIRE = 3;
    /**
     * Points per wanted unit, indexed by trade level clamped to 3: level 1 gives 3, level 2 gives
     * 2, level 3 and above give 1. Index 0 is never read, because pickTraderType skips levels of 0
     * or below.
     */
    private static final int[] WISH_POINTS = new int[]{0, 3, 2, 1};
    private static final int WISH_WEIGHT = 3;
    /**
     * Stored in the victim's persistent data as the game time of the last counted hit. Within
     * HIT_THROTTLE_TICKS of it, further hits on that victim change no reputation, whoever the
     * attacker is.
     */
    private static final String HIT_THROTTLE_KEY = "RecruitsNobleRepHit";
    private static final int HIT_THROTTLE_TICKS = 20;

    /**
     * The insertion order is relied on. findVillage breaks ties between claimed villages by it,
     * and the claim merge keeps the earliest village of each place in a claim.
     */
    private final Map<UUID, RecruitsVillage> villages = new LinkedHashMap<>();
    
    /**
     * Player UUID to that player's quest progress list. acceptQuest and acceptQuestFor refuse a
     * new quest once 5 of them are unexpired, and empty lists are removed by removeProgress,
     * expireQuests and updateRunningQuests.
     */
    private final Map<UUID, List<NobleQuestProgress>> activeQuests = new HashMap<>();
    /**
     * Keys have the form "factionA|factionB" and are written in both directions. The value is the
     * day the war was declared, which getRecentEnemies reads to offer war hunts.
     */
    private final Map<String, Long> warDays = new HashMap<>();

    /**
     * A single random source shared by elections, trader type picks, quest rolls and messenger
     * item rolls.
     */
    private final RandomSource random = RandomSource.m_216327_();

    /**
     * Clears all three maps before filling them, so villages, quests or wars missing from the save
     * data vanish from memory as well.
     */
    public void load(ServerLevel overworld){
        var data = RecruitsVillageSaveData.get(overworld);
        this.villages.clear();
        this.activeQuests.clear();
        this.warDays.clear();
        for (RecruitsVillage village : data.getVillages()){
            this.villages.put(village.getId(), village);
        }
        // Each quest list is wrapped in a new ArrayList. Later additions and removals here then do
        // not reach the save data's own lists until the next save.
        data.getActiveQuests().forEach((player, quests) -> this.activeQuests.put(player, new ArrayList<>(quests)));
        this.warDays.putAll(data.getWarDays());
    }

    /**
     * Hands the save data fresh collections rather than the live maps, so later changes in this
     * manager do not leak into the saved state until save is called again.
     */
    public void save(ServerLevel overworld){
        var data = RecruitsVillageSaveData.get(overworld);
        data.setVillages(new ArrayList<>(this.villages.values()));
        Map<UUID, List<NobleQuestProgress>> quests = new HashMap<>();
        this.activeQuests.forEach((player, list) -> quests.put(player, new ArrayList<>(list)));
        data.setActiveQuests(quests);
        data.setWarDays(new HashMap<>(this.warDays));
        data.m_77762_();
    }

    public static boolean isReputationEnabled(){
        return RecruitsServerConfig.NobleReputationEnabled.get();
    }

    public static boolean isQuestsEnabled(){
        return RecruitsServerConfig.NobleQuestsEnabled.get();
    }

    /**
     * Integer division. For example, a time of 50000 gives 50000 / 24000 = 2, and every time from
     * 48000 to 71999 falls on that same day.
     */
    public static long getDay(Level level){
        return level.m_46468_() / DAY_TICKS;
    }

    /**
     * A read-only view, but a live one. Villages added, merged or dissolved later show up through
     * it, so callers must not iterate it while calling tick.
     */
    public Collection<RecruitsVillage> getVillages(){
        return Collections.unmodifiableCollection(this.villages.values());
    }

    @Nullable
    public RecruitsVillage getVillage(@Nullable UUID id){
        return id == null ? null : this.villages.get(id);
    }

    /**
     * Returns null when no village's range covers pos. It never creates a village, whereas
     * updateVillager does.
     */
    @Nullable
    public RecruitsVillage findVillage(ResourceKey<Level> dimension, BlockPos pos){
        RecruitsVillage best = null;
        double bestDist = Double.MAX_VALUE;

        for (RecruitsVillage village : this.villages.values()){
            if (!village.isInRange(dimension, pos)) continue;
            // Any claimed village in range scores between -1 and 0, so it always beats an unclaimed
            // one however close that is. Between several claimed villages in range, as a claim
            // with a founded village holds, the nearest wins; on a tie, the first in map order.
            double dist = village.getClaim() != null ? -1 / (1 + village.distanceSqr(pos)) : village.distanceSqr(pos);
            if (dist < bestDist){
                bestDist = dist;
                best = village;
            }
        }
        return best;
    }

    /**
     * Uses the home memory first and falls back to the meeting memory only when a home exists in
     * this dimension but no village covers it. A villager with no home, or with a home in another
     * dimension, gets null without any look at the meeting point.
     */
    @Nullable
    public RecruitsVillage getVillageOfVillager(Villager villager){
        Optional<GlobalPos> home = villager.m_6274_().m_21952_(MemoryModuleType.f_26359_);
        if (home.isEmpty()) return null;

        GlobalPos pos = home.get();
        if (!pos.m_122640_().equals(villager.m_9236_().m_46472_())) return null;

        RecruitsVillage village = this.findVillage(pos.m_122640_(), pos.m_122646_());
        return village != null ? village : this.getVillageOfBell(villager);
    }

    @Nullable
    private RecruitsVillage getVillageOfBell(Villager villager){
        Optional<GlobalPos> meeting = villager.m_6274_().m_21952_(MemoryModuleType.f_26362_);
        if (meeting.isEmpty() || !meeting.get().m_122640_().equals(villager.m_9236_().m_46472_())){
            return null;
        }
        return this.findVillage(meeting.get().m_122640_(), meeting.get().m_122646_());
    }

    @Nullable
    public RecruitsVillage getVillageOfNoble(VillagerNobleEntity noble){
        return this.getVillage(noble.getVillageId());
    }

    /**
     * Returns an empty list for a null claim. Only villages whose dimension is Level.f_46428_ are
     * tested, by the chunk that holds their centre, so a village whose area overlaps the claim but
     * whose centre lies outside is not counted.
     */
    public List<RecruitsVillage> getVillagesInClaim(@Nullable RecruitsClaim claim){
        List<RecruitsVillage> list = new ArrayList<>();
        if (claim == null) return list;

        for (RecruitsVillage village : this.villages.values()){
            if (!village.getDimension().equals(Level.f_46428_)) continue;
            if (!claim.containsChunk(new ChunkPos(village.getCenter()))) continue;
            list.add(village);
        }
        return list;
    }

    /**
     * Sums getInhabitants over getVillagesInClaim, so a null claim or a claim with no village
     * centre inside gives 0.
     */
    public int getInhabitants(@Nullable RecruitsClaim claim, long day){
        int count = 0;
        for (RecruitsVillage village : this.getVillagesInClaim(claim)){
            count += village.getInhabitants(day);
        }
        return count;
    }

    /**
     * Each noble UUID in the village is looked up in this level. Nobles that are not loaded or
     * fail the liveness check are skipped from the result, but their entries stay in
     * village.nobles.
     */
    public List<VillagerNobleEntity> getLoadedNobles(ServerLevel level, RecruitsVillage village){
        List<VillagerNobleEntity> list = new ArrayList<>();
        if (!village.getDimension().equals(level.m_46472_())) return list;

        for (UUID uuid : village.nobles.keySet()){
            if (!(level.m_8791_(uuid) instanceof VillagerNobleEntity noble)) continue;
            if (!noble.m_6084_()) continue;

            list.add(noble);
        }
        return list;
    }

    /**
     * Searches the village area grown by 16 blocks. The final identity check demands that
     * getVillageOfVillager resolves to this exact village object, so a villager standing inside
     * the box whose home belongs to a neighbouring village is excluded.
     */
    public List<Villager> findJoblessResidents(ServerLevel level, RecruitsVillage village){
        if (!village.getDimension().equals(level.m_46472_())) return new ArrayList<>();

        return level.m_6443_(Villager.class, village.getArea().m_82400_(16.0), villager ->
            villager.m_6084_()
                && !villager.m_6162_()
                && !villager.m_20159_()
                && villager.m_7141_().m_35571_().equals(VillagerProfession.f_35585_)
                && this.getVillageOfVillager(villager) == village
        );
    }

    /**
     * A noble with a village uses that village's residents. A noble without one falls back to a
     * 32-block box around itself with the same profession and flag filters, but with no residency
     * check.
     */
    public List<Villager> findHireableVillagers(ServerLevel level, VillagerNobleEntity noble){
        RecruitsVillage village = this.getVillageOfNoble(noble);
        if (village != null) return this.findJoblessResidents(level, village);

        return level.m_6443_(Villager.class, noble.m_20191_().m_82400_(32.0), villager ->
            villager.m_6084_()
                && !villager.m_6162_()
                && !villager.m_20159_()
                && villager.m_7141_().m_35571_().equals(VillagerProfession.f_35585_)
        );
    }

    @Nullable
    public Villager pickVillagerForHire(ServerLevel level, VillagerNobleEntity noble){
        return this.pickVillagerForHire(level, noble, null);
    }

    /**
     * Returns null when there are fewer hireable villagers than getMinJobless demands for this
     * player. For example, with a minimum of 3 and 2 candidates, no one is picked. Otherwise the
     * list is sorted by squared distance to the noble and the nearest villager is returned.
     */
    @Nullable
    public Villager pickVillagerForHire(ServerLevel level, VillagerNobleEntity noble, @Nullable UUID player){
        List<Villager> list = this.findHireableVillagers(level, noble);
        if (list.size() < this.getMinJobless(level.m_7654_(), player, noble)) return null;

        list.sort(Comparator.comparingDouble(villager -> villager.m_20280_(noble)));
        return list.get(0);
    }

    /**
     * Records the villager as a resident under the current day. The lookup tries the home position
     * first, then the meeting point. A brand new village centred on the meeting point is created
     * only when neither position is covered, and a villager with no home, or a home in another
     * dimension, is ignored entirely.
     */
    public void updateVillager(ServerLevel level, Villager villager){
        Optional<GlobalPos> home = villager.m_6274_().m_21952_(MemoryModuleType.f_26359_);
        if (home.isEmpty()) return;

        GlobalPos bed = home.get();
        if (!bed.m_122640_().equals(level.m_46472_())) return;

        long day = getDay(level);
        RecruitsVillage village = this.findVillage(level.m_46472_(), bed.m_122646_());
        if (village == null){
            Optional<GlobalPos> meeting = villager.m_6274_().m_21952_(MemoryModuleType.f_26362_);
            if (meeting.isEmpty() || !meeting.get().m_122640_().equals(level.m_46472_())) return;

            BlockPos bell = meeting.get().m_122646_();
            village = this.findVillage(level.m_46472_(), bell);
            if (village == null){
                village = new RecruitsVillage(UUID.randomUUID(), level.m_46472_(), bell);
                // Seeded with the current game time so tick does not count the new village as
                // empty before it has been seen.
                village.lastResidentSeenTime = level.m_46467_();
                this.villages.put(village.getId(), village);
            }
        }
        // Overwrites any earlier day, so residents always holds the most recent day each villager
        // was seen. removeStaleResidents and getInhabitants work from these days.
        village.residents.put(villager.m_20148_(), day);
        village.lastResidentSeenTime = level.m_46467_();
    }

    @Nullable
    public RecruitsVillage foundVillage(ServerLevel level, BlockPos bell){
        // Returns null rather than creating a second village within an existing village's radius;
        // a claim holds a founded village beside its own.
        RecruitsVillage covering = this.findVillage(level.m_46472_(), bell);
        if (covering != null && covering.distanceSqr(bell) <= RecruitsVillage.RADIUS_SQR) return null;

        RecruitsVillage village = new RecruitsVillage(UUID.randomUUID(), level.m_46472_(), bell);
        village.lastResidentSeenTime = level.m_46467_();
        this.villages.put(village.getId(), village);
        return village;
    }

    /**
     * Reconciles a noble's stored village id and slot with the registry, and returns the village
     * or null. There are three cases. If the stored village exists but lacks the noble, the noble
     * is re-added. If the stored village is gone, the village covering the noble's position is
     * adopted. If there is none, the noble's link is cleared. Every call also syncs the trader
     * type and refreshes lastResidentSeenTime, so a noble alone keeps a village from dissolving.
     */
    @Nullable
    public RecruitsVillage ensureNoble(ServerLevel level, VillagerNobleEntity noble) {
        RecruitsVillage village = this.getVillage(noble.getVillageId());
        if (village != null && !village.nobles.containsKey(noble.m_20148_())){
            // The noble keeps its stored slot only if that slot is non-negative and no other entry
            // holds it. For example, a stored slot 1 already taken by another noble falls back to
            // getNextFreeSlot.
            int slot = noble.getVillageSlot() >= 0 && this.isSlotFree(village, noble.getVillageSlot())
                ? noble.getVillageSlot()
                : village.getNextFreeSlot();
            village.addNoble(noble.m_20148_(), slot, noble.getTraderType());
            noble.setVillage(village.getId(), slot);
        }

        if (village == null){
            village = this.findVillage(level.m_46472_(), noble.m_20183_());
            if (village == null){
                if (noble.getVillageId() != null){
                    noble.setVillage(null, -1);
                }
                return null;
            }

            // An entry can already exist here when mergeVillagesInClaims moved this noble into the
            // surviving village while its own stored id still names the removed one. In that case
            // the slot given during the merge is kept.
            RecruitsVillage.NobleEntry existing = village.nobles.get(noble.m_20148_());
            int slot = existing != null ? existing.slot : village.getNextFreeSlot();
            village.addNoble(noble.m_20148_(), slot, noble.getTraderType());
            noble.setVillage(village.getId(), slot);
        }

        RecruitsVillage.NobleEntry entry = village.nobles.get(noble.m_20148_());
        if (entry != null) entry.traderType = noble.getTraderType();

        village.lastResidentSeenTime = level.m_46467_();
        return village;
    }

    /**
     * A linear scan over all entries. It returns true for a village with no nobles.
     */
    private boolean isSlotFree(RecruitsVillage village, int slot){
        for (RecruitsVillage.NobleEntry entry : village.nobles.values()){
            if (entry.slot == slot) return false;
        }
        return true;
    }

    /**
     * A removal that is not a kill leaves lastNobleDeathDay alone, so only a kill starts the
     * election cooldown. The home bed is released whether or not the noble had a village.
     */
    public void onNobleRemoved(ServerLevel level, VillagerNobleEntity noble, boolean killed){
        RecruitsVillage village = this.getVillage(noble.getVillageId());
        if (village != null){
            village.nobles.remove(noble.m_20148_());
            if (killed) village.lastNobleDeathDay = getDay(level);
        }
        releaseBed(level, noble.getHomeBed());
    }

    /**
     * Does nothing for a null position or when the POI manager reports no point of type
     * PoiTypes.f_218060_ at bed. An IllegalStateException from the release call is only logged at
     * debug level.
     */
    public static void releaseBed(ServerLevel level, @Nullable BlockPos bed){
        if (bed == null) return;

        PoiManager poiManager = level.m_8904_();
        if (!poiManager.m_217874_(PoiTypes.f_218060_, bed)) return;

        try {
            poiManager.m_27154_(bed);
        } catch (IllegalStateException e){
            Main.LOGGER.debug("Could not release noble bed at {}", bed);
        }
    }

    /**
     * Only villages in this level's dimension take part. The claim looked up on the later village
     * decides its group, and the first village met for that claim in map order is the one kept.
     */
    private void mergeVillagesInClaims(ServerLevel level) {
        Map<UUID, RecruitsVillage> byClaim = new HashMap<>();

        Iterator<RecruitsVillage> iterator = this.villages.values().iterator();
        while (iterator.hasNext()) {
            RecruitsVillage villageA = iterator.next();
            if (!villageA.getDimension().equals(level.m_46472_())) continue;

            RecruitsClaim claim = villageA.getClaim();
            if (claim == null) continue;

            // The first village met for each claim survives, and every later village in the same
            // claim within its radius is folded into it and removed; one founded farther away
            // stays. byClaim is rebuilt on every call, so the merge is repeated each tick.
            RecruitsVillage villageB = byClaim.putIfAbsent(claim.getUUID(), villageA);
            if (villageB == null || villageB.distanceSqr(villageA.getCenter()) > RecruitsVillage.RADIUS_SQR) continue;

            // merge villageA into villageB
            villageA.residents.forEach((uuid, time) -> villageB.residents.merge(uuid, time, Math::max));

            // Nobles - alle rein in villageB
            for (Map.Entry<UUID, RecruitsVillage.NobleEntry> entry : villageA.nobles.entrySet()) {
                if (!villageB.nobles.containsKey(entry.getKey())) {
                    // Moved nobles get fresh slots in villageB and not their old numbers. The
                    // noble entities still store villageA's id until ensureNoble adopts them.
                    villageB.addNoble(entry.getKey(), villageB.getNextFreeSlot(), entry.getValue().traderType);
                }
            }

            // Reputation - schlechtere gewinnt (konservativ)
            villageA.playerReputation.forEach((uuid, rep) -> villageB.playerReputation.merge(uuid, rep, Math::min));
            villageA.factionReputation.forEach((team, rep) -> villageB.factionReputation.merge(team, rep, Math::min));

            // Misc
            villageB.lastNobleDeathDay = Math.max(villageB.lastNobleDeathDay, villageA.lastNobleDeathDay);
            villageB.lastResidentSeenTime = Math.max(villageB.lastResidentSeenTime, villageA.lastResidentSeenTime);

            // Removing through the iterator is what allows villageA to be dropped while the loop
            // is still walking the map.
            iterator.remove();
        }
    }

    /**
     * The merge runs first, so dissolution, meetings and raid offers in the same call only see the
     * surviving villages. Quest expiry runs at the end, and only for one dimension.
     */
    public void tick(ServerLevel level){
        this.mergeVillagesInClaims(level);

        long gameTime = level.m_46467_();
        long day = getDay(level);
        long time = level.m_46468_() % DAY_TICKS;

        Iterator<RecruitsVillage> iterator = this.villages.values().iterator();
        while (iterator.hasNext()){
            RecruitsVillage village = iterator.next();
            if (!village.getDimension().equals(level.m_46472_())) continue;
            // Villages whose centre is not loaded are skipped entirely. They neither age toward
            // dissolution nor hold meetings.
            if (!level.m_143340_(village.getCenter())) continue;

            // A village counts as empty once more than 400 ticks have passed since any resident or
            // noble refreshed lastResidentSeenTime. A single sighting resets the counter to 0.
            if (gameTime - village.lastResidentSeenTime > 400){
                village.emptyLoadedTicks += TICK_INTERVAL;
                if (village.emptyLoadedTicks >= DISSOLVE_EMPTY_TICKS){
                    iterator.remove();
                    continue;
                }
            } else {
                village.emptyLoadedTicks = 0;
            }

            // A meeting happens when the time of day is from 10000 up to 11999, or whenever
            // GovernorDayLoader reports a day term at the centre. lastElectionDay still caps it at
            // one meeting per village per day. For example, a time of 10500 on day 3 with
            // lastElectionDay 2 holds a meeting and sets lastElectionDay to 3.
            boolean meeting = (time >= MEETING_TIME && time < MEETING_END) || GovernorDayLoader.isDayTermAt(village.getCenter());
            if (meeting && village.lastElectionDay != day){
                village.lastElectionDay = day;
                this.holdMeeting(level, village, day);
            }
            // Raid offers are checked on every call rather than only at meetings, so a raid that
            // starts mid-day shows up as an offer right away.
            if(isQuestsEnabled()) this.updateRaidOffers(level, village, day);

        }

        if(isQuestsEnabled()){
            this.updateRunningQuests(level, time);
        }

        // Expiry runs only when ticking the level keyed Level.f_46428_. When tick is called for
        // several levels, quests are therefore expired once per round rather than once per level.
        if (level.m_46472_().equals(Level.f_46428_)){
            this.expireQuests(level.m_7654_(), gameTime);
        }
    }

    /**
     * Stale residents are pruned first, so the inhabitant count used for noble capacity reflects
     * recent sightings. Village needs are computed once and shared by every noble's offer refresh.
     * An election then runs only when spawning is enabled, capacity is not yet reached, the death
     * cooldown has passed and a candidate exists.
     */
    private void holdMeeting(ServerLevel level, RecruitsVillage village, long day){
        village.removeStaleResidents(day);
        
        if(isQuestsEnabled()){
            if (!village.nobles.isEmpty()) {
                Needs needs = computeNeeds(level, village);
                for(Map.Entry<UUID, RecruitsVillage.NobleEntry> entry : village.nobles.entrySet()){
                    refreshOffers(level, village, entry.getKey(), entry.getValue(), day, needs);
                }
            }
        }
        
        if (!RecruitsServerConfig.NobleVillagerSpawn.get()) return;

        int inhabitants = village.getInhabitants(day);
        int capacity = RecruitsVillage.getDesiredNobles(
            inhabitants,
            RecruitsServerConfig.NobleMinInhabitants.get(),
            RecruitsServerConfig.NobleInhabitantsPerAdditional.get(),
            RecruitsServerConfig.NobleMaxPerVillage.get()
        );

        if (village.nobles.size() >= capacity) return;
        if (day - village.lastNobleDeathDay < NOBLE_DEATH_COOLDOWN_DAYS) return;

        List<Villager> candidates = level.m_6443_(Villager.class, village.getArea(), villager -> isCandidate(village, villager));
        if (candidates.isEmpty()) return;

        // Keeps every candidate that shares the lowest rank and then picks one of them uniformly
        // at random. For example, two jobless candidates, which both rank 0, each have a 1 in 2
        // chance.
        int best = Integer.MAX_VALUE;
        List<Villager> first = new ArrayList<>();
        for (Villager candidate : candidates){
            int rank = electionRank(candidate);
            if (rank < best){
                best = rank;
                first.clear();
            }
            if (rank == best) first.add(candidate);
        }

        Villager chosen = first.get(this.random.m_188503_(first.size()));
        this.convertToNoble(level, village, chosen);
    }

    /**
     * Lower ranks win. Profession f_35585_ ranks 0 and profession f_35596_ ranks 1. Anything else
     * ranks 2 + level * 1000 + the second value, capped at 999. For example, level 2 with a value
     * of 40 ranks 2042, and level 1 with 1500 ranks 1001.
     */
    private static int electionRank(Villager villager){
        VillagerProfession profession = villager.m_7141_().m_35571_();
        if (profession.equals(VillagerProfession.f_35585_)) return 0;
        if (profession.equals(VillagerProfession.f_35596_)) return 1;

        return 2 + villager.m_7141_().m_35576_() * 1000 + Math.min(999, villager.m_7809_());
    }

    /**
     * Builds a debug report: one header line with the day, the time and the total village count,
     * then one line per village in this level's dimension. The candidate count is shown as "?" for
     * unloaded villages because it would need an entity search.
     */
    public List<String> describe(ServerLevel level){
        List<String> lines = new ArrayList<>();
        long day = getDay(level);
        long time = level.m_46468_() % DAY_TICKS;
        lines.add("Day " + day + ", time " + time + " (meeting " + MEETING_TIME + "-" + MEETING_END + "), villages: " + this.villages.size());

        for (RecruitsVillage village : this.villages.values()){
            if (!village.getDimension().equals(level.m_46472_())) continue;

            BlockPos c = village.getCenter();
            int inhabitants = village.getInhabitants(day);
            int desired = RecruitsVillage.getDesiredNobles(inhabitants,
                RecruitsServerConfig.NobleMinInhabitants.get(),
                RecruitsServerConfig.NobleInhabitantsPerAdditional.get(),
                RecruitsServerConfig.NobleMaxPerVillage.get());
            boolean loaded = level.m_143340_(c);
            String candidates = loaded ? String.valueOf(level.m_6443_(Villager.class, village.getArea(), v -> isCandidate(village, v)).size()) : "?";
            boolean cooldown = day - village.lastNobleDeathDay < NOBLE_DEATH_COOLDOWN_DAYS;

            lines.add(String.format(Locale.ROOT,
                "- %d %d %d: inhabitants %d, nobles %d/%d, candidates %s, last meeting day %d%s%s",
                c.m_123341_(), c.m_123342_(), c.m_123343_(), inhabitants,
                village.nobles.size(), desired, candidates, village.lastElectionDay,
                loaded ? "" : ", not loaded", cooldown ? ", cooldown (noble died)" : ""));
        }
        return lines;
    }

    /**
     * A villager must be alive, pass the flag checks, be listed among the village's residents and
     * also resolve to this same village by home or meeting point. Being a resident alone is not
     * enough after a merge or a move.
     */
    private boolean isCandidate(RecruitsVillage village, Villager villager){
        if (!villager.m_6084_() || villager.m_6162_() || villager.m_5803_()) return false;
        if (villager.m_20159_() || villager.m_21523_()) return false;
        if (!village.residents.containsKey(villager.m_20148_())) return false;

        RecruitsVillage bedVillage = this.getVillageOfVillager(villager);

        return bedVillage == village;
    }

    /**
     * Returns null, leaving the villager untouched, only when the noble entity cannot be created.
     * Otherwise the noble takes over the villager's appearance, inventory, name, home bed and
     * scoreboard team. It is then spawned, the villager's memories are erased and the villager is
     * removed. Finally the noble is registered in the village's chosen slot and the ceremony
     * plays.
     */
    @Nullable
    public VillagerNobleEntity convertToNoble(ServerLevel level, RecruitsVillage village, Villager villager){
        VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
        if (noble == null) return null;

        if (villager.m_5803_()) villager.m_5796_();

        noble.m_20359_(villager);
        noble.initSpawn();
        AbstractRecruitEntity.applyVariantFromVillager(noble, villager);
        // Picked before the noble is registered, so getUsedTraderTypes does not yet include the
        // new noble's own type.
        noble.setTraderType(this.pickTraderType(level, village));

        // Only non-empty stacks are passed on, each through m_41777_ before it is added to the
        // noble's inventory.
        for (ItemStack stack : villager.m_35311_().f_19147_){
            if (!stack.m_41619_()) noble.getInventory().m_19173_(stack.m_41777_());
        }

        if (villager.m_8077_()) noble.m_6593_(villager.m_7770_());

        villager.m_6274_().m_21952_(MemoryModuleType.f_26359_)
            .filter(home -> home.m_122640_().equals(level.m_46472_()))
            .ifPresent(home -> noble.setHomeBed(home.m_122646_()));

        // The same slot number is used for the noble's stored link, its anchor target and the
        // registry entry added after spawning, so all three agree.
        int slot = village.getNextFreeSlot();
        noble.setVillage(village.getId(), slot);
        noble.goToAnchor(village.getAnchor(slot));

        Team team = villager.m_5647_();
        if (team != null){
            PlayerTeam playerTeam = level.m_6188_().m_83489_(team.m_5758_());
            if (playerTeam != null) level.m_6188_().m_6546_(noble.m_20149_(), playerTeam);
        }

        // The Forge conversion event fires before the noble is added to the level, while both
        // entities are still present.
        ForgeEventFactory.onLivingConvert(villager, noble);
        level.m_7967_(noble);

        // Releasing the one memory is a config choice, while the other two are always erased
        // before the villager is removed.
        if (RecruitsServerConfig.RecruitTablesPOIReleasing.get()){
            villager.m_35428_(MemoryModuleType.f_26360_);
        }
        villager.m_35428_(MemoryModuleType.f_26361_);
        villager.m_35428_(MemoryModuleType.f_26362_);

        // The villager leaves the resident list before the noble is registered, so the inhabitant
        // count drops by one.
        village.residents.remove(villager.m_20148_());
        villager.m_146870_();
        village.addNoble(noble.m_20148_(), slot, noble.getTraderType());
        village.lastResidentSeenTime = level.m_46467_();

        this.playElectionCeremony(level, village, noble);

        return noble;
    }

    /**
     * Returns "" when the registry lists no trader types. Types not yet used in the village are
     * preferred, and the full list is used only when every type is taken. Without wanted units
     * from the governor, the pick is uniform. Otherwise each type's weight is 1 + 3 * points.
     */
    private String pickTraderType(ServerLevel level, RecruitsVillage village){
        List<String> all = RecruitsHireTradesRegistry.getAllTraderTypes();
        if (all.isEmpty()) return "";

        Set<String> used = village.getUsedTraderTypes();

        List<String> unused = new ArrayList<>(all);
        unused.removeAll(used);
        List<String> pool = unused.isEmpty() ? all : unused;

        Set<String> wanted = GovernorManager.getWantedUnits(GovernorManager.getClaimAt(level, village.getCenter()));
        if (wanted.isEmpty()) return pool.get(this.random.m_188503_(pool.size()));

        int[] weights = new int[pool.size()];
        int total = 0;
        for (int i = 0; i < pool.size(); i++){
            int points = 0;
            for (String unit : wanted){
                // Worked example: wanted unit X is offered at level 1 by type A, and nothing
                // wanted is offered by type B. A gets 3 points and weight 1 + 3 * 3 = 10, B gets
                // weight 1, so A wins 10 times in 11.
                int tradeLevel = RecruitsHireTradesRegistry.getOfferLevel(pool.get(i), ResourceLocation.m_135820_(unit));
                if (tradeLevel > 0) points += WISH_POINTS[Math.min(tradeLevel, WISH_POINTS.length - 1)];
            }
            weights[i] = 1 + WISH_WEIGHT * points;
            total += weights[i];
        }

        // The roll falls in 0 to total - 1 and walks the cumulative weights. With weights 10 and
        // 1, rolls 0 to 9 choose the first type and roll 10 chooses the second. The final return
        // is only reached if the loop falls through.
        int roll = this.random.m_188503_(total);
        for (int i = 0; i < pool.size(); i++){
            roll -= weights[i];
            if (roll < 0) return pool.get(i);
        }
        return pool.get(pool.size() - 1);
    }

    /**
     * A sound plays at the village centre and two particle bursts appear at the noble. The chat
     * message goes only to players in this level whose position lies within the village's range.
     */
    private void playElectionCeremony(ServerLevel level, RecruitsVillage village, VillagerNobleEntity noble){
        BlockPos center = village.getCenter();
        level.m_5594_(null, center, SoundEvents.f_11699_, SoundSource.BLOCKS, 2.0F, 1.0F);
        level.m_8767_(ParticleTypes.f_123748_, noble.m_20185_(), noble.m_20186_() + 1.0, noble.m_20189_(), 20, 0.5, 1.0, 0.5, 0.1);
        level.m_8767_(ParticleTypes.f_123767_, noble.m_20185_(), noble.m_20186_() + 1.0, noble.m_20189_(), 30, 0.5, 1.0, 0.5, 0.2);

        Component message = Component.m_237115_("chat.recruits.noble.elected");
        for (ServerPlayer player : level.m_6907_()){
            if (village.isInRange(level.m_46472_(), player.m_20183_())){
                player.m_213846_(message);
            }
        }
    }

    /**
     * Whose reputation a deed counts against: the player credited and that player's faction id,
     * which may be null.
     */
    public record Actor(UUID player, @Nullable String faction){
    }

    /**
     * A player is credited directly. An owned recruit with an owner UUID credits its owner: when
     * the owner is online, the faction comes from the owner's team, otherwise from the recruit's
     * own team. Every other entity, or null, yields null, and the callers then skip reputation and
     * quest progress.
     */
    @Nullable
    public Actor resolveActor(@Nullable Entity entity){
        if (entity instanceof ServerPlayer player){
            return new Actor(player.m_20148_(), getFactionId(player));
        }
        if (entity instanceof AbstractRecruitEntity recruit && recruit.isOwned() && recruit.getOwnerUUID() != null){
            Player owner = recruit.getOwner();
            String faction = owner instanceof ServerPlayer serverOwner
                ? getFactionId(serverOwner)
                : getFactionId(recruit.m_5647_());

            return new Actor(recruit.getOwnerUUID(), faction);
        }
        return null;
    }

    @Nullable
    public static String getFactionId(@Nullable Player player){
        return player == null ? null : getFactionId(player.m_5647_());
    }

    /**
     * A team counts as a faction only while the faction manager exists and knows the team's name.
     * Any other team gives null, exactly as if there were no team.
     */
    @Nullable
    public static String getFactionId(@Nullable Team team){
        if (team == null || FactionEvents.recruitsFactionManager == null) return null;

        return FactionEvents.recruitsFactionManager.getFactionByStringID(team.m_5758_()) != null ? team.m_5758_() : null;
    }

    /**
     * An online player's faction comes from their team. An offline player is found by scanning
     * every faction's leader and member list, and null member entries are skipped. The first
     * faction that matches wins.
     */
    @Nullable
    public static String getFactionOf(MinecraftServer server, UUID player){
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) return getFactionId(online);

        if (FactionEvents.recruitsFactionManager == null) return null;

        for (RecruitsFaction faction : FactionEvents.recruitsFactionManager.getFactions()){
            if (player.equals(faction.getTeamLeaderUUID())) return faction.getStringID();
            for (RecruitsPlayerInfo member : faction.members){
                if (member != null && player.equals(member.getUUID())) return faction.getStringID();
            }
        }
        return null;
    }

    public static boolean isLeader(UUID player, @Nullable String factionId){
        if (factionId == null || FactionEvents.recruitsFactionManager == null) return false;

        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
        return faction != null && player.equals(faction.getTeamLeaderUUID());
    }

    /**
     * The player takes the full delta. The faction takes NobleReputation.getFactionDelta(delta),
     * and the actor's faction id is passed on even when it is null.
     */
    public void addReputation(RecruitsVillage village, @Nullable Actor actor, int delta){
        if (!isReputationEnabled() || village == null || actor == null) return;

        village.addPlayerReputation(actor.player(), delta);
        village.addFactionReputation(actor.faction(), NobleReputation.getFactionDelta(delta));
    }

    /**
     * A player without a faction is scored with faction reputation 0 and both flags false.
     * Otherwise the village's reputation for that faction and whether the player leads it are both
     * fed into NobleReputation.getEffective.
     */
    public int getEffectiveReputation(RecruitsVillage village, UUID player, @Nullable String faction){
        int playerRep = village.getPlayerReputation(player);
        if (faction == null){
            return NobleReputation.getEffective(playerRep, 0, false, false);
        }
        return NobleReputation.getEffective(
            playerRep,
            village.getFactionReputation(faction),
            true,
            isLeader(player, faction)
        );
    }

    public int getEffectiveReputation(RecruitsVillage village, ServerPlayer player) {
        return this.getEffectiveReputation(village, player.m_20148_(), getFactionId(player));
    }

    /**
     * Returns null when reputation is disabled. Every caller treats that as "no reputation rules",
     * falling back to the base cost, the default jobless minimum or non-hostility.
     */
    @Nullable
    private RecruitsVillage getReputationVillage(VillagerNobleEntity noble){
        if (!isReputationEnabled()) return null;
        return this.getVillageOfNoble(noble);
    }

    /**
     * Returns 0 for a null player, when reputation is disabled or when the noble has no village.
     * The faction is found through getFactionOf, which also works for offline players.
     */
    public int getReputationAt(MinecraftServer server, @Nullable UUID player, VillagerNobleEntity noble){
        if (player == null) return 0;

        RecruitsVillage village = this.getReputationVillage(noble);
        return village == null ? 0 : this.getEffectiveReputation(village, player, getFactionOf(server, player));
    }

    /**
     * MIN_JOBLESS_FOR_HIRE applies to a null player or a noble outside the reputation rules.
     * Otherwise NobleReputation derives the minimum from the player's effective reputation at this
     * noble.
     */
    public int getMinJobless(MinecraftServer server, @Nullable UUID player, VillagerNobleEntity noble){
        if (player == null || this.getReputationVillage(noble) == null) return MIN_JOBLESS_FOR_HIRE;
        return NobleReputation.getMinJobless(this.getReputationAt(server, player, noble));
    }

    /**
     * A null or empty embargo team id, or a missing diplomacy manager, always means no embargo.
     */
    public static boolean hasEmbargo(ServerPlayer player, VillagerNobleEntity noble){
        String teamId = noble.getEmbargoTeamID();
        if (teamId == null || teamId.isEmpty() || FactionEvents.recruitsDiplomacyManager == null) return false;

        return FactionEvents.recruitsDiplomacyManager.hasEmbargo(player.m_20148_(), teamId);
    }

    public boolean isHostile(ServerPlayer player, VillagerNobleEntity noble){
        RecruitsVillage village = this.getReputationVillage(noble);
        return village != null && NobleReputation.getTier(this.getEffectiveReputation(village, player)) == NobleReputation.Tier.HOSTILE;
    }

    /**
     * Returns -1 when the player may not hire, and the price otherwise. The checks run in order:
     * embargo, then reputation rules, where none return the base trade.cost, then a hostile tier,
     * then a trade level still locked for this reputation. This overload takes a UUID and resolves
     * the faction with getFactionOf, so it also serves offline players.
     */
    public int getHirePrice(MinecraftServer server, UUID player, VillagerNobleEntity noble, RecruitsHireTrade trade){
        String teamId = noble.getEmbargoTeamID();
        if (teamId != null && !teamId.isEmpty() && FactionEvents.recruitsDiplomacyManager != null
            && FactionEvents.recruitsDiplomacyManager.hasEmbargo(player, teamId)){
            return -1;
        }

        RecruitsVillage village = this.getReputationVillage(noble);
        if (village == null) return trade.cost;

        int reputation = this.getEffectiveReputation(village, player, getFactionOf(server, player));
        if (NobleReputation.getTier(reputation) == NobleReputation.Tier.HOSTILE) return -1;

        int tradeLevel = RecruitsHireTradesRegistry.getTradeLevel(noble.getTraderType(), trade.resourceLocation);
        if (!NobleReputation.isTradeLevelUnlocked(reputation, tradeLevel)) return -1;

        return NobleReputation.getPrice(trade.cost, reputation);
    }

    /**
     * Same checks and order as the UUID overload, but the faction comes from the online player's
     * team, and the embargo check goes through hasEmbargo.
     */
    public int getHirePrice(ServerPlayer player, VillagerNobleEntity noble, RecruitsHireTrade trade){
        if (hasEmbargo(player, noble)) return -1;

        RecruitsVillage village = this.getReputationVillage(noble);
        if (village == null) return trade.cost;

        int reputation = this.getEffectiveReputation(village, player);
        if (NobleReputation.getTier(reputation) == NobleReputation.Tier.HOSTILE) return -1;

        int tradeLevel = RecruitsHireTradesRegistry.getTradeLevel(noble.getTraderType(), trade.resourceLocation);
        if (!NobleReputation.isTradeLevelUnlocked(reputation, tradeLevel)) return -1;

        return NobleReputation.getPrice(trade.cost, reputation);
    }

    /**
     * Only nobles and villagers belong to a village. Nobles are matched by their stored village
     * id, villagers by home or meeting point. Any other victim gives null.
     */
    @Nullable
    private RecruitsVillage getVillageOfVictim(LivingEntity victim){
        if (victim instanceof VillagerNobleEntity noble) return this.getVillageOfNoble(noble);
        if (victim instanceof Villager villager) return this.getVillageOfVillager(villager);
        return null;
    }

    /**
     * Throttled per victim. The timestamp is written only once an actor has been found, so hits
     * from mobs or unowned entities do not use up the window. Example: a counted hit at game time
     * 100, then hits at 110 (10 < 20, ignored) and 120 (20, counted again).
     */
    public void onVictimHurt(LivingEntity victim, DamageSource source){
        if (!isReputationEnabled()) return;

        RecruitsVillage village = this.getVillageOfVictim(victim);
        if (village == null) return;

        Actor actor = this.resolveActor(source.m_7639_());
        if (actor == null) return;

        long now = victim.m_9236_().m_46467_();
        CompoundTag data = victim.getPersistentData();
        if (data.m_128441_(HIT_THROTTLE_KEY) && now - data.m_128454_(HIT_THROTTLE_KEY) < HIT_THROTTLE_TICKS){
            return;
        }

        data.m_128356_(HIT_THROTTLE_KEY, now);
        this.addReputation(village, actor, REP_HIT);
    }

    /**
     * Starts with the source's entity and falls back to the owner of a direct projectile. An
     * entity that is neither a player nor a recruit is replaced by a recruit found as its m_6688_
     * result or, failing that, as the first recruit among its passengers. If no actor can be
     * resolved from the result, the victim's last credited attacker, other than the victim itself,
     * is used instead.
     */
    @Nullable
    public Entity resolveKiller(LivingEntity victim, DamageSource source){
        Entity entity = source.m_7639_();
        if (entity == null && source.m_7640_() instanceof Projectile projectile){
            entity = projectile.m_19749_();
        }
        if (entity != null && !(entity instanceof Player) && !(entity instanceof AbstractRecruitEntity)){
            Entity operator = entity.m_6688_();
            if (!(operator instanceof AbstractRecruitEntity)){
                operator = null;
                for (Entity passenger : entity.m_20197_()){
                    if (passenger instanceof AbstractRecruitEntity){
                        operator = passenger;
                        break;
                    }
                }
            }

            if (operator != null) entity = operator;
        }

        if (this.resolveActor(entity) == null){
            LivingEntity credit = victim.m_21232_();
            if (credit != null && credit != victim) entity = credit;
        }
        return entity;
    }

    /**
     * Reputation is adjusted before quests are checked, so a kill can both anger the village and
     * advance a quest. Progress applies only to the killer's own unexpired, unfinished quests, and
     * the list is iterated as a copy.
     */
    public void onLivingDeath(ServerLevel level, LivingEntity victim, DamageSource source){
        Entity killer = this.resolveKiller(victim, source);
        Actor actor = this.resolveActor(killer);
        if (actor == null) return;

        if (isReputationEnabled()){
            RecruitsVillage village = this.getVillageOfVictim(victim);
            if (village != null){
                this.addReputation(village, actor, victim instanceof VillagerNobleEntity ? REP_KILL_NOBLE : REP_KILL_VILLAGER);
            }
        }

        if (this.activeQuests.isEmpty()) return;

        List<NobleQuestProgress> list = this.activeQuests.get(actor.player());
        if (list == null || list.isEmpty()) return;

        ServerPlayer holder = level.m_7654_().m_6846_().m_11259_(actor.player());
        String victimFaction = getFactionId(victim.m_5647_());
        for (NobleQuestProgress progress : new ArrayList<>(list)){
            if (progress.completed || progress.isExpired(level.m_46467_())) continue;

            NobleQuest quest = progress.quest;
            boolean matchesMonster;
            switch (quest.type){
                // Only kill-driven types can match here. Raider hunts use the fixed "#raiders"
                // target instead of the quest's target, and every other type falls through to
                // false.
                case MONSTER_HUNT -> matchesMonster = NobleQuestRegistry.matchesMonster(quest.target, victim.m_6095_());
                case RAIDER_HUNT -> matchesMonster = NobleQuestRegistry.matchesMonster("#raiders", victim.m_6095_());
                // The victim's team must be the quest's target faction and must differ from the
                // killer's own faction, so killing a fellow faction member never counts.
                case WAR_HUNT -> matchesMonster = victimFaction != null && victimFaction.equals(quest.target) && !victimFaction.equals(actor.faction());
                case BOUNTY -> matchesMonster = victim instanceof ServerPlayer target && target.m_20148_().equals(quest.getTargetUUID());
                default -> matchesMonster = false;
            }

            if (!matchesMonster) continue;

            progress.addProgress(1);
            if (quest.type == NobleQuest.Type.BOUNTY){
                RecruitsVillage bountyVillage = this.getVillage(progress.villageId);
                if (bountyVillage != null && isReputationEnabled()){
                    if (quest.isFactionBounty()){
                        bountyVillage.addFactionReputation(quest.targetFaction, 15);
                    } else {
                        bountyVillage.addPlayerReputation(quest.getTargetUUID(), 15);
                    }
                }
            }

            // Chat feedback reaches the holder only while they are online. The progress is still
            // recorded when they are offline.
            if (holder != null){
                holder.m_213846_(progress.completed
                    ? Component.m_237115_("chat.recruits.noble.quest.completed")
                    : Component.m_237110_("chat.recruits.noble.quest.progress", progress.progress, quest.count));
            }
        }
    }

    /**
     * Returns an empty list when reputation is disabled. Players at -30 or below qualify when a
     * name can be found for them. Factions at -30 or below put their leader up as the target,
     * tagged with the faction id, but only when the leader UUID passes isRealPlayer.
     */
    private List<NobleQuestRegistry.BountyTarget> getBountyTargets(MinecraftServer server, RecruitsVillage village){
        List<NobleQuestRegistry.BountyTarget> targets = new ArrayList<>();
        if (!isReputationEnabled()) return targets;

        village.playerReputation.forEach((uuid, value) -> {
            if (value > -30) return;
            String name = getPlayerName(server, uuid);
            if (name != null) targets.add(new NobleQuestRegistry.BountyTarget(uuid, name, null));
        });

        if (FactionEvents.recruitsFactionManager != null){
            village.factionReputation.forEach((factionId, value) -> {
                if (value > -30) return;

                RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
                if (faction != null && isRealPlayer(faction.getTeamLeaderUUID())){
                    targets.add(new NobleQuestRegistry.BountyTarget(faction.getTeamLeaderUUID(), faction.getTeamLeaderName(), factionId));
                }
            });
        }
        return targets;
    }

    private static boolean isRealPlayer(@Nullable UUID uuid){
        return uuid != null && (uuid.getMostSignificantBits() != 0 || uuid.getLeastSignificantBits() != 0);
    }

    /**
     * Prefers an online player's name and then falls back to the server's profile cache. Null
     * means no name is known, and the player is then left out of bounty targets.
     */
    @Nullable
    private static String getPlayerName(MinecraftServer server, UUID uuid){
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        if (online != null) return online.m_6302_();

        GameProfileCache cache = server.m_129927_();
        if (cache == null) return null;
        return cache.m_11002_(uuid).map(GameProfile::getName).orElse(null);
    }

    /**
     * Only a change to ENEMY records anything. Other statuses leave the stored day in place, and
     * getRecentEnemies re-checks isAtWar before using it.
     */
    public void onRelationChanged(ServerLevel level, String factionA, String factionB, RecruitsDiplomacyManager.DiplomacyStatus status){
        if (factionA == null || factionB == null) return;
        if (status == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY){
            long day = getDay(level);
            this.warDays.put(factionA + "|" + factionB, day);
            this.warDays.put(factionB + "|" + factionA, day);
        }
    }

    /**
     * Either faction's stated relation being ENEMY is enough, so a one-sided declaration counts as
     * war.
     */
    private static boolean isAtWar(String factionA, String factionB){
        RecruitsDiplomacyManager diplomacy = FactionEvents.recruitsDiplomacyManager;
        if (diplomacy == null) return false;
        return diplomacy.getRelation(factionA, factionB) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
            || diplomacy.getRelation(factionB, factionA) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }

    @Nullable
    private static String getVillageFaction(RecruitsVillage village){
        RecruitsClaim claim = village.getClaim();
        if (claim == null) return null;
        String id = claim.getOwnerFactionStringID();
        return id == null || id.isEmpty() ? null : id;
    }

    /**
     * Returns factions at war with this village's claim owner whose war started between 1 and 7
     * days ago. Example: declared on day 10, it is offered on days 11 to 17 and skipped on day 10
     * and from day 18 on. Villages without an owning faction have no enemies.
     */
    private List<String> getRecentEnemies(RecruitsVillage village, long day){
        List<String> enemies = new ArrayList<>();
        String own = getVillageFaction(village);
        if (own == null) return enemies;

        String prefix = own + "|";
        this.warDays.forEach((key, declared) -> {
            long since = day - declared;
            if (!key.startsWith(prefix) || since < 1 || since > 7) return;

            String enemy = key.substring(prefix.length());
            if (isAtWar(own, enemy)) enemies.add(enemy);
        });
        return enemies;
    }

    private static String getFactionName(String factionId){
        if (FactionEvents.recruitsFactionManager == null) return factionId;
        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
        return faction == null ? factionId : faction.getTeamDisplayName();
    }

    /**
     * Item id strings mapped to requested amounts, plus the subset of ids marked urgent. NONE is
     * the shared empty value.
     */
    private record Needs(Map<String, Integer> amounts, Set<String> urgent){
        static final Needs NONE = new Needs(Map.of(), Set.of());
    }

    /**
     * One governor module without a context cancels all needs, returning NONE. Exceptions thrown
     * by a module are swallowed, and whatever it had added so far is kept. Only registered items
     * other than Items.f_41852_ with positive amounts survive, and amounts that share an id string
     * are summed. Urgent ids are kept even when their amount was filtered out, and refreshOffers
     * then skips them.
     */
    private static Needs computeNeeds(ServerLevel level, RecruitsVillage village){
        RecruitsClaim claim = village.getClaim();
        if (claim == null || GovernorModules.isEmpty()) return Needs.NONE;

        Map<ResourceLocation, Integer> amounts = new LinkedHashMap<>();
        Set<ResourceLocation> urgent = new HashSet<>();

        ServerLevel overworld = level.m_7654_().m_129783_();
        for (IGovernorModule module : GovernorModules.getAll()){
            GovernorContext ctx = GovernorAccess.forClaim(overworld, claim.getUUID(), module.id());
            if (ctx == null) return Needs.NONE;

            try {
                module.collectVillageNeeds(ctx, amounts, urgent);
            } catch (Exception ignored){
            }
        }

        Map<String, Integer> byId = new LinkedHashMap<>();
        amounts.forEach((id, amount) -> {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item == null || item == Items.f_41852_ || amount <= 0) return;

            byId.merge(id.toString(), amount, Integer::sum);
        });

        Set<String> urgentIds = new HashSet<>();
        for (ResourceLocation id : urgent){
            urgentIds.add(id.toString());
        }
        return new Needs(byId, urgentIds);
    }

    /**
     * Lazy daily refresh. A noble whose offersDay already equals today keeps its offers untouched,
     * so opening the noble's screen repeatedly does not reroll them.
     */
    private void ensureOffers(ServerLevel level, RecruitsVillage village, UUID nobleId, RecruitsVillage.NobleEntry entry){
        if(!isQuestsEnabled()) return;
        long day = getDay(level);
        if (entry.offersDay == day) return;

        this.refreshOffers(level, village, nobleId, entry, day, computeNeeds(level, village));
    }

    /**
     * First expired or no-longer-valid offers are dropped. New ones are then added in priority
     * order: war hunts against recent enemies, urgent deliveries, and weighted random types. The
     * number added is capped at wanted.
     */
    private void refreshOffers(ServerLevel level, RecruitsVillage village, UUID nobleId, RecruitsVillage.NobleEntry entry, long day, Needs needs){
        entry.offers.removeIf(offer -> offer.expiresDay < day || !this.isStillValid(level, village, offer));
        entry.offersDay = day;

        // Keys from every noble in the village, so two nobles of the same village never offer the
        // same quest at once.
        Set<String> keys = new HashSet<>();
        for (NobleQuest offer : village.getAllOffers()){
            keys.add(offer.getKey());
        }

        // At most 3 new offers per refresh and at most 5 in total. Example: 4 kept offers allow 1
        // new one, and 5 kept offers end the refresh here.
        int wanted = Math.min(3, 5 - entry.offers.size());
        if (wanted <= 0) return;

        double size = NobleQuestRegistry.sizeFactor(village.getInhabitants(day));
        List<String> enemies = this.getRecentEnemies(village, day);
        List<NobleQuestRegistry.BountyTarget> bountyTargets = this.getBountyTargets(level.m_7654_(), village);
        List<RecruitsVillage> messengerTargets = this.getMessengerTargets(village);

        Map<NobleQuest.Type, Integer> weights = new EnumMap<>(NobleQuest.Type.class);
        for (NobleQuest.Type type : NobleQuest.Type.values()){
            boolean possible;
            switch (type){
                case MONSTER_HUNT -> possible = NobleQuestRegistry.monstersPossible(level);
                case RAIDER_HUNT -> possible = NobleQuestRegistry.raidersPossible(level);
                case WAR_HUNT -> possible = !enemies.isEmpty();
                case BOUNTY -> possible = !bountyTargets.isEmpty();
                case MESSENGER -> possible = !messengerTargets.isEmpty();
                // Raid defense is never drawn here. Those offers come only from updateRaidOffers
                // while a raid is active.
                case RAID_DEFENSE -> possible = false;
                default -> possible = true;
            }

            int weight = NobleQuestRegistry.weight(type);
            if (!possible || weight <= 0) continue;

            weights.put(type, weight);
        }

        int added = 0;

        for (String enemy : enemies){
            if (added >= wanted) break;

            added += addOffer(entry, keys, NobleQuestRegistry.createWarHunt(enemy, getFactionName(enemy), this.random, size), day);
        }

        for (String id : needs.urgent){
            if (added >= wanted) break;

            Integer amount = needs.amounts.get(id);
            if (amount == null) continue;

            added += addOffer(entry, keys, NobleQuestRegistry.createDelivery(id, clampDelivery(amount), true), day);
        }

        // Capped at 30 attempts. A duplicate key makes addOffer return 0 but still uses up an
        // attempt, so repeated collisions end the loop without filling every free place.
        for (int attempt = 0; added < wanted && attempt < 30 && !weights.isEmpty(); attempt++){
            NobleQuest.Type type = this.pickWeighted(weights);
            NobleQuest quest = switch (type){
                case MONSTER_HUNT -> NobleQuestRegistry.createMonsterHunt(level, this.random, targetsOf(keys, NobleQuest.Type.MONSTER_HUNT), size);
                case RAIDER_HUNT -> NobleQuestRegistry.createRaiderHunt(level, this.random, size);
                case WAR_HUNT -> {
                    String enemy = enemies.get(this.random.m_188503_(enemies.size()));
                    yield NobleQuestRegistry.createWarHunt(enemy, getFactionName(enemy), this.random, size);
                }
                case BOUNTY -> {
                    NobleQuestRegistry.BountyTarget target = bountyTargets.get(this.random.m_188503_(bountyTargets.size()));
                    yield NobleQuestRegistry.createBounty(target.player(), target.name(), target.faction());
                }
                case MESSENGER -> createMessenger(level, messengerTargets, day);
                case RAID_DEFENSE -> null;
                case DELIVERY -> createDelivery(needs, keys, size);
                case GUARD -> NobleQuestRegistry.createGuard(this.random, size);
                case ANIMALS -> NobleQuestRegistry.createAnimals(this.random, targetsOf(keys, NobleQuest.Type.ANIMALS), size);
                case TRIBUTE -> NobleQuestRegistry.createTribute(this.random, size);
            };

            // A type that produced no quest is dropped from the weights, so it is not drawn again
            // in this refresh.
            if (quest == null){
                weights.remove(type);
                continue;
            }

            added += addOffer(entry, keys, quest, day);
        }
    }

    /**
     * Returns how many offers were added, 0 or 1. Urgent quests expire at day + 2 and others on
     * the same day. Since refreshOffers drops offers whose expiresDay is before the current day, a
     * normal offer made on day 8 is gone at the day-9 refresh and an urgent one lasts until the
     * day-11 refresh.
     */
    private static int addOffer(RecruitsVillage.NobleEntry entry, Set<String> keys, @Nullable NobleQuest quest, long day){
        if (quest == null || entry.offers.size() >= 5 || !keys.add(quest.getKey())){
            return 0;
        }

        quest.expiresDay = quest.urgent ? day + 3 - 1 : day;
        entry.offers.add(quest);
        return 1;
    }

    /**
     * A cumulative roll over the map's iteration order. Example: weights {A: 2, B: 5} give a roll
     * from 0 to 6, where 0 to 1 picks A and 2 to 6 picks B. The final line is only reached if the
     * loop falls through.
     */
    private NobleQuest.Type pickWeighted(Map<NobleQuest.Type, Integer> weights){
        int total = 0;
        for (int weight : weights.values()) total += weight;

        int roll = this.random.m_188503_(total);
        for (Map.Entry<NobleQuest.Type, Integer> entry : weights.entrySet()){
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        return weights.keySet().iterator().next();
    }

    /**
     * Extracts the part of each key between "TYPE|" and the next '|', or the rest of the key when
     * there is no further bar. Example: "MONSTER_HUNT|x|y" yields "x" for MONSTER_HUNT and nothing
     * for any other type.
     */
    private static Set<String> targetsOf(Set<String> keys, NobleQuest.Type type){
        Set<String> targets = new HashSet<>();
        String prefix = type.name() + "|";
        for (String key : keys){
            if (!key.startsWith(prefix)) continue;

            String rest = key.substring(prefix.length());
            int bar = rest.indexOf('|');
            targets.add(bar < 0 ? rest : rest.substring(0, bar));
        }
        return targets;
    }

    /**
     * Keeps delivery counts between 1 and 64: 0 becomes 1 and 200 becomes 64.
     */
    private static int clampDelivery(int amount){
        return Math.max(1, Math.min(64, amount));
    }

    /**
     * Picks a random village need that no current offer already requests, keeping its urgency.
     * When every need is already offered, or there are none, it falls back to a food delivery that
     * avoids the items already offered.
     */
    @Nullable
    private NobleQuest createDelivery(Needs needs, Set<String> keys, double size){
        Set<String> offered = targetsOf(keys, NobleQuest.Type.DELIVERY);

        List<String> open = new ArrayList<>();
        for (String id : needs.amounts.keySet()){
            if (!offered.contains(id)) open.add(id);
        }

        if (!open.isEmpty()){
            String id = open.get(this.random.m_188503_(open.size()));
            return NobleQuestRegistry.createDelivery(id, clampDelivery(needs.amounts.get(id)), needs.urgent.contains(id));
        }
        return NobleQuestRegistry.createFoodDelivery(this.random, offered, size);
    }

    private List<RecruitsVillage> getMessengerTargets(RecruitsVillage from){
        List<RecruitsVillage> targets = new ArrayList<>();

        // squared distances: 100 to 2000 blocks
        long min = 10000L;
        long max = 4000000L;

        // Skips the source village itself and villages without nobles, since a messenger must be
        // turned in at a noble of the target.
        for (RecruitsVillage village : this.villages.values()){
            if (village == from || village.nobles.isEmpty()) continue;
            if (!village.getDimension().equals(from.getDimension())) continue;

            double distance = village.distanceSqr(from.getCenter());
            if (distance >= min && distance <= max) targets.add(village);
        }
        return targets;
    }

    /**
     * Delivered to the first noble in the target's map order. The destination is named after the
     * target's claim when it has a non-empty name, and otherwise after its x and z coordinates. On
     * half of the rolls, an item is added to the message.
     */
    @Nullable
    private NobleQuest createMessenger(ServerLevel level, List<RecruitsVillage> targets, long day){
        if (targets.isEmpty()) return null;

        RecruitsVillage target = targets.get(this.random.m_188503_(targets.size()));
        UUID targetNoble = target.nobles.keySet().iterator().next();

        BlockPos center = target.getCenter();
        RecruitsClaim claim = target.getClaim();
        String name = claim != null && claim.getName() != null && !claim.getName().isEmpty()
            ? claim.getName()
            : center.m_123341_() + ", " + center.m_123343_();

        String item = null;
        int count = 1;
        if (this.random.m_188499_()){
            Needs needs = computeNeeds(level, target);
            if (!needs.amounts.isEmpty()){
                List<String> ids = new ArrayList<>(needs.amounts.keySet());
                item = ids.get(this.random.m_188503_(ids.size()));
                count = clampDelivery(needs.amounts.get(item));
            } else {
                NobleQuestRegistry.Entry food = NobleQuestRegistry.DELIVERIES.get(this.random.m_188503_(NobleQuestRegistry.DELIVERIES.size()));
                item = food.target();
                // Half the rolled amount, but never below 4. For example, a roll of 20 asks for
                // 10, and a roll of 6 asks for 4.
                count = Math.max(4, food.roll(this.random, NobleQuestRegistry.sizeFactor(target.getInhabitants(day)), 128) / 2);
            }
        }

        return NobleQuestRegistry.createMessenger(targetNoble, name, target.getId(), center.m_123341_(), center.m_123343_(), item, count);
    }

    /**
     * War hunts stay valid only while the village's owning faction is still at war with the
     * target. Raid defenses stay valid only while the raid they name passes the two raid checks.
     * Every other type stays valid until it expires.
     */
    private boolean isStillValid(ServerLevel level, RecruitsVillage village, NobleQuest offer){
        return switch (offer.type){
            case WAR_HUNT -> {
                String own = getVillageFaction(village);
                yield own != null && isAtWar(own, offer.target);
            }
            case RAID_DEFENSE -> {
                Raid raid = getRaid(level, offer.target);
                yield raid != null && raid.m_37782_() && !raid.m_37706_();
            }
            default -> true;
        };
    }

    /**
     * The target string of a raid quest holds the raid's integer id. A string that does not parse
     * gives null, as does an id the level does not know.
     */
    @Nullable
    private static Raid getRaid(ServerLevel level, String id){
        try {
            return level.m_8905_().m_37958_(Integer.parseInt(id));
        } catch (NumberFormatException e){
            return null;
        }
    }

    /**
     * Runs on every tick for each loaded village with nobles. Invalid raid offers are removed
     * first. While a raid is active at the village centre, each noble without an offer for that
     * raid gets one at the front of its list.
     */
    private void updateRaidOffers(ServerLevel level, RecruitsVillage village, long day){
        if (village.nobles.isEmpty()) return;

        Raid raid = level.m_8832_(village.getCenter());
        boolean active = raid != null && raid.m_37782_() && !raid.m_37706_();

        for (RecruitsVillage.NobleEntry entry : village.nobles.values()){
            entry.offers.removeIf(offer -> offer.type == NobleQuest.Type.RAID_DEFENSE && !this.isStillValid(level, village, offer));
            if (!active) continue;

            String raidId = Integer.toString(raid.m_37781_());
            boolean has = false;
            for (NobleQuest offer : entry.offers){
                has |= offer.type == NobleQuest.Type.RAID_DEFENSE && offer.target.equals(raidId);
            }
            if (has) continue;

            // With 5 offers already, the last non-urgent one is evicted to make room. If all 5 are
            // urgent, nothing is removed and no defense offer is added this tick.
            if (entry.offers.size() >= 5){
                for (int i = entry.offers.size() - 1; i >= 0; i--){
                    if (!entry.offers.get(i).urgent){
                        entry.offers.remove(i);
                        break;
                    }
                }
            }

            NobleQuest defense = NobleQuestRegistry.createRaidDefense(raid.m_37781_());
            if (entry.offers.size() < 5){
                // Expires one day later, but isStillValid usually removes it earlier, once the
                // raid stops passing its checks.
                defense.expiresDay = day + 1;
                entry.offers.add(0, defense);
            }
        }
    }

    /**
     * Only guard and raid defense quests advance here. Night is the time of day from 13000 up to
     * 22999. A guard quest gains 1 progress on each call in which it is night, the village is
     * loaded and enough of the player's living recruits stand in range. A raid defense completes
     * or fails according to the state of its raid.
     */
    private void updateRunningQuests(ServerLevel level, long time){
        if (this.activeQuests.isEmpty()) return;

        boolean night = time >= 13000L && time < 23000L;
        MinecraftServer server = level.m_7654_();
        for (Map.Entry<UUID, List<NobleQuestProgress>> entry : this.activeQuests.entrySet()){
            UUID player = entry.getKey();
            Iterator<NobleQuestProgress> iterator = entry.getValue().iterator();
            while (iterator.hasNext()){
                NobleQuestProgress progress = iterator.next();
                if (progress.completed) continue;

                NobleQuest quest = progress.quest;
                if (quest.type != NobleQuest.Type.GUARD && quest.type != NobleQuest.Type.RAID_DEFENSE) continue;

                RecruitsVillage village = this.getVillage(progress.villageId);
                if (village == null || !village.getDimension().equals(level.m_46472_())) continue;

                // Looked up each time only for messages. Progress advances whether or not the
                // holder is online.
                ServerPlayer holder = server.m_6846_().m_11259_(player);
                if (quest.type == NobleQuest.Type.GUARD){
                    if (!night || !level.m_143340_(village.getCenter())) continue;

                    int need = NobleQuestRegistry.guardRecruits(quest);
                    int there = level.m_6443_(AbstractRecruitEntity.class, village.getArea(), recruit ->
                        recruit.m_6084_()
                            && player.equals(recruit.getOwnerUUID())
                            && village.isInRange(level.m_46472_(), recruit.m_20183_())
                    ).size();

                    if (there < need) continue;

                    progress.addProgress(1);
                    if (progress.completed && holder != null){
                        holder.m_213846_(Component.m_237115_("chat.recruits.noble.quest.completed"));
                    }
                    continue;
                }

                Raid raid = getRaid(level, quest.target);
                // A raid passing m_37767_ completes the whole quest at once. A missing raid, or
                // one passing m_37768_ or m_37762_, removes the progress with a failure message.
                // Any other raid state leaves the quest waiting.
                if (raid != null && raid.m_37767_()){
                    progress.addProgress(quest.count);
                    if (holder != null){
                        holder.m_213846_(Component.m_237115_("chat.recruits.noble.quest.completed"));
                    }
                } else if (raid == null || raid.m_37768_() || raid.m_37762_()){
                    iterator.remove();
                    if (holder != null){
                        holder.m_213846_(Component.m_264642_("chat.recruits.noble.quest.failed", "Mission failed: %s", quest.getTitle()));
                    }
                }
            }
        }
        // Clears lists left empty by failed raid defenses, so activeQuests.isEmpty stays a valid
        // shortcut for the next call.
        this.activeQuests.values().removeIf(List::isEmpty);
    }

    /**
     * A read-only, live view that may still include expired entries until expireQuests runs.
     * Callers that count must check isExpired themselves, as countActive does.
     */
    public List<NobleQuestProgress> getActiveQuests(UUID player){
        List<NobleQuestProgress> list = this.activeQuests.get(player);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /** First active quest; prefer {@link #getActiveQuests(UUID)}. */
    @Deprecated
    @Nullable
    public NobleQuestProgress getActiveQuest(UUID player){
        List<NobleQuestProgress> list = this.activeQuests.get(player);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Nullable
    private NobleQuestProgress findProgress(UUID player, UUID questId){
        List<NobleQuestProgress> list = this.activeQuests.get(player);
        if (list == null) return null;

        for (NobleQuestProgress progress : list){
            if (progress.quest.id.equals(questId)) return progress;
        }
        return null;
    }

    /**
     * Drops the player's whole entry once their list becomes empty, keeping activeQuests free of
     * empty lists.
     */
    private void removeProgress(UUID player, NobleQuestProgress progress){
        List<NobleQuestProgress> list = this.activeQuests.get(player);
        if (list == null) return;

        list.remove(progress);
        if (list.isEmpty()) this.activeQuests.remove(player);
    }

    /**
     * Counts only unexpired progress. Expired entries that have not yet been purged therefore do
     * not block new quests.
     */
    private int countActive(UUID player, long gameTime){
        int count = 0;
        for (NobleQuestProgress progress : this.getActiveQuests(player)){
            if (!progress.isExpired(gameTime)) count++;
        }
        return count;
    }

    /**
     * Removes every expired progress, completed or not. Online owners get one message per removed
     * quest, and players left with no quests are dropped from the map.
     */
    private void expireQuests(MinecraftServer server, long gameTime){
        Iterator<Map.Entry<UUID, List<NobleQuestProgress>>> iterator = this.activeQuests.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<UUID, List<NobleQuestProgress>> entry = iterator.next();
            Iterator<NobleQuestProgress> quests = entry.getValue().iterator();
            while (quests.hasNext()){
                NobleQuestProgress progress = quests.next();
                if (!progress.isExpired(gameTime)) continue;

                quests.remove();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player != null) player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.expired"));
            }
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    /**
     * Silent returns cover disabled quests, a noble with no village or no entry, and an embargo. A
     * hostile player gets a message instead. The same offer cannot be taken twice by one player:
     * takenBy blocks it even after the quest was finished or abandoned.
     */
    public void acceptQuest(ServerPlayer player, VillagerNobleEntity noble, UUID offerId){
        if (!isQuestsEnabled()) return;

        RecruitsVillage village = this.getVillageOfNoble(noble);
        if (village == null || hasEmbargo(player, noble)) return;

        RecruitsVillage.NobleEntry entry = village.nobles.get(noble.m_20148_());
        if (entry == null) return;

        if (this.isHostile(player, noble)){
            player.m_213846_(Component.m_237115_("chat.recruits.noble.hostile"));
            return;
        }

        NobleQuest offer = entry.getOffer(offerId);
        if (offer == null || offer.takenBy.contains(player.m_20148_()) || this.findProgress(player.m_20148_(), offerId) != null) return;

        long gameTime = player.m_284548_().m_46467_();
        // The limit of 5 counts only unexpired quests, matching refreshOffers' limit of 5 offers
        // per noble.
        if (this.countActive(player.m_20148_(), gameTime) >= 5){
            player.m_213846_(Component.m_264642_("chat.recruits.noble.quest.too_many", "You already have %s missions. Finish or abandon one first.", 5));
            return;
        }

        String takerFaction = getFactionId(player);
        // A bounty is refused when its target is missing, is the taker, or belongs to the taker's
        // faction. For faction bounties, the faction is the quest's targetFaction. For player
        // bounties, it is looked up with getFactionOf, so an offline target still counts.
        if (offer.type == NobleQuest.Type.BOUNTY){
            UUID target = offer.getTargetUUID();
            if (target == null || target.equals(player.m_20148_())){
                player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.bounty_not_allowed"));
                return;
            }

            String targetFaction = offer.isFactionBounty() ? offer.targetFaction : getFactionOf(player.m_20194_(), target);
            if (takerFaction != null && takerFaction.equals(targetFaction)){
                player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.bounty_not_allowed"));
                return;
            }
        }

        if (offer.type == NobleQuest.Type.WAR_HUNT && offer.target.equals(takerFaction)){
            player.m_213846_(Component.m_264568_("chat.recruits.noble.quest.own_faction", "You cannot hunt your own faction."));
            return;
        }

        offer.takenBy.add(player.m_20148_());
        // The deadline is absolute game time: gameTime plus NobleQuestProgress.durationOf(offer).
        // expireQuests and countActive compare against it.
        NobleQuestProgress progress = new NobleQuestProgress(offer.copy(), village.getId(), noble.m_20148_(), gameTime + NobleQuestProgress.durationOf(offer));
        this.activeQuests.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(progress);

        player.m_213846_(Component.m_237110_("chat.recruits.noble.quest.accepted", offer.getDescription()));

        if (offer.type == NobleQuest.Type.BOUNTY){
            ServerPlayer target = player.m_20194_().m_6846_().m_11259_(offer.getTargetUUID());
            if (target != null) target.m_213846_(Component.m_237115_("chat.recruits.noble.quest.bounty_on_you"));
        }
    }

    /** First turn-inable quest at this noble; prefer {@link #turnInQuest(ServerPlayer, VillagerNobleEntity, UUID)}. */
    @Deprecated
    public void turnInQuest(ServerPlayer player, VillagerNobleEntity noble){
        // Iterates a copy because the delegated turn-in may remove the progress. It stops after
        // the first quest that can be turned in at this noble, whether or not that turn-in
        // succeeds.
        for (NobleQuestProgress progress : new ArrayList<>(this.getActiveQuests(player.m_20148_()))){
            if (!this.canTurnInHere(progress, noble)) continue;

            this.turnInQuest(player, noble, progress.quest.id);
            return;
        }
    }

    /**
     * A messenger quest is turned in at the noble whose UUID is its target, which may be in
     * another village. Every other quest must return to the noble and village it came from,
     * checked with isFrom.
     */
    private boolean canTurnInHere(NobleQuestProgress progress, VillagerNobleEntity noble){
        if (progress.quest.type == NobleQuest.Type.MESSENGER){
            return noble.m_20148_().equals(progress.quest.getTargetUUID());
        }

        RecruitsVillage village = this.getVillageOfNoble(noble);
        return village != null && progress.isFrom(noble.m_20148_(), village.getId());
    }

    /**
     * An unfinished delivery or messenger quest consumes the required items, and an animal quest
     * consumes the leashed animals. A tribute consumes currency, and other unfinished types are
     * refused. Already completed quests skip this step. Reputation then goes to this noble's
     * village, and for a messenger also to the origin village when it differs, after which
     * currency is paid.
     */
    public void turnInQuest(ServerPlayer player, VillagerNobleEntity noble, UUID questId){
        NobleQuestProgress progress = this.findProgress(player.m_20148_(), questId);
        if (progress == null || hasEmbargo(player, noble)) return;

        RecruitsVillage village = this.getVillageOfNoble(noble);
        if (village == null || !this.canTurnInHere(progress, noble)){
            player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.wrong_village"));
            return;
        }
        if (this.isHostile(player, noble)){
            player.m_213846_(Component.m_237115_("chat.recruits.noble.hostile"));
            return;
        }

        NobleQuest quest = progress.quest;
        ServerLevel level = player.m_284548_();

        if (!progress.completed){
            switch (quest.type){
                case MESSENGER, DELIVERY -> {
                    if (quest.needsItems()){
                        if (quest.countDeliveryItems(player) < quest.count){
                            player.m_213846_(Component.m_237110_("chat.recruits.noble.quest.missing_items", quest.count, quest.getTargetDisplayName()));
                            return;
                        }
                        // Items go to the claim's treasury or to nearby villagers, not to the
                        // player, so the required count is checked first and only the stacks
                        // actually removed are delivered.
                        deliverToVillage(level, village, noble, quest.removeDeliveryItems(player));
                    }
                    progress.addProgress(quest.count);
                }
                case ANIMALS -> {
                    List<Mob> animals = findLeashedAnimals(player, noble, quest);
                    if (animals.size() < quest.count){
                        player.m_213846_(Component.m_264642_("chat.recruits.noble.quest.missing_animals", "Bring %s %s to me on a lead.", quest.count, quest.getTargetDisplayName()));
                        return;
                    }
                    // Only the first quest.count animals found are affected, even when more
                    // leashed matches stand nearby.
                    for (int i = 0; i < quest.count; i++){
                        animals.get(i).m_21455_(true, true);
                    }
                    progress.addProgress(quest.count);
                }
                case TRIBUTE -> {
                    Item currency = getCurrencyItem();
                    if (countItem(player, currency) < quest.count){
                        player.m_213846_(Component.m_237110_("chat.recruits.noble.quest.missing_items", quest.count, currency.m_41466_()));
                        return;
                    }
                    removeItem(player, currency, quest.count);
                    progress.addProgress(quest.count);
                }
                default -> {
                    player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.not_done"));
                    return;
                }
            }
        }

        // The progress is removed before rewards are given, so a second turn-in call with the same
        // id finds nothing and pays nothing.
        this.removeProgress(player.m_20148_(), progress);
        Actor actor = new Actor(player.m_20148_(), getFactionId(player));
        this.addReputation(village, actor, quest.rewardReputation);

        if (quest.type == NobleQuest.Type.MESSENGER){
            RecruitsVillage origin = this.getVillage(progress.villageId);
            if (origin != null && origin != village) this.addReputation(origin, actor, quest.rewardReputation);
        }

        giveCurrency(player, quest.rewardCurrency);
        player.m_213846_(Component.m_237110_("chat.recruits.noble.quest.rewarded", NobleReputation.format(quest.rewardReputation)));
    }

    /** Abandons every active quest; prefer {@link #abandonQuest(ServerPlayer, UUID)}. */
    @Deprecated
    public void abandonQuest(ServerPlayer player){
        if (this.activeQuests.remove(player.m_20148_()) != null){
            player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.abandoned"));
        }
    }

    /**
     * Removes only the named quest. Its offer keeps the player in takenBy, so the same offer
     * cannot be accepted again.
     */
    public void abandonQuest(ServerPlayer player, UUID questId){
        NobleQuestProgress progress = this.findProgress(player.m_20148_(), questId);
        if (progress == null) return;

        this.removeProgress(player.m_20148_(), progress);
        player.m_213846_(Component.m_237115_("chat.recruits.noble.quest.abandoned"));
    }

    /**
     * Matches living mobs of the quest's entity type within 12 blocks of the noble whose m_21524_
     * result is this player. A target that does not resolve to an entity type matches nothing.
     */
    private static List<Mob> findLeashedAnimals(ServerPlayer player, VillagerNobleEntity noble, NobleQuest quest){
        Optional<EntityType<?>> type = EntityType.m_20632_(quest.target);
        if (type.isEmpty()) return List.of();

        return noble.m_9236_().m_6443_(Mob.class, noble.m_20191_().m_82400_(12.0), mob ->
            mob.m_6084_() && mob.m_6095_() == type.get() && mob.m_21524_() == player);
    }

    /**
     * Stacks first go into the treasury container when the claim has a governor. Anything left
     * over is dropped by the noble. A search for villagers within 16 blocks happens only when
     * there is no treasury, so with a treasury the villager list is always empty.
     */
    private static void deliverToVillage(ServerLevel level, RecruitsVillage village, VillagerNobleEntity noble, List<ItemStack> stacks){
        RecruitsClaim claim = village.getClaim();
        GovernorManager manager = GovernorManager.get();
        ClaimGovernorData data = claim != null && manager != null ? manager.getData(claim.getUUID()) : null;
        Container treasury = data != null && data.hasGovernor()
            ? GovernorGarrison.getContainer(level, data.getTreasuryPos())
            : null;

        List<Villager> villagers = treasury != null
            ? List.of()
            : level.m_6443_(Villager.class, noble.m_20191_().m_82400_(16.0), villager -> villager.m_6084_() && !villager.m_6162_());

        int next = 0;
        for (ItemStack stack : stacks){
            ItemStack rest = treasury != null ? GovernorGarrison.insert(treasury, stack) : stack;
            if (rest.m_41619_()) continue;

            if (villagers.isEmpty()){
                noble.m_19983_(rest);
                continue;
            }

            // Splits a stack round-robin across villagers, and the counter carries over between
            // stacks. Example: 10 items and 3 villagers give parts = 3 and each = 3, so portions
            // of 3, 3, 3 and 1 go to villagers 0, 1, 2 and then 0 again.
            int parts = Math.min(villagers.size(), rest.m_41613_());
            int each = Math.max(1, rest.m_41613_() / parts);
            while (!rest.m_41619_()){
                Villager villager = villagers.get(next++ % villagers.size());
                BehaviorUtils.m_22613_(noble, rest.m_41620_(Math.min(each, rest.m_41613_())), villager.m_20182_());
            }
        }

        if (treasury != null) treasury.m_6596_();
    }

    /**
     * Falls back to Items.f_42616_ when the configured id yields null, no registered item, or
     * Items.f_41852_.
     */
    private static Item getCurrencyItem(){
        ResourceLocation id = ResourceLocation.m_135820_(RecruitsServerConfig.RecruitCurrency.get());
        Item item = id != null ? ForgeRegistries.ITEMS.getValue(id) : null;
        return item == null || item == Items.f_41852_ ? Items.f_42616_ : item;
    }

    private static int countItem(Player player, Item item){
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_){
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Takes from the same stack list that countItem scans, front to back, until the amount is met.
     * Callers check countItem first, because a shortfall is not reported here.
     */
    private static void removeItem(Player player, Item item, int amount){
        for (ItemStack stack : player.m_150109_().f_35974_){
            if (amount <= 0) break;
            if (!stack.m_150930_(item)) continue;

            int take = Math.min(amount, stack.m_41613_());
            stack.m_41774_(take);
            amount -= take;
        }
        player.m_150109_().m_6596_();
    }

    /**
     * Zero or negative rewards give nothing. A stack the inventory call does not accept is dropped
     * at the player instead.
     */
    private static void giveCurrency(ServerPlayer player, int amount){
        if (amount <= 0) return;

        ItemStack stack = new ItemStack(getCurrencyItem(), amount);
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    // --- Governor interface (player-independent) ---

    public static boolean canGovernorDo(NobleQuest.Type type){
        // The switch covers every quest type. Bounty, messenger and animal quests need a player in
        // person, so acceptQuestFor refuses them.
        return switch (type){
            case MONSTER_HUNT, RAIDER_HUNT, WAR_HUNT, RAID_DEFENSE, DELIVERY, GUARD, TRIBUTE -> true;
            case BOUNTY, MESSENGER, ANIMALS -> false;
        };
    }

    /**
     * Triggers the lazy daily refresh before returning a read-only view of the noble's offers. An
     * unknown noble gives an empty list.
     */
    public List<NobleQuest> getOffers(ServerLevel level, RecruitsVillage village, UUID nobleId){
        RecruitsVillage.NobleEntry entry = village.nobles.get(nobleId);
        if (entry == null) return List.of();

        this.ensureOffers(level, village, nobleId, entry);
        return Collections.unmodifiableList(entry.offers);
    }

    @Deprecated
    @Nullable
    public NobleQuestProgress acceptQuestFor(ServerLevel level, UUID owner, @Nullable String faction, RecruitsVillage village, UUID offerId){
        return this.acceptQuestFor(level, owner, faction, village, null, offerId);
    }

    /**
     * The governor path, run by owner UUID. Unlike acceptQuest, it skips the embargo check and
     * checks hostility only when reputation is enabled. A null nobleId searches the village's
     * nobles in map order, and the first one holding the offer becomes the giver. Types that need
     * a player in person are refused after the offer is found.
     */
    @Nullable
    public NobleQuestProgress acceptQuestFor(ServerLevel level, UUID owner, @Nullable String faction, RecruitsVillage village, @Nullable UUID nobleId, UUID offerId){
        if(!isQuestsEnabled()){
            return null;
        }

        if (isReputationEnabled() && NobleReputation.getTier(this.getEffectiveReputation(village, owner, faction)) == NobleReputation.Tier.HOSTILE){
            return null;
        }

        long gameTime = level.m_46467_();
        if (this.countActive(owner, gameTime) >= 5 || this.findProgress(owner, offerId) != null){
            return null;
        }

        UUID giver = nobleId;
        NobleQuest offer = null;
        if (nobleId == null){
            for (Map.Entry<UUID, RecruitsVillage.NobleEntry> entry : village.nobles.entrySet()){
                offer = entry.getValue().getOffer(offerId);
                if (offer != null){
                    giver = entry.getKey();
                    break;
                }
            }
        } else {
            RecruitsVillage.NobleEntry entry = village.nobles.get(nobleId);
            offer = entry == null ? null : entry.getOffer(offerId);
        }
        if (offer == null || offer.takenBy.contains(owner)){
            return null;
        }
        if (!canGovernorDo(offer.type)) return null;

        offer.takenBy.add(owner);

        NobleQuestProgress progress = new NobleQuestProgress(offer.copy(), village.getId(), giver, gameTime + NobleQuestProgress.durationOf(offer));
        this.activeQuests.computeIfAbsent(owner, k -> new ArrayList<>()).add(progress);
        return progress;
    }

    /** Turns in the first completable quest from {@code village}; prefer the id-based overload. */
    @Deprecated
    public int turnInQuestFor(ServerLevel level, UUID owner, @Nullable String faction, RecruitsVillage village, boolean deliveredItems){
        // Tries this village's quests in list order, returning the first reward of 0 or more, or
        // -1 when none can be turned in.
        for (NobleQuestProgress progress : new ArrayList<>(this.getActiveQuests(owner))){
            if (!village.getId().equals(progress.villageId)) continue;

            int reward = this.turnInQuestFor(level, owner, faction, village, progress.quest.id, deliveredItems);
            if (reward >= 0) return reward;
        }
        return -1;
    }

    /**
     * Returns the quest's currency reward, or -1. No items are moved here: a delivery or tribute
     * counts as complete as soon as the caller reports deliveredItems. Reputation is credited to
     * the given owner and faction, and paying the returned currency is left to the caller.
     */
    public int turnInQuestFor(ServerLevel level, UUID owner, @Nullable String faction, RecruitsVillage village, UUID questId, boolean deliveredItems){
        NobleQuestProgress progress = this.findProgress(owner, questId);
        if (progress == null || !village.getId().equals(progress.villageId) || progress.isExpired(level.m_46467_())){
            return -1;
        }

        boolean brought = progress.quest.type == NobleQuest.Type.DELIVERY || progress.quest.type == NobleQuest.Type.TRIBUTE;
        if (brought && !progress.completed && deliveredItems){
            progress.completed = true;
            progress.progress = progress.quest.count;
        }
        if (!progress.completed) return -1;

        this.removeProgress(owner, progress);
        this.addReputation(village, new Actor(owner, faction), progress.quest.rewardReputation);
        return progress.quest.rewardCurrency;
    }

    /**
     * Nobles without a village report only the fallback hireable count. Otherwise the info gathers
     * inhabitants, jobless residents, reputation fields when enabled, and offers after a lazy
     * refresh. It also lists the player's unexpired quests that can be turned in at this noble or
     * came from it.
     */
    public NobleVillageInfo buildInfo(ServerPlayer player, VillagerNobleEntity noble){
        NobleVillageInfo info = new NobleVillageInfo();
        info.nobleId = noble.m_20148_();

        RecruitsVillage village = this.getVillageOfNoble(noble);
        info.hasVillage = village != null;
        if (village == null){
            info.joblessVillagers = this.findHireableVillagers(player.m_284548_(), noble).size();
            return info;
        }

        long day = getDay(player.m_9236_());
        info.inhabitants = village.getInhabitants(day);
        info.joblessVillagers = this.findJoblessResidents(player.m_284548_(), village).size();

        info.reputationActive = isReputationEnabled();
        if (info.reputationActive){
            String faction = getFactionId(player);
            info.playerReputation = village.getPlayerReputation(player.m_20148_());
            info.hasFaction = faction != null;
            info.factionReputation = village.getFactionReputation(faction);
            info.isLeader = isLeader(player.m_20148_(), faction);
            info.effectiveReputation = this.getEffectiveReputation(village, player.m_20148_(), faction);
        }

        info.questsActive = isQuestsEnabled();
        long gameTime = player.m_284548_().m_46467_();
        if (info.questsActive){
            RecruitsVillage.NobleEntry entry = village.nobles.get(noble.m_20148_());
            if (entry != null){
                this.ensureOffers(player.m_284548_(), village, noble.m_20148_(), entry);
                for (NobleQuest offer : entry.offers){
                    NobleQuestProgress progress = this.findProgress(player.m_20148_(), offer.id);
                    // The flag is set when the player once took this offer but now holds no
                    // progress for it, because it was finished, abandoned or expired.
                    info.addOffer(offer, offer.takenBy.contains(player.m_20148_()) && progress == null);
                }
            }
        }

        for (NobleQuestProgress progress : this.getActiveQuests(player.m_20148_())){
            if (progress.isExpired(gameTime)) continue;

            boolean here = this.canTurnInHere(progress, noble);
            boolean fromHere = progress.isFrom(noble.m_20148_(), village.getId());
            if (here || fromHere){
                // Passes the remaining time in ticks, meaning the deadline minus the current game
                // time.
                info.addActive(progress.quest, progress.progress, progress.completed, here, progress.expiresAt - gameTime);
            }
        }
        info.activeTotal = this.countActive(player.m_20148_(), gameTime);

        return info;
    }

    public void sendInfo(ServerPlayer player, VillagerNobleEntity noble, boolean openScreen){
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MessageToClientNobleInfo(this.buildInfo(player, noble), openScreen));
    }

    /**
     * Searches a box of the given range around the player for a living noble with this UUID. It
     * returns null when that noble is farther away or not loaded.
     */
    @Nullable
    public static VillagerNobleEntity findNoble(ServerPlayer player, UUID nobleId, double range){
        return player.m_284548_()
            .m_6443_(VillagerNobleEntity.class, player.m_20191_().m_82400_(range),
                noble -> noble.m_20148_().equals(nobleId) && noble.m_6084_()).stream()
            .findAny()
            .orElse(null);
    }

    /**
     * Prefers the slot recorded in the registry and falls back to the noble's stored slot, raised
     * to at least 0. The result is null only when the noble has no village.
     */
    @Nullable
    public Vec3 getAnchor(VillagerNobleEntity noble){
        RecruitsVillage village = this.getVillageOfNoble(noble);
        if (village == null) return null;

        RecruitsVillage.NobleEntry entry = village.nobles.get(noble.m_20148_());
        int slot = entry != null ? entry.slot : Math.max(0, noble.getVillageSlot());

        return village.getAnchor(slot);
    }
}
