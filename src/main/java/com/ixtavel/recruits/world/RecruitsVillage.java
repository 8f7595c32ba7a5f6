/*
 * Tracks one village: its id, its dimension and its fixed center, the residents last seen in it,
 * its nobles with their slots, trader types and quest offers, and reputation per player and per
 * faction. Its area comes from the land claim at the center's chunk when that claim exists and is
 * not removed; otherwise it is a radius around the center. Resident freshness is judged against a
 * day number the caller supplies, and removeStaleResidents and getInhabitants share the same
 * two-day window. toNBT writes the same keys that fromNBT reads back.
 */
package com.ixtavel.recruits.world;

import com.ixtavel.recruits.ClaimEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RecruitsVillage {

    /**
     * Fallback reach used when no claim applies: isInRange tests against RADIUS_SQR, 48 * 48 =
     * 2304, and getArea uses RADIUS for the box and as its half-height.
     */
    public static final int RADIUS = 48;
    public static final long RADIUS_SQR = RADIUS * (long) RADIUS;
    /**
     * Distance of the first ring of noble anchors from the middle of the center block; each later
     * ring adds one block.
     */
    public static final double ANCHOR_RADIUS = 3.0D;

    /** A noble of the village, with its slot, trader type and quest offers. */
    public static class NobleEntry {
        /**
         * Index passed to getAnchor; getNextFreeSlot uses the slots already held to pick a new
         * one.
         */
        public final int slot;
        public String traderType;
        public final List<NobleQuest> offers = new ArrayList<>();
        /**
         * Day this noble's offers were made for, -1 until set; it is saved with each noble.
         */
        public long offersDay = -1L;

        public NobleEntry(int slot, String traderType) {
            this.slot = slot;
            // Never null after construction; getUsedTraderTypes treats the empty string as having
            // no type.
            this.traderType = traderType == null ? "" : traderType;
        }

        @Nullable
        public NobleQuest getOffer(UUID questId) {
            // Linear search by quest id; returns null when this noble holds no such offer.
            for (NobleQuest o : offers) if (o.id.equals(questId)) return o;
            return null;
        }
    }

    private final UUID id;
    private final ResourceKey<Level> dimension;
    private final BlockPos center;

    /** resident UUID -> last day seen */
    public final Map<UUID, Long> residents = new HashMap<>();
    /** noble UUID -> noble data */
    public final Map<UUID, NobleEntry> nobles = new LinkedHashMap<>();

    public long lastElectionDay = -1L;
    /**
     * fromNBT falls back to this same starting value when the key is absent, so new villages and
     * saves without the key agree.
     */
    public long lastNobleDeathDay = -4611686018427387904L;
    public long lastResidentSeenTime = 0L;
    public long emptyLoadedTicks = 0L;

    /**
     * Holds only nonzero values: the add methods remove an entry whose clamped total becomes 0,
     * and the getters return 0 for a missing key.
     */
    public final Map<UUID, Integer> playerReputation = new HashMap<>();
    public final Map<String, Integer> factionReputation = new HashMap<>();

    /** Legacy global offers. */
    @Deprecated
    public final List<NobleQuest> offers = new ArrayList<>();
    @Deprecated
    public long offersDay = -1;

    public RecruitsVillage(UUID id, ResourceKey<Level> dimension, BlockPos center) {
        this.id = id;
        this.dimension = dimension;
        this.center = center.m_7949_();
    }

    public UUID getId() {
        return id;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public BlockPos getCenter() {
        return center;
    }

    public boolean isInRange(ResourceKey<Level> dim, BlockPos pos) {
        if (!dimension.equals(dim)) return false;
        RecruitsClaim claim = getClaim();
        // When a claim exists, only the chunk containing pos decides, even if pos is within RADIUS
        // of the center; the RADIUS_SQR test applies only without a claim.
        if (claim != null) return claim.containsChunk(new ChunkPos(pos));
        return center.m_123331_(pos) <= RADIUS_SQR;
    }

    @Nullable
    public RecruitsClaim getClaim() {
        // A claim is looked up only in the dimension Level.f_46428_ and only while ClaimEvents has
        // a manager; every other case counts as no claim.
        if (!Level.f_46428_.equals(this.dimension)) return null;
        if (ClaimEvents.recruitsClaimManager == null) return null;
        // The lookup uses the chunk that contains the center, so the village belongs to whatever
        // claim covers that chunk.
        RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(center));
        // A removed claim is treated like no claim, so callers fall back to the radius rules.
        return claim == null || claim.isRemoved ? null : claim;
    }

    /**
     * The village's area: the bounding box of the claimed chunks, or the center-plus-radius box
     * when the village has no usable claim.
     */
    public AABB getArea() {
        RecruitsClaim claim = getClaim();
        // An empty claim also takes this path; without it, the scan below would keep the MAX_VALUE
        // and MIN_VALUE starting values and produce an inverted box.
        if (claim == null || claim.getClaimedChunks().isEmpty()) return new AABB(center).m_82400_(RADIUS);

        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // This builds one bounding box over all claimed chunks, so unclaimed gaps between separate
        // claimed chunks still fall inside it.
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            minX = Math.min(minX, chunk.m_45604_());
            minZ = Math.min(minZ, chunk.m_45605_());
            maxX = Math.max(maxX, chunk.m_45608_() + 1);
            maxZ = Math.max(maxZ, chunk.m_45609_() + 1);
        }
        // Vertically the box always spans RADIUS above and below the center's height, whatever
        // shape the claim has.
        return new AABB(minX, center.m_123342_() - RADIUS, minZ, maxX, center.m_123342_() + RADIUS, maxZ);
    }

    public double distanceSqr(BlockPos pos) {
        return center.m_123331_(pos);
    }

    public void removeStaleResidents(long day) {
        // At day 10, a resident seen on day 7 is dropped (10 - 7 = 3 > 2) and one seen on day 8 is
        // kept.
        residents.values().removeIf(seenDay -> day - seenDay > 2);
    }

    /**
     * Counts residents by the same two-day rule but removes none, then adds every noble whatever
     * its age, so nobles count as inhabitants too.
     */
    public int getInhabitants(long day) {
        int players = 0;
        for (long seenDay : residents.values()) {
            if (day - seenDay <= 2) players++;
        }
        return players + nobles.size();
    }

    /** Pure: population -> desired noble count (capped at {@code max}). */
    public static int getDesiredNobles(int inhabitants, int minInhabitants, int inhabitantsPerNoble, int max) {
        if (inhabitants <= minInhabitants) return 0;
        // Guards the division: an inhabitantsPerNoble of 0 or less is treated as 1.
        int scale = Math.max(1, inhabitantsPerNoble);
        // The first noble comes one inhabitant past the minimum, and each further
        // inhabitantsPerNoble adds another. With minimum 3, per-noble 4 and max 5, 4 inhabitants
        // give 1, 8 give 2, 10 give 2 and 12 give 3.
        int desired = 1 + (inhabitants - minInhabitants - 1) / scale;
        return Math.min(desired, max);
    }

    /**
     * Returns the lowest slot from 0 up that no noble holds, so gaps are refilled first: slots {0,
     * 1, 3} give 2, and no nobles give 0.
     */
    public int getNextFreeSlot() {
        Set<Integer> used = new HashSet<>();
        for (NobleEntry e : nobles.values()) used.add(e.slot);
        int slot = 0;
        while (used.contains(slot)) slot++;
        return slot;
    }

    public void addNoble(UUID nobleId, int slot, String traderType) {
        // Replaces any entry with the same noble id, discarding its offers and offersDay; the slot
        // is not checked against other nobles, so getNextFreeSlot is the source of a distinct one.
        nobles.put(nobleId, new NobleEntry(slot, traderType));
    }

    public Set<String> getUsedTraderTypes() {
        Set<String> used = new HashSet<>();
        // Returns the distinct nonempty trader types of the current nobles, in a fresh set on each
        // call.
        for (NobleEntry e : nobles.values()) if (!e.traderType.isEmpty()) used.add(e.traderType);
        return used;
    }

    /** Anchor for a noble slot: 3 slots per ring 120 degrees apart; each further ring is offset by 60 degrees and one block out. */
    public Vec3 getAnchor(int slot) {
        // Negative slots fall back to slot 0. Slot 4 is on ring 1 at 1 * 120 + 60 = 180 degrees
        // with radius 3 + 1 = 4, so it lands 4 blocks toward negative X from the middle of the
        // center block, with no Z offset.
        int s = Math.max(0, slot);
        int ring = s / 3;
        double angleDeg = (s % 3) * 120.0 + ring * 60.0;
        double angle = Math.toRadians(angleDeg);
        double radius = ANCHOR_RADIUS + ring;
        // X and Z are shifted by 0.5 to the middle of the block; height is the center's own.
        return new Vec3(center.m_123341_() + 0.5D + Math.cos(angle) * radius,
                center.m_123342_(),
                center.m_123343_() + 0.5D + Math.sin(angle) * radius);
    }

    public int getPlayerReputation(UUID playerId) {
        return playerReputation.getOrDefault(playerId, 0);
    }

    public int getFactionReputation(String faction) {
        return faction == null || faction.isEmpty() ? 0 : factionReputation.getOrDefault(faction, 0);
    }

    public void addPlayerReputation(UUID playerId, int delta) {
        // A null player or a zero delta changes nothing; otherwise the sum goes through
        // NobleReputation.clamp before it is stored, or removed if it is 0.
        if (playerId == null || delta == 0) return;
        int value = NobleReputation.clamp(getPlayerReputation(playerId) + delta);
        if (value == 0) playerReputation.remove(playerId);
        else playerReputation.put(playerId, value);
    }

    public void addFactionReputation(String faction, int delta) {
        // Follows the same rules as the player version, and null or empty faction names are
        // ignored both here and in getFactionReputation.
        if (faction == null || faction.isEmpty() || delta == 0) return;
        int value = NobleReputation.clamp(getFactionReputation(faction) + delta);
        if (value == 0) factionReputation.remove(faction);
        else factionReputation.put(faction, value);
    }

    @Nullable
    public NobleQuest getOffer(UUID questId) {
        // Searches nobles in insertion order and returns the first offer with that id; the
        // deprecated village-wide offers list is not consulted.
        for (NobleEntry n : nobles.values()) {
            NobleQuest q = n.getOffer(questId);
            if (q != null) return q;
        }
        return null;
    }

    public List<NobleQuest> getAllOffers() {
        // Builds a new list on each call, filled noble by noble; the quest objects are the same
        // ones the nobles hold.
        List<NobleQuest> all = new ArrayList<>();
        for (NobleEntry n : nobles.values()) all.addAll(n.offers);
        return all;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("dimension", dimension.m_135782_().toString());
        tag.m_128365_("center", NbtUtils.m_129224_(center));
        tag.m_128356_("lastElectionDay", lastElectionDay);
        tag.m_128356_("lastNobleDeathDay", lastNobleDeathDay);
        tag.m_128356_("lastResidentSeenTime", lastResidentSeenTime);
        tag.m_128356_("emptyLoadedTicks", emptyLoadedTicks);

        ListTag residentList = new ListTag();
        residents.forEach((uuid, day) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("uuid", uuid);
            e.m_128356_("day", day);
            residentList.add(e);
        });
        tag.m_128365_("residents", residentList);

        ListTag nobleList = new ListTag();
        // The LinkedHashMap iterates in insertion order, so nobles are written and later re-added
        // by fromNBT in the same order.
        nobles.forEach((uuid, noble) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("uuid", uuid);
            e.m_128405_("slot", noble.slot);
            e.m_128359_("type", noble.traderType);
            // Each noble carries its own offersDay and offer list, and each quest is written by
            // NobleQuest.toNBT.
            e.m_128356_("offersDay", noble.offersDay);
            ListTag offerList = new ListTag();
            for (NobleQuest o : noble.offers) offerList.add(o.toNBT());
            e.m_128365_("offers", offerList);
            nobleList.add(e);
        });
        tag.m_128365_("nobles", nobleList);

        ListTag playerRepList = new ListTag();
        playerReputation.forEach((uuid, value) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("uuid", uuid);
            e.m_128405_("value", value);
            playerRepList.add(e);
        });
        tag.m_128365_("playerReputation", playerRepList);

        ListTag factionRepList = new ListTag();
        factionReputation.forEach((faction, value) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("faction", faction);
            e.m_128405_("value", value);
            factionRepList.add(e);
        });
        tag.m_128365_("factionReputation", factionRepList);
        return tag;
    }

    public static RecruitsVillage fromNBT(CompoundTag tag) {
        // Without an id there is no village, and the caller receives null.
        if (!tag.m_128403_("id")) return null;
        ResourceLocation dimensionLocation = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        // A dimension string that does not parse also gives null instead of a village in an
        // unknown dimension.
        if (dimensionLocation == null) return null;
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionLocation);
        RecruitsVillage village = new RecruitsVillage(tag.m_128342_("id"), dimension, NbtUtils.m_129239_(tag.m_128469_("center")));
        village.lastElectionDay = tag.m_128454_("lastElectionDay");
        village.lastNobleDeathDay = tag.m_128441_("lastNobleDeathDay") ? tag.m_128454_("lastNobleDeathDay") : -4611686018427387904L;
        village.lastResidentSeenTime = tag.m_128454_("lastResidentSeenTime");
        village.emptyLoadedTicks = tag.m_128454_("emptyLoadedTicks");

        ListTag residentList = tag.m_128437_("residents", 10);
        for (int i = 0; i < residentList.size(); i++) {
            CompoundTag e = residentList.m_128728_(i);
            if (e.m_128403_("uuid")) village.residents.put(e.m_128342_("uuid"), e.m_128454_("day"));
        }

        ListTag nobleList = tag.m_128437_("nobles", 10);
        for (int i = 0; i < nobleList.size(); i++) {
            CompoundTag e = nobleList.m_128728_(i);
            // Noble entries without a uuid are skipped along with their offers.
            if (!e.m_128403_("uuid")) continue;
            village.addNoble(e.m_128342_("uuid"), e.m_128451_("slot"), e.m_128461_("type"));
            NobleEntry noble = village.nobles.get(e.m_128342_("uuid"));
            if (noble == null) continue;

            // An absent offersDay reads as -1, the same as a fresh NobleEntry.
            noble.offersDay = e.m_128441_("offersDay") ? e.m_128454_("offersDay") : -1L;
            ListTag offerList = e.m_128437_("offers", 10);
            for (int j = 0; j < offerList.size(); j++) {
                noble.offers.add(NobleQuest.fromNBT(offerList.m_128728_(j)));
            }
        }
        ListTag playerRepList = tag.m_128437_("playerReputation", 10);
        for (int i = 0; i < playerRepList.size(); i++) {
            CompoundTag e = playerRepList.m_128728_(i);
            // Loaded values pass through NobleReputation.clamp, so they obey the same bounds as
            // values added at runtime.
            if (e.m_128403_("uuid")) village.playerReputation.put(e.m_128342_("uuid"), NobleReputation.clamp(e.m_128451_("value")));
        }
        ListTag factionRepList = tag.m_128437_("factionReputation", 10);
        for (int i = 0; i < factionRepList.size(); i++) {
            CompoundTag e = factionRepList.m_128728_(i);
            village.factionReputation.put(e.m_128461_("faction"), NobleReputation.clamp(e.m_128451_("value")));
        }
        return village;
    }
}
