/*
 * Holds the saved state of one merchant's trading run and converts it to and from an NBT compound.
 * The home market and position are fixed at construction, setTarget points the current walk at
 * another market, and visited, buyLeft and the sold and bought tallies collect what happened along
 * the way. toNbt writes every field under its own key and fromNbt reads the same keys back, so a
 * field added to one must be added to the other.
 */
package com.ixtavel.workers.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** The persisted state of one trading run between markets. */
public class MerchantTrip {
    public enum Phase {
        PACK,
        TO_MARKET,
        AT_MARKET,
        RETURN,
        UNPACK;

        /**
         * Matches constant names exactly and case-sensitively, so a stored name matching no
         * constant falls back instead of throwing as valueOf would.
         */
        public static Phase fromName(String name) {
            for (Phase phase : values()) {
                if (phase.name().equals(name)) return phase;
            }
            return RETURN; // unknown name: fall back to the way home
        }
    }

    public Phase phase = Phase.PACK;
    public UUID homeMarket;
    public BlockPos homePos;

    /** The market the current walk leads to; may be null. */
    @Nullable public UUID targetMarket;
    public BlockPos targetPos = BlockPos.f_121853_;
    public String targetName = "";
    public long walkStart;
    public long stayUntil;

    /**
     * Markets already reached during this run; being a set, a market reached twice keeps a single
     * entry.
     */
    public final Set<UUID> visited = new HashSet<>();
    /** Remaining buys per trade. */
    public final Map<UUID, Integer> buyLeft = new HashMap<>();
    public int currencyPacked;

    /**
     * Tallies keyed by name; the LinkedHashMap keeps insertion order in memory, but fromNbt
     * refills them in the order the compound returns its keys.
     */
    public final Map<String, Integer> sold = new LinkedHashMap<>();
    public final Map<String, Integer> bought = new LinkedHashMap<>();

    public MerchantTrip(UUID homeMarket, BlockPos homePos) {
        this.homeMarket = homeMarket;
        this.homePos = homePos;
    }

    public void setTarget(UUID market, BlockPos pos, String name) {
        this.targetMarket = market;
        this.targetPos = pos;
        this.targetName = name;
        // Both timestamps go back to zero so the timing of the previous leg does not carry over to
        // the new target.
        this.walkStart = 0L;
        this.stayUntil = 0L;
    }

    // ---- NBT ----

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Phase", phase.name());
        tag.m_128362_("HomeMarket", homeMarket);
        tag.m_128356_("HomePos", homePos.m_121878_());
        // Written only when set; fromNbt restores null when the key is absent, so an unset target
        // round-trips as null.
        if (targetMarket != null) tag.m_128362_("TargetMarket", targetMarket);
        tag.m_128356_("TargetPos", targetPos.m_121878_());
        tag.m_128359_("TargetName", targetName);
        tag.m_128356_("WalkStart", walkStart);
        tag.m_128356_("StayUntil", stayUntil);

        ListTag visitedTag = new ListTag();
        // Each id is wrapped in its own compound under "UUID", and fromNbt unwraps them the same
        // way.
        for (UUID id : visited) {
            CompoundTag idTag = new CompoundTag();
            idTag.m_128362_("UUID", id);
            visitedTag.add(idTag);
        }
        tag.m_128365_("Visited", visitedTag);

        ListTag buyTag = new ListTag();
        for (Map.Entry<UUID, Integer> entry : buyLeft.entrySet()) {
            CompoundTag left = new CompoundTag();
            left.m_128362_("Trade", entry.getKey());
            left.m_128405_("Left", entry.getValue());
            buyTag.add(left);
        }
        tag.m_128365_("BuyLeft", buyTag);

        tag.m_128405_("CurrencyPacked", currencyPacked);
        tag.m_128365_("Sold", countsToNbt(sold));
        tag.m_128365_("Bought", countsToNbt(bought));
        return tag;
    }

    /** Null when the tag has no home market. */
    @Nullable
    public static MerchantTrip fromNbt(CompoundTag tag) {
        if (!tag.m_128403_("HomeMarket")) return null;
        // Home market and position are read first because the constructor needs them; every other
        // field is then overwritten on the new trip.
        MerchantTrip trip = new MerchantTrip(tag.m_128342_("HomeMarket"),
                BlockPos.m_122022_(tag.m_128454_("HomePos")));
        trip.phase = Phase.fromName(tag.m_128461_("Phase"));
        trip.targetMarket = tag.m_128403_("TargetMarket") ? tag.m_128342_("TargetMarket") : null;
        trip.targetPos = BlockPos.m_122022_(tag.m_128454_("TargetPos"));
        trip.targetName = tag.m_128461_("TargetName");
        trip.walkStart = tag.m_128454_("WalkStart");
        trip.stayUntil = tag.m_128454_("StayUntil");

        // Duplicate ids collapse in the visited set, and a repeated trade id in BuyLeft keeps the
        // last count read.
        ListTag visitedTag = tag.m_128437_("Visited", 10);
        for (int i = 0; i < visitedTag.size(); i++) {
            trip.visited.add(visitedTag.m_128728_(i).m_128342_("UUID"));
        }
        ListTag buyTag = tag.m_128437_("BuyLeft", 10);
        for (int i = 0; i < buyTag.size(); i++) {
            CompoundTag left = buyTag.m_128728_(i);
            trip.buyLeft.put(left.m_128342_("Trade"), left.m_128451_("Left"));
        }
        trip.currencyPacked = tag.m_128451_("CurrencyPacked");
        countsFromNbt(tag.m_128469_("Sold"), trip.sold);
        countsFromNbt(tag.m_128469_("Bought"), trip.bought);
        return trip;
    }

    private static CompoundTag countsToNbt(Map<String, Integer> counts) {
        CompoundTag tag = new CompoundTag();
        counts.forEach(tag::m_128405_);
        return tag;
    }

    private static void countsFromNbt(CompoundTag tag, Map<String, Integer> into) {
        // Puts every key into the map, replacing an existing count for that name; fromNbt always
        // passes the empty maps of a new trip.
        for (String key : tag.m_128431_()) into.put(key, tag.m_128451_(key));
    }
}
