/*
 * Holds one merchant's knowledge of each market as mutable entries keyed by market UUID. learn
 * overwrites what was seen on a visit but keeps counters and flags, and forgetOld prunes entries
 * by age unless they are flagged. Entries are saved to NBT in full and sent over the network in a
 * shorter form. Entry fields are public, so callers change counters and flags directly.
 */
package com.ixtavel.workers.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;

// What a merchant remembers about the markets it has visited: where they are, what they buy and
// sell, and whether it favors or avoids them.
public class MerchantMemory {

    // After this long without a visit a remembered market counts as stale.
    public static final long STALE_TICKS = 20L * 60L * 60L; // one hour of ticks

    // How long a market that is neither favorite nor avoided is remembered at all.
    public static final long FORGET_TICKS = 240000L;

    /**
     * Insertion order is kept, so getEntries and the saved list follow the order markets were
     * first learned; refreshing a market through learn does not move it.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    @Nullable
    public Entry get(UUID market) {
        return entries.get(market);
    }

    public Collection<Entry> getEntries() {
        // A live view, not a copy: later learn and forgetOld calls show through it.
        return entries.values();
    }

    // Records or refreshes what was seen at a market.
    public Entry learn(UUID market, String name, BlockPos pos, String dimension, String ownerName,
                       Collection<String> buys, Collection<String> sells, long gameTime) {
        // An unknown market gets a fresh entry first, so learn always returns an entry that is
        // stored in the map.
        Entry entry = entries.computeIfAbsent(market, Entry::new);
        entry.name = name;
        entry.pos = pos;
        entry.dimension = dimension;
        entry.ownerName = ownerName;
        // Buys and sells are replaced wholesale rather than merged, so goods no longer offered
        // drop out.
        entry.buys.clear();
        entry.buys.addAll(buys);
        entry.sells.clear();
        entry.sells.addAll(sells);
        // trades, emptyVisits, favorite and avoid keep their earlier values.
        entry.lastVisit = gameTime;
        return entry;
    }

    // Drops entries not visited for FORGET_TICKS, unless marked favorite or avoid.
    public void forgetOld(long gameTime) {
        // Comparison is strict: an entry last visited at 0 survives at gameTime equal to
        // FORGET_TICKS and is dropped one tick later. A favorite or avoided entry is never removed
        // here.
        entries.values().removeIf(entry -> !entry.favorite && !entry.avoid
                && gameTime - entry.lastVisit > FORGET_TICKS);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) list.add(entry.toNbt());
        tag.m_128365_("Markets", list);
        return tag;
    }

    public static MerchantMemory fromNbt(CompoundTag tag) {
        MerchantMemory memory = new MerchantMemory();
        ListTag list = tag.m_128437_("Markets", 10);
        for (int i = 0; i < list.size(); i++) {
            Entry entry = Entry.fromNbt(list.m_128728_(i));
            // Entries lacking a market id are skipped, and a repeated id keeps the last one read.
            if (entry != null) memory.entries.put(entry.market, entry);
        }
        return memory;
    }

    public static class Entry {
        public final UUID market;
        public String name = "";
        public BlockPos pos = BlockPos.f_121853_;
        public String dimension = "";
        public String ownerName = "";
        /**
         * The lists are final and filled in place by learn and the readers rather than swapped
         * out.
         */
        public final List<String> buys = new ArrayList<>();
        public final List<String> sells = new ArrayList<>();
        public long lastVisit;
        public int trades;
        public int emptyVisits;
        public boolean favorite;
        public boolean avoid;

        public Entry(UUID market) {
            this.market = market;
        }

        public boolean isStale(long gameTime) {
            // Strict comparison: with lastVisit 1000 an entry turns stale at gameTime 73001, not
            // at 73000, which is exactly 72000 ticks later.
            return gameTime - lastVisit > STALE_TICKS;
        }

        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Market", market);
            tag.m_128359_("Name", name);
            tag.m_128356_("Pos", pos.m_121878_());
            tag.m_128359_("Dimension", dimension);
            tag.m_128359_("Owner", ownerName);
            tag.m_128365_("Buys", toList(buys));
            tag.m_128365_("Sells", toList(sells));
            tag.m_128356_("LastVisit", lastVisit);
            tag.m_128405_("Trades", trades);
            tag.m_128405_("EmptyVisits", emptyVisits);
            tag.m_128379_("Favorite", favorite);
            tag.m_128379_("Avoid", avoid);
            return tag;
        }

        @Nullable
        static Entry fromNbt(CompoundTag tag) {
            if (!tag.m_128403_("Market")) return null;
            Entry entry = new Entry(tag.m_128342_("Market"));
            entry.name = tag.m_128461_("Name");
            entry.pos = BlockPos.m_122022_(tag.m_128454_("Pos"));
            entry.dimension = tag.m_128461_("Dimension");
            entry.ownerName = tag.m_128461_("Owner");
            fromList(tag.m_128437_("Buys", 8), entry.buys);
            fromList(tag.m_128437_("Sells", 8), entry.sells);
            entry.lastVisit = tag.m_128454_("LastVisit");
            entry.trades = tag.m_128451_("Trades");
            entry.emptyVisits = tag.m_128451_("EmptyVisits");
            entry.favorite = tag.m_128471_("Favorite");
            entry.avoid = tag.m_128471_("Avoid");
            return entry;
        }

        public void write(FriendlyByteBuf buf) {
            // Field order must match read exactly. The network form leaves out trades and
            // emptyVisits, so an entry built by read has both at zero.
            buf.m_130077_(market);
            buf.m_130070_(name);
            buf.m_130064_(pos);
            buf.m_130070_(dimension);
            buf.m_130070_(ownerName);
            buf.m_236828_(buys, (b, s) -> b.m_130070_(s));
            buf.m_236828_(sells, (b, s) -> b.m_130070_(s));
            buf.writeLong(lastVisit);
            buf.writeBoolean(favorite);
            buf.writeBoolean(avoid);
        }

        public static Entry read(FriendlyByteBuf buf) {
            // The lists start empty from the constructor, so addAll yields exactly the values
            // written.
            Entry entry = new Entry(buf.m_130259_());
            entry.name = buf.m_130277_();
            entry.pos = buf.m_130135_();
            entry.dimension = buf.m_130277_();
            entry.ownerName = buf.m_130277_();
            entry.buys.addAll(buf.m_236845_(FriendlyByteBuf::m_130277_));
            entry.sells.addAll(buf.m_236845_(FriendlyByteBuf::m_130277_));
            entry.lastVisit = buf.readLong();
            entry.favorite = buf.readBoolean();
            entry.avoid = buf.readBoolean();
            return entry;
        }

        private static ListTag toList(List<String> values) {
            ListTag list = new ListTag();
            for (String value : values) list.add(StringTag.m_129297_(value));
            return list;
        }

        private static void fromList(ListTag list, List<String> out) {
            // Appends to out without clearing it, which relies on out starting empty as it does
            // for a new entry.
            for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        }
    }
}
