/*
 * Keeps up to three speciality items per claim in the claim's data tag and turns them into
 * weighted production steps. Every reader goes through get, which first folds an older single-item
 * key into the slot list, and every edit writes the whole list back through put. Slots are filled
 * either by governor picks through set and toggleExport, or once a day by updateAuto, which tracks
 * sales of the claim's merchant offers and promotes strong sellers into free slots. autoFill
 * decides whether promoted slots may exist at all, and write copies the slots and the effective
 * flag for the claim screen.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Speciality slots of a claim. Each slot holds an item, whether the governor
 * picked it ({@code own}) or it was promoted automatically, and whether its
 * surplus is exported or stocked. The slot weights feed the production steps
 * ({@link Specialities#steps}).
 *
 * <p>Two ways to fill a slot: the governor picks it, or {@link #updateAuto}
 * promotes a sales trend into a free slot - {@link #AUTO_DAYS} days of sales
 * make a speciality, {@link #AUTO_QUIET_DAYS} quiet days drop the tracking.
 *
 * <p>NBT: {@code md.specials} is a ListTag of {@link #SLOTS} compound entries
 * {@code {item, own, export, since}} - {@code own} true is a governor
 * selection, false an auto promotion; {@code export} true is a trade
 * speciality, false a stockpile speciality. The pre-list single
 * {@code md.special} migrates to slot 0 (auto, export); the key disappears
 * from saves.
 */
public final class Specialities {
    /**
     * Slot count; every loop over slots, the saved list length and the number of usable weights
     * depend on it.
     */
    public static final int SLOTS = 3;
    /** Priority weight per slot, slot 0 first. */
    private static final int[] WEIGHTS = {20, 14, 8};
    /** Days with sales before an item becomes an auto speciality. */
    public static final int AUTO_DAYS = 5;
    /** Quiet days after which a tracked item is dropped. */
    public static final int AUTO_QUIET_DAYS = 7;
    /** Days an auto speciality is kept at least before it may be dropped. */
    public static final int AUTO_MIN_DAYS = 10;

    /** since: value of {@code specialDay} when the slot was filled. */
    public record Special(String item, boolean own, boolean export, long since) {
        /**
         * A slot is empty only by its item id; the other fields of an empty slot carry no meaning.
         */
        public boolean isEmpty() { return item.isEmpty(); }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("item", item);
            t.m_128379_("own", own);
            t.m_128379_("export", export);
            t.m_128356_("since", since);
            return t;
        }

        /**
         * Missing keys read back as defaults, so a partial entry still loads rather than failing.
         */
        static Special load(CompoundTag t) {
            return new Special(t.m_128461_("item"), t.m_128471_("own"),
                    t.m_128471_("export"), t.m_128454_("since"));
        }
    }

    /**
     * Shared placeholder for unused slots, with an empty id, auto origin, export on and since 0.
     */
    private static final Special EMPTY = new Special("", false, true, 0L);

    private Specialities() {
    }

    // region storage

    /** The slots in fixed order, empty slots included. */
    public static List<Special> get(CompoundTag md) {
        // Migrating before reading means every caller sees the new format without having to check
        // for the old key.
        migrate(md);
        ListTag list = md.m_128437_("specials", 10);
        List<Special> slots = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            // A missing or shorter list pads with EMPTY, so callers always get exactly SLOTS
            // entries in slot order.
            slots.add(i < list.size() ? Special.load(list.m_128728_(i)) : EMPTY);
        }
        return slots;
    }

    /**
     * Replaces the whole list rather than patching single entries, so callers must pass all slots.
     */
    private static void put(CompoundTag md, List<Special> slots) {
        ListTag list = new ListTag();
        for (Special s : slots) list.add(s.save());
        md.m_128365_("specials", list);
    }

    /** One-time fold of the single speciality into the 3-slot list. */
    private static void migrate(CompoundTag md) {
        // Once the list key exists the old key is never looked at again, which makes the fold run
        // at most once.
        if (md.m_128441_("specials")) return;
        if (!md.m_128441_("special")) return; // very first run: empty list
        String old = md.m_128461_("special");
        md.m_128473_("special");
        List<Special> slots = new ArrayList<>(Collections.nCopies(SLOTS, EMPTY));
        if (!old.isEmpty()) {
            // The old speciality keeps its original start day, so the AUTO_MIN_DAYS hold is
            // counted from when it first appeared.
            slots.set(0, new Special(old, false, true, md.m_128454_("specialDay")));
        }
        put(md, slots);
    }

    /**
     * Whether promotions refill emptied slots. Without an explicit flag a
     * claim with no own slot defaults to on; the first manual pick turns it off.
     */
    public static boolean autoFill(CompoundTag md) {
        // An explicitly stored flag always wins over the derived default.
        if (md.m_128441_("specialsAuto")) return md.m_128471_("specialsAuto");
        for (Special s : get(md)) if (s.own()) return false;
        return true;
    }

    @Nullable
    public static Special of(CompoundTag md, String id) {
        // Returns the first slot holding the id; set keeps an item out of more than one slot, so
        // this is the only match.
        for (Special s : get(md)) if (!s.isEmpty() && s.item().equals(id)) return s;
        return null;
    }

    /** Whether the item sits in any speciality slot. */
    public static boolean isSpeciality(CompoundTag md, Item item) {
        return of(md, GovernorMarket.id(item)) != null;
    }

    /** Whether the item is a stockpile speciality. */
    public static boolean isStock(CompoundTag md, Item item) {
        Special s = of(md, GovernorMarket.id(item));
        return s != null && !s.export();
    }

    /** Whether the item is an export speciality. */
    public static boolean isExport(CompoundTag md, Item item) {
        Special s = of(md, GovernorMarket.id(item));
        return s != null && s.export();
    }

    /** Speciality items, filtered by their export flag. */
    public static Set<Item> items(CompoundTag md, boolean export) {
        Set<Item> items = new HashSet<>();
        for (Special s : get(md)) {
            Item item = item(s);
            if (item != null && s.export() == export) items.add(item);
        }
        return items;
    }

    @Nullable
    public static Item item(Special s) {
        // Returns null for an unparsable id, an unregistered id, or one that resolves to
        // Items.f_41852_, so callers can skip the slot in each case.
        ResourceLocation loc = ResourceLocation.m_135820_(s.item());
        if (loc == null || !BuiltInRegistries.f_257033_.m_7804_(loc)) return null;
        Item item = BuiltInRegistries.f_257033_.m_7745_(loc);
        return item == Items.f_41852_ ? null : item;
    }

    /** Stock target: one full stack, unstackable items get 4. */
    public static int target(Item item) {
        // A stack limit of 64 gives 64 and 16 gives 16; a limit of 1 would make a target of one
        // item, so it is raised to 4.
        int size = new ItemStack(item).m_41741_();
        return size <= 1 ? 4 : size;
    }

    // endregion

    // region flows

    /** Production steps of the speciality items, each with the highest weight among its slots. */
    public static Map<ProductionStep, Integer> steps(CompoundTag md, ServerLevel level) {
        Map<ProductionStep, Integer> steps = new EnumMap<>(ProductionStep.class);
        List<Special> slots = get(md);
        for (int i = 0; i < slots.size(); i++) {
            Item item = item(slots.get(i));
            if (item == null) continue;
            ProductionStep step = stepOf(item, level);
            // Two slots on the same step keep the larger weight; with MINE in slot 0 and slot 2,
            // max(20, 8) leaves 20. The min guard reuses the last weight should SLOTS ever grow
            // past the table.
            if (step != null) steps.merge(step, WEIGHTS[Math.min(i, WEIGHTS.length - 1)], Math::max);
        }
        return steps;
    }

    // endregion

    // region edits

    /**
     * Pick a slot. A manual pick turns off slot auto-filling if it was not set
     * yet, and then clears the auto slots.
     *
     * @return false if the slot index is out of range or the id is no known item
     */
    public static boolean set(CompoundTag md, int slot, String id) {
        if (slot < 0 || slot >= SLOTS) return false;
        List<Special> slots = get(md);
        if (id.isEmpty()) {
            // An empty id clears the slot and skips validation and the duplicate sweep.
            slots.set(slot, EMPTY);
        } else {
            ResourceLocation loc = ResourceLocation.m_135820_(id);
            if (loc == null || !BuiltInRegistries.f_257033_.m_7804_(loc)
                    || BuiltInRegistries.f_257033_.m_7745_(loc) == Items.f_41852_)
                return false;
            for (int i = 0; i < SLOTS; i++) {
                // Clearing the same item elsewhere keeps each item in one slot, which of relies
                // on.
                if (i != slot && slots.get(i).item().equals(id)) slots.set(i, EMPTY);
            }
            // the export flag survives only when the same own item is picked again
            boolean export = slots.get(slot).own() && slots.get(slot).item().equals(id) && slots.get(slot).export();
            slots.set(slot, new Special(id, true, export, md.m_128454_("specialDay")));
            // Only an unset flag is forced off; a claim that turned auto-fill on explicitly keeps
            // it and its auto slots.
            if (!md.m_128441_("specialsAuto")) md.m_128379_("specialsAuto", false);
        }
        put(md, slots);
        // Runs after put because clearAuto reads the slots back from the tag.
        if (!autoFill(md)) clearAuto(md);
        return true;
    }

    /**
     * Flip the export flag of a filled slot; the slot becomes the governor's own.
     */
    public static boolean toggleExport(CompoundTag md, int slot) {
        if (slot < 0 || slot >= SLOTS) return false;
        List<Special> slots = get(md);
        Special s = slots.get(slot);
        if (s.isEmpty()) return false;
        slots.set(slot, new Special(s.item(), true, !s.export(),
                s.own() ? s.since() : md.m_128454_("specialDay")));
        if (!md.m_128441_("specialsAuto")) md.m_128379_("specialsAuto", false);
        put(md, slots);
        return true;
    }

    /** Toggle slot auto-filling of a claim; turning it off drops the auto promoted slots. */
    public static void toggleAuto(CompoundTag md) {
        // Flips the effective value, so a claim without a stored flag gets the opposite of its
        // derived default written down.
        md.m_128379_("specialsAuto", !autoFill(md));
        // clearAuto only touches non-own slots, so governor picks survive turning auto-fill off.
        if (!autoFill(md)) clearAuto(md);
    }

    private static void clearAuto(CompoundTag md) {
        List<Special> slots = get(md);
        for (int i = 0; i < SLOTS; i++) if (!slots.get(i).own()) slots.set(i, EMPTY);
        put(md, slots);
    }

    // endregion

    // region runner day hook

    /**
     * One day step of the sales tracking: counts the days with sales of each
     * item offered by the merchant and promotes items with at least
     * {@link #AUTO_DAYS} such days into free slots.
     */
    static void updateAuto(ClaimInventory inv, CompoundTag md, @Nullable MerchantEntity merchant) {
        // The day counter only advances here; set and toggleExport stamp slots with it, and the
        // AUTO_MIN_DAYS hold is measured against it.
        long day = md.m_128454_("specialDay") + 1;
        md.m_128356_("specialDay", day);

        CompoundTag days = md.m_128469_("surplusDays");
        CompoundTag quiet = md.m_128469_("quietDays");
        CompoundTag sold = md.m_128469_("soldCount");
        CompoundTag nextDays = new CompoundTag();
        CompoundTag nextQuiet = new CompoundTag();
        CompoundTag nextSold = new CompoundTag();
        // Only offers whose source key begins with this claim's prefix are tracked; the id is the
        // text between the prefix and the key's final character.
        String prefix = "gov:" + inv.claim.getUUID() + ":sell:";
        if (merchant != null) {
            for (WorkersMerchantTrade trade : merchant.getTrades()) {
                if (trade.sourceKey == null || !trade.sourceKey.startsWith(prefix)) continue;
                String id = trade.sourceKey.substring(prefix.length(),
                        trade.sourceKey.length() - 1);
                // a higher trade count than yesterday means the item sold today
                boolean sellout = trade.currentTrades > sold.m_128451_(id);
                nextSold.m_128405_(id, trade.currentTrades);
                // A sale day extends the streak and leaves the quiet count out of the next map,
                // which resets it; with yesterday's count 3 and today's 5, a streak of 4 becomes
                // 5.
                if (sellout) nextDays.m_128405_(id, days.m_128451_(id) + 1);
                else if (days.m_128451_(id) > 0) {
                    // a day without sales counts as quiet; the streak is kept
                    int q = quiet.m_128451_(id) + 1;
                    // On the seventh quiet day in a row the item is not carried over, so its
                    // streak is lost; an item with no streak and no sale is dropped at once.
                    // Offers that disappear are never copied, so their tracking ends.
                    if (q < AUTO_QUIET_DAYS) { nextDays.m_128405_(id, days.m_128451_(id)); nextQuiet.m_128405_(id, q); }
                }
            }
        }
        // auto slots without any offer also count a quiet day
        List<Special> slots = get(md);
        for (Special s : slots) {
            // An auto slot whose offer is gone keeps its streak alive for up to seven quiet days,
            // so it is not removed the very next day.
            if (!s.isEmpty() && !s.own() && !nextSold.m_128441_(s.item())) {
                int q = quiet.m_128451_(s.item()) + 1;
                if (q < AUTO_QUIET_DAYS) { nextDays.m_128405_(s.item(), days.m_128451_(s.item())); nextQuiet.m_128405_(s.item(), q); }
            }
        }
        md.m_128365_("surplusDays", nextDays);
        md.m_128365_("quietDays", nextQuiet);
        md.m_128365_("soldCount", nextSold);

        // ---- auto slots follow the streaks ----
        boolean fill = autoFill(md);
        for (int i = 0; i < SLOTS; i++) {
            Special s = slots.get(i);
            if (s.isEmpty() || s.own()) continue;
            boolean gone = !nextDays.m_128441_(s.item());
            // With auto-fill off every auto slot is cleared; otherwise only one whose tracking
            // ended and that was held at least AUTO_MIN_DAYS, e.g. filled on day 20 and dropped no
            // earlier than day 30.
            if (!fill || (gone && day - s.since() >= AUTO_MIN_DAYS)) slots.set(i, EMPTY);
        }
        if (fill) {
            List<String> candidates = new ArrayList<>();
            for (String item : nextDays.m_128431_()) {
                // A candidate needs a streak of at least AUTO_DAYS and must have sold today, since
                // quiet days leave an entry in nextQuiet; the labelled block skips items already
                // in a slot.
                if (nextDays.m_128451_(item) >= AUTO_DAYS && !nextQuiet.m_128441_(item)) bool:
                {
                    for (Special s : slots) if (s.item().equals(item)) break bool;
                    candidates.add(item);
                }
            }
            // Longest streak first, ties broken by id, so the same data always promotes the same
            // items; e.g. streaks 8, 6 and 6 put the 8 first, then the two 6s by id.
            candidates.sort(Comparator.comparingInt((String i) -> nextDays.m_128451_(i)).reversed()
                    .thenComparing(i -> i));
            Iterator<String> it = candidates.iterator();
            for (int i = 0; i < SLOTS && it.hasNext(); i++) {
                // Candidates fill only empty slots, lowest index first, as auto export slots
                // starting today; leftover candidates wait for a later day.
                if (slots.get(i).isEmpty()) slots.set(i, new Special(it.next(), false, true, day));
            }
        }
        put(md, slots);
    }

    // endregion

    // region client sync

    /** Specialities and the auto-fill flag for the claim GUI. */
    static void write(CompoundTag tag, CompoundTag md, ServerLevel level) {
        ListTag list = new ListTag();
        for (Special s : get(md)) {
            CompoundTag entry = s.save();
            // The start day is left out of the client copy, and the step key is added only for
            // items that resolve, with an empty string when no step makes them.
            entry.m_128473_("since");
            Item item = item(s);
            if (item != null) {
                ProductionStep step = stepOf(item, level);
                entry.m_128359_("step", step == null ? "" : step.getKey());
            }
            list.add(entry);
        }
        tag.m_128365_("specials", list);
        tag.m_128379_("specialsAuto", autoFill(md));
    }

    /**
     * Which production step makes a speciality, or null if none does.
     * Fixed rulings for a few items first, then the supply planner.
     */
    @Nullable
    public static ProductionStep stepOf(Item item, @Nullable ServerLevel level) {
        // Fixed rulings run before the supply planner and so override whatever it would answer for
        // these items.
        if (item == Items.f_42406_) return ProductionStep.FARM;
        if (new ItemStack(item).m_204117_(ItemTags.f_13168_)) return ProductionStep.LUMBER;
        if (item == Items.f_42416_ || item == Items.f_151052_ || item == Items.f_42417_) return ProductionStep.MINE;
        ProductionStep gather = SupplyPlanner.producerOf(item);
        if (gather != null) return gather;
        // Without a level the craft check is skipped and such items get no step; craftable food
        // goes to the kitchen, anything else to the workshop.
        if (level != null && SupplyPlanner.craftable(item, level))
            return GovernorMarket.isFood(item) ? ProductionStep.KITCHEN : ProductionStep.WORKSHOP;
        return null;
    }

    // endregion
}
