/*
 * Keeps one saved snapshot per market, keyed by the market's UUID, in the overworld's saved-data
 * storage whatever dimension the market is in. Callers push a fresh snapshot through update
 * whenever a market changes and drop it through remove, while readers need only the server to look
 * entries up. Saving writes the map as a list of compound tags, and loading rebuilds it entry by
 * entry.
 */
package com.ixtavel.workers.world;

import com.ixtavel.workers.entities.workarea.MarketArea;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

// Server-wide registry of markets, persisted in the overworld's data storage so a market can be
// looked up by id, owner or position even when its chunk is not loaded.
public class MarketDirectory extends SavedData {

    /**
     * Key the storage uses for this data; load rebuilds an existing save and the constructor
     * supplies an empty one.
     */
    private static final String DATA_NAME = "workers_market_directory";

    private final Map<UUID, Entry> markets = new HashMap<>();

    public static MarketDirectory get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                MarketDirectory::load, MarketDirectory::new, DATA_NAME);
    }

    // Only dirties the save when something changed.
    public static void update(ServerLevel level, MarketArea market) {
        MarketDirectory data = get(level.m_7654_());
        // The dimension is kept as the string form of the level's dimension id, so markets from
        // every dimension share one map.
        Entry entry = new Entry(
                market.m_20148_(),
                market.getMarketName(),
                market.m_20183_(),
                level.m_46472_().m_135782_().toString(),
                market.getPlayerUUID(),
                market.getPlayerName(),
                market.getTeamStringID(),
                market.getAcceptForeignMerchants(),
                market.assignedMerchantUUID
        );
        Entry old = data.markets.put(entry.uuid, entry);
        // Record equality compares every component, so re-sending an unchanged market leaves the
        // data clean, while a new market, where old is null, always marks it dirty.
        if (!entry.equals(old)) data.m_77762_();
    }

    public static void remove(ServerLevel level, UUID market) {
        MarketDirectory data = get(level.m_7654_());
        // Only an actual removal marks the data dirty; an unknown id changes nothing.
        if (data.markets.remove(market) != null) data.m_77762_();
    }

    public static Collection<Entry> getMarkets(MinecraftServer server) {
        // Returns the map's values view rather than a copy, so it reflects later updates and
        // removals.
        return get(server).markets.values();
    }

    @Nullable
    public static Entry getMarket(MinecraftServer server, UUID market) {
        return get(server).markets.get(market);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry entry : markets.values()) {
            list.add(entry.toNbt());
        }
        tag.m_128365_("Markets", list);
        return tag;
    }

    public static MarketDirectory load(CompoundTag tag) {
        MarketDirectory data = new MarketDirectory();
        ListTag list = tag.m_128437_("Markets", 10);
        for (int i = 0; i < list.size(); i++) {
            Entry entry = Entry.fromNbt(list.m_128728_(i));
            // Entries without a UUID come back null and are dropped; if two share a UUID the last
            // one read wins.
            if (entry != null) data.markets.put(entry.uuid, entry);
        }
        return data;
    }

    public record Entry(
            UUID uuid,
            String name,
            BlockPos pos,
            String dimension,
            @Nullable UUID owner,
            String ownerName,
            String team,
            boolean acceptForeign,
            @Nullable UUID merchant
    ) {
        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("UUID", uuid);
            tag.m_128359_("Name", name);
            tag.m_128356_("Pos", pos.m_121878_());
            tag.m_128359_("Dimension", dimension);
            if (owner != null) tag.m_128362_("Owner", owner);
            // Null names and teams are written as empty strings, so after a reload they read back
            // as empty rather than null.
            tag.m_128359_("OwnerName", ownerName == null ? "" : ownerName);
            tag.m_128359_("Team", team == null ? "" : team);
            tag.m_128379_("AcceptForeign", acceptForeign);
            if (merchant != null) tag.m_128362_("Merchant", merchant);
            return tag;
        }

        @Nullable
        static Entry fromNbt(CompoundTag tag) {
            // An entry is rejected only for a missing UUID; any other absent key reads back as
            // that getter's default value.
            if (!tag.m_128403_("UUID")) return null;
            return new Entry(
                    tag.m_128342_("UUID"),
                    tag.m_128461_("Name"),
                    BlockPos.m_122022_(tag.m_128454_("Pos")),
                    tag.m_128461_("Dimension"),
                    tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null,
                    tag.m_128461_("OwnerName"),
                    tag.m_128461_("Team"),
                    tag.m_128471_("AcceptForeign"),
                    tag.m_128403_("Merchant") ? tag.m_128342_("Merchant") : null
            );
        }
    }
}
