/*
 * Holds the saved state of one claim's governor: the assigned governor, its numbered posts,
 * per-unit quotas and item loadouts, a daily budget, tribute counters, quest mode, progression,
 * per-module state and messages buffered for the claim's owner. Counters tied to a day
 * (spentToday, taxToday) are paired with a day value, so asking about a different day resets or
 * hides the old figure. toNBT writes the persisted fields under fixed keys and fromNBT rebuilds an
 * instance from them. The transient runtime fields and the auto-post planner markers are not
 * written, so they start at their defaults after loading. Patrol holds one patrol's remaining
 * stops as parallel lists of post ids and positions.
 */
package com.ixtavel.recruits.governor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent governor, posts and army hosting state for one claimed chunk.
 */
public class ClaimGovernorData {

    /** Number of loadout slots per unit type. */
    public static final int LOADOUT_SLOTS = 6;

    /**
     * The only constructor argument and written under "claim", so a loaded instance keeps the id
     * it was saved with.
     */
    private final UUID claimId;

    // Governor assignment
    @Nullable private UUID governorId;
    /**
     * Set only together with governorId through setGovernor; hasGovernor looks only at governorId.
     */
    @Nullable private UUID governorOwner;
    /**
     * Never null: setGovernor turns a null name into "".
     */
    private String governorName = "";

    // Posts
    private final List<GovernorPost> posts = new ArrayList<>();

    // Unit quotas (indexed by GovernorUnitType index)
    private final int[] quota = new int[GovernorUnitType.COUNT];

    // Item ids per unit type and slot; empty string for an empty slot.
    private final String[][] loadout = new String[GovernorUnitType.COUNT][LOADOUT_SLOTS];

    // Spending budget per day
    private int budgetPerDay;
    /**
     * Spending counted against budgetDay; -1 means no day has been seen, so the first rollDay call
     * with any other day starts the count at zero.
     */
    private int spentToday;
    private long budgetDay = -1L;

    // Tribute. taxLevel ranges 0..3; taxToday is the amount raised on lastTaxDay.
    private int taxLevel;
    /**
     * Only meaningful for lastTaxDay; getTaxToday reports zero for any other day, and -1 means no
     * tribute day has been recorded.
     */
    private int taxToday;
    private long lastTaxDay = -1L;

    // Quest posting: 0 = off; modes 1, 2 and 3 post while reputation is below 0, 25 and 75
    private int questMode;

    // Whether the governor places the claim's posts itself.
    private boolean autoPosts = true;
    /** Last time the planner ran here, or half of {@link Long#MIN_VALUE} to allow one now. */
    public long autoPostsPlannedAt = Long.MIN_VALUE / 2;
    /** The target the planner last planned for, or -1. */
    public int autoPostsPlannedFor = -1;

    /** Day we last posted a quest for this claim. */
    private long lastQuestDay = -1L;

    // Progression
    private int governorLevel;
    /**
     * -1 until a day is set; fromNBT also falls back to -1 when the key is absent.
     */
    private long lastModuleDay = -1L;

    // Loaded add-on modules keep their own persistent state here, keyed by module id.
    private final Map<String, CompoundTag> moduleData = new HashMap<>();
    /** Unit ids each module wants, keyed by module id. */
    private final Map<String, List<String>> wantedUnits = new HashMap<>();
    /** The report lines awaiting the claim's owner. */
    private final List<String> pendingReport = new ArrayList<>();
    /** Recruit notices buffered for the claim's owner, serialised on save. */
    private final List<String> pendingNotices = new ArrayList<>();
    /** Whom {@link #pendingNotices} belong to. */
    @Nullable private UUID pendingNoticeOwner;
    /**
     * With 20 notices queued, adding one drops the oldest, so at most 20 are ever held or saved.
     */
    private static final int MAX_PENDING_NOTICES = 20;

    // Flags
    public boolean treasuryMissingNotified;
    /**
     * These three flags are saved and loaded; treasuryMissingNotified is also cleared whenever a
     * new treasury post is added.
     */
    public boolean upkeepMissingNotified;
    public boolean siegeNotified;

    // ── Runtime state (not persisted) ──
    public final transient List<Patrol> patrols = new ArrayList<>();
    /**
     * -1 until some caller stores a value; not saved.
     */
    @Nullable public transient int lastKnownTreasury = -1;
    public transient boolean treasuryMissing;
    public transient boolean upkeepMissing;
    /**
     * Half of Long.MIN_VALUE rather than MIN_VALUE itself: subtracting it from any non-negative
     * time stays within long range, while subtracting MIN_VALUE would overflow.
     */
    public transient long lastModuleUpdate = Long.MIN_VALUE / 2;
    /** Current recruiting status key. */
    public transient String recruitStatus = "idle";
    /** Argument for {@link #recruitStatus}. */
    public transient String recruitStatusArg = "";

    /**
     * Every loadout slot starts as "" so getLoadout and toNBT never meet a null slot; all other
     * fields keep their declared defaults.
     */
    public ClaimGovernorData(UUID claimId) {
        this.claimId = claimId;
        for (String[] slots : loadout) Arrays.fill(slots, "");
    }

    public UUID getClaimId() {
        return claimId;
    }

    @Nullable
    public UUID getGovernorId() {
        return governorId;
    }

    @Nullable
    public UUID getGovernorOwner() {
        return governorOwner;
    }

    public String getGovernorName() {
        return governorName;
    }

    /**
     * Patrols are cleared on every call, even when the same governor is set again.
     */
    public void setGovernor(@Nullable UUID governorId, @Nullable UUID owner, String name) {
        this.governorId = governorId;
        this.governorOwner = owner;
        this.governorName = name == null ? "" : name;
        this.patrols.clear();
    }

    /**
     * Also resets the level to 0; posts, quotas, loadouts and budget are left as they are.
     */
    public void clearGovernor() {
        setGovernor(null, null, "");
        this.governorLevel = 0;
    }

    public boolean hasGovernor() {
        return governorId != null;
    }

    // ── Posts ──

    public List<GovernorPost> getPosts() {
        // Returns the live list, so changes made through it alter the stored posts and what toNBT
        // writes.
        return posts;
    }

    /**
     * Builds a new list on each call, keeping the posts' insertion order.
     */
    public List<GovernorPost> getPosts(GovernorPost.Type type) {
        List<GovernorPost> out = new ArrayList<>();
        for (GovernorPost p : posts) if (p.getType() == type) out.add(p);
        return out;
    }

    @Nullable
    public GovernorPost getPost(UUID id) {
        // Linear search by id; returns null when no post has that id.
        for (GovernorPost p : posts) if (p.getId().equals(id)) return p;
        return null;
    }

    @Nullable
    public GovernorPost getTreasury() {
        // Returns the first TREASURY post in list order, or null when there is none.
        for (GovernorPost p : posts) if (p.getType() == GovernorPost.Type.TREASURY) return p;
        return null;
    }

    @Nullable
    public BlockPos getTreasuryPos() {
        GovernorPost t = getTreasury();
        return t == null ? null : t.getPos();
    }

    public GovernorPost addPost(GovernorPost.Type type, BlockPos pos) {
        return addPost(type, pos, null);
    }

    /** The entity is only kept for Upkeep posts; a new treasury replaces the old one. */
    public GovernorPost addPost(GovernorPost.Type type, BlockPos pos, @Nullable UUID entity) {
        // At most one treasury is kept: any existing treasury is removed before the new one is
        // added, and the missing-treasury notice may fire again.
        if (type == GovernorPost.Type.TREASURY) {
            posts.removeIf(p -> p.getType() == GovernorPost.Type.TREASURY);
            treasuryMissingNotified = false;
        }
        // The new number is one above the highest number already used by posts of this type,
        // starting at 1. Example: posts of the type numbered 1 and 3 give the new post 4; with
        // none left the next one gets 1 again.
        int number = 1;
        for (GovernorPost p : posts) if (p.getType() == type) number = Math.max(number, p.getNumber() + 1);
        // The entity is stored only for UPKEEP posts; other types always get null.
        GovernorPost post = new GovernorPost(type, pos, number, type == GovernorPost.Type.UPKEEP ? entity : null);
        posts.add(post);
        return post;
    }

    @Nullable
    public GovernorPost removePost(UUID id) {
        // Returns the removed post so the caller can act on it, or null when nothing matched.
        GovernorPost p = getPost(id);
        if (p != null) posts.remove(p);
        return p;
    }

    /** The post this recruit holds, if any. */
    @Nullable
    public GovernorPost getAssignedPost(UUID recruit) {
        // The recruit must not be null, since equals is called on it; posts with no one assigned
        // never match.
        for (GovernorPost p : posts) if (recruit.equals(p.getAssigned())) return p;
        return null;
    }

    @Nullable
    public GovernorPost getNearest(GovernorPost.Type type, Vec3 from) {
        // Stays null when no post has this type, so the result is null in that case.
        GovernorPost best = null;
        double bestDist = Double.MAX_VALUE;
        for (GovernorPost p : posts) {
            if (p.getType() != type) continue;
            // Ranks posts by the value m_82557_ returns for their stand position against from; the
            // smallest value wins.
            double dist = p.getStandPos().m_82557_(from);
            // Strict comparison keeps the earlier post in list order when two posts tie.
            if (dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    // ── Quotas ──

    public int getQuota(GovernorUnitType type) {
        // Quotas are indexed by the unit type's getIndex value.
        return quota[type.getIndex()];
    }

    public void setQuota(GovernorUnitType type, int amount) {
        // Negative amounts are stored as 0.
        quota[type.getIndex()] = Math.max(0, amount);
    }

    public int getTotalQuota() {
        int sum = 0;
        for (int q : quota) sum += q;
        return sum;
    }

    // ── Loadouts ──

    public String getLoadout(GovernorUnitType type, int slot) {
        // An out-of-range slot reads as empty instead of throwing.
        if (slot < 0 || slot >= LOADOUT_SLOTS) return "";
        String id = loadout[type.getIndex()][slot];
        return id == null ? "" : id;
    }

    public void setLoadout(GovernorUnitType type, int slot, String itemId) {
        // Writes to an out-of-range slot are ignored without error, and a null item id is stored
        // as "".
        if (slot < 0 || slot >= LOADOUT_SLOTS) return;
        loadout[type.getIndex()][slot] = itemId == null ? "" : itemId;
    }

    // ── Budget ──

    public int getBudgetPerDay() {
        return budgetPerDay;
    }

    public void setBudgetPerDay(int budget) {
        // Negative budgets are stored as 0.
        this.budgetPerDay = Math.max(0, budget);
    }

    /**
     * Each budget read or write first calls rollDay, so figures from a previous day never leak
     * into the current one.
     */
    public int getSpentToday(long day) {
        rollDay(day);
        return spentToday;
    }

    public int getRemainingBudget(long day) {
        rollDay(day);
        // Never negative: a budget of 100 with 130 spent reports 0 remaining.
        return Math.max(0, budgetPerDay - spentToday);
    }

    public void addSpent(long day, int amount) {
        rollDay(day);
        // A negative amount refunds spending but cannot go below zero: 10 spent plus -25 leaves 0.
        spentToday = Math.max(0, spentToday + amount);
    }

    private void rollDay(long day) {
        // Any day other than budgetDay, earlier or later, restarts the count. Example: 40 spent on
        // day 5, then a call with day 6 sets budgetDay to 6 and spentToday to 0.
        if (day != budgetDay) {
            budgetDay = day;
            spentToday = 0;
        }
    }

    // ── Tribute ──

    public int getTaxLevel() {
        return taxLevel;
    }

    public void setTaxLevel(int level) {
        // Clamped to 0..3, so setTaxLevel(7) stores 3 and setTaxLevel(-1) stores 0.
        this.taxLevel = Math.max(0, Math.min(3, level));
    }

    public long getLastTaxDay() {
        return lastTaxDay;
    }

    public void setLastTaxDay(long day) {
        this.lastTaxDay = day;
    }

    public int getTaxToday(long day) {
        // The counter belongs to a day; reading a past day's figure reports nothing.
        return lastTaxDay == day ? taxToday : 0;
    }

    /**
     * Does not touch lastTaxDay; getTaxToday shows this amount only for the day last given to
     * setLastTaxDay.
     */
    public void setTaxToday(int amount) {
        this.taxToday = amount;
    }

    // ── Quests ──

    /** Reputation below which each mode posts quests; mode 0 never posts. */
    private static final int[] QUEST_THRESHOLDS = {Integer.MIN_VALUE, 0, 25, 75};

    /** Number of quest modes. */
    public static final int QUEST_MODES = QUEST_THRESHOLDS.length;

    public boolean isAutoPosts() {
        return autoPosts;
    }

    /**
     * Leaves autoPostsPlannedFor as it was; only the planning time is reset.
     */
    public void setAutoPosts(boolean enabled) {
        this.autoPosts = enabled;
        // Allow a fresh planning attempt right away.
        this.autoPostsPlannedAt = Long.MIN_VALUE / 2;
    }

    public int getQuestMode() {
        return questMode;
    }

    public void setQuestMode(int mode) {
        // QUEST_MODES is 4, so the mode is clamped to 0..3 and always indexes QUEST_THRESHOLDS
        // safely.
        this.questMode = Math.max(0, Math.min(QUEST_MODES - 1, mode));
    }

    public boolean wantsQuest(int reputation) {
        // Mode 0 returns false before the table is read. Example: mode 2 wants a quest at
        // reputation 24 (below 25) but not at 25.
        return questMode > 0 && reputation < QUEST_THRESHOLDS[questMode];
    }

    public long getLastQuestDay() {
        return lastQuestDay;
    }

    public void setLastQuestDay(long day) {
        this.lastQuestDay = day;
    }

    // ── Progression ──

    public int getGovernorLevel() {
        return governorLevel;
    }

    public void setGovernorLevel(int level) {
        // Negative levels are stored as 0.
        this.governorLevel = Math.max(0, level);
    }

    public long getLastModuleDay() {
        return lastModuleDay;
    }

    public void setLastModuleDay(long day) {
        this.lastModuleDay = day;
    }

    /** A module's own persistent state. Owned by the module; the governor only stores it. */
    public CompoundTag getModuleData(ResourceLocation module) {
        // First access stores a new empty tag, and the returned tag is the stored one, so a
        // module's writes to it are kept and later saved; tags left empty are skipped by toNBT.
        return moduleData.computeIfAbsent(module.toString(), id -> new CompoundTag());
    }

    /** What a module wants. An empty collection retracts it. */
    public void setWantedUnits(ResourceLocation module, Collection<ResourceLocation> units) {
        // Unit ids are kept as strings; an empty result removes the module's entry so no empty
        // list is kept or saved.
        List<String> out = new ArrayList<>();
        for (ResourceLocation unit : units) out.add(unit.toString());
        if (out.isEmpty()) wantedUnits.remove(module.toString());
        else wantedUnits.put(module.toString(), out);
    }

    /** Every unit the modules are waiting on, without duplicates. */
    public Set<String> getWantedUnits() {
        // LinkedHashSet drops duplicates while keeping first-seen order, though the order of
        // modules follows HashMap iteration.
        Set<String> out = new LinkedHashSet<>();
        for (List<String> units : wantedUnits.values()) out.addAll(units);
        return out;
    }

    public List<String> getPendingReport() {
        return pendingReport;
    }

    /**
     * Copies the lines into the existing list, so a list from getPendingReport stays the same
     * object and shows the new contents.
     */
    public void setPendingReport(List<String> lines) {
        pendingReport.clear();
        pendingReport.addAll(lines);
    }

    /** Notices waiting for {@link #getPendingNoticeOwner()}, oldest first. */
    public List<String> getPendingNotices() {
        return pendingNotices;
    }

    @Nullable
    public UUID getPendingNoticeOwner() {
        return pendingNoticeOwner;
    }

    /** Drop whatever was queued and forget its owner. */
    public void clearPendingNotices() {
        pendingNotices.clear();
        pendingNoticeOwner = null;
    }

    /**
     * Queue a notice for the claim's owner. The notices belong to ONE owner: if the claim has
     * changed hands since the last entry, the old player's mail is theirs no longer and is
     * discarded rather than read by the next holder.
     */
    public void addPendingNotice(@Nullable UUID owner, Component message) {
        // A notice with no owner is dropped.
        if (owner == null) return;
        // A different owner, including the first owner when none is recorded, empties the queue
        // before this notice is added.
        if (!owner.equals(pendingNoticeOwner)) {
            pendingNotices.clear();
            pendingNoticeOwner = owner;
        }
        // Stored in serialised string form from Component.Serializer; the loop that follows trims
        // the queue to MAX_PENDING_NOTICES from the front.
        pendingNotices.add(Component.Serializer.m_130703_(message));
        while (pendingNotices.size() > MAX_PENDING_NOTICES) pendingNotices.remove(0);
    }

    public void setRecruitStatus(String status, Object arg) {
        this.recruitStatus = status;
        // A null argument becomes "" and anything else its String.valueOf form.
        this.recruitStatusArg = arg == null ? "" : String.valueOf(arg);
    }

    // ── Persistence ──

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        // The governor and owner ids are written only when set, so fromNBT's presence checks give
        // back null for them.
        tag.m_128362_("claim", claimId);
        if (governorId != null) tag.m_128362_("governor", governorId);
        if (governorOwner != null) tag.m_128362_("governorOwner", governorOwner);
        tag.m_128359_("governorName", governorName);

        ListTag postList = new ListTag();
        for (GovernorPost p : posts) postList.add(p.toNBT());
        tag.m_128365_("posts", postList);

        // Quotas are written as one int array in index order.
        tag.m_128385_("quota", quota);

        // Each unit type gets a list of exactly LOADOUT_SLOTS strings under its index as text,
        // with "" for empty slots.
        CompoundTag loadoutTag = new CompoundTag();
        for (GovernorUnitType type : GovernorUnitType.values()) {
            ListTag slots = new ListTag();
            for (int i = 0; i < LOADOUT_SLOTS; i++) slots.add(StringTag.m_129297_(getLoadout(type, i)));
            loadoutTag.m_128365_(String.valueOf(type.getIndex()), slots);
        }
        tag.m_128365_("loadout", loadoutTag);

        tag.m_128405_("budget", budgetPerDay);
        tag.m_128405_("spent", spentToday);
        tag.m_128356_("budgetDay", budgetDay);
        tag.m_128405_("taxLevel", taxLevel);
        tag.m_128405_("taxToday", taxToday);
        tag.m_128356_("lastTaxDay", lastTaxDay);
        tag.m_128405_("questMode", questMode);
        tag.m_128379_("autoPosts", autoPosts);
        tag.m_128356_("lastQuestDay", lastQuestDay);
        tag.m_128405_("governorLevel", governorLevel);
        tag.m_128379_("treasuryNotified", treasuryMissingNotified);
        tag.m_128379_("upkeepNotified", upkeepMissingNotified);
        tag.m_128379_("siegeNotified", siegeNotified);
        tag.m_128356_("lastModuleDay", lastModuleDay);

        // Module tags that are empty are skipped, though the "modules" tag itself is still written
        // when every entry is empty.
        if (!moduleData.isEmpty()) {
            CompoundTag modules = new CompoundTag();
            for (Map.Entry<String, CompoundTag> e : moduleData.entrySet()) {
                if (!e.getValue().m_128456_()) modules.m_128365_(e.getKey(), e.getValue());
            }
            tag.m_128365_("modules", modules);
        }

        if (!wantedUnits.isEmpty()) {
            CompoundTag unitsTag = new CompoundTag();
            for (Map.Entry<String, List<String>> entry : wantedUnits.entrySet()) {
                ListTag list = new ListTag();
                for (String id : entry.getValue()) list.add(StringTag.m_129297_(id));
                unitsTag.m_128365_(entry.getKey(), list);
            }
            tag.m_128365_("wantedUnits", unitsTag);
        }

        if (!pendingReport.isEmpty()) {
            ListTag report = new ListTag();
            for (String line : pendingReport) report.add(StringTag.m_129297_(line));
            tag.m_128365_("pendingReport", report);
        }

        // The notice owner is written only when there are notices to go with it.
        if (!pendingNotices.isEmpty()) {
            ListTag notices = new ListTag();
            for (String line : pendingNotices) notices.add(StringTag.m_129297_(line));
            tag.m_128365_("pendingNotices", notices);
            if (pendingNoticeOwner != null) tag.m_128362_("pendingNoticeOwner", pendingNoticeOwner);
        }
        return tag;
    }

    public static ClaimGovernorData fromNBT(CompoundTag tag) {
        // Missing keys fall back to the tag reader's defaults; the day fields check for their key
        // first so they come back as -1 rather than 0.
        ClaimGovernorData data = new ClaimGovernorData(tag.m_128342_("claim"));
        data.governorId = tag.m_128403_("governor") ? tag.m_128342_("governor") : null;
        data.governorOwner = tag.m_128403_("governorOwner") ? tag.m_128342_("governorOwner") : null;
        data.governorName = tag.m_128461_("governorName");

        ListTag postList = tag.m_128437_("posts", 10);
        for (int i = 0; i < postList.size(); i++) data.posts.add(GovernorPost.fromNBT(postList.m_128728_(i)));

        // Copies only as many entries as both arrays hold, so a shorter saved array leaves the
        // rest at 0 and extra entries are ignored; negatives become 0.
        int[] savedQuota = tag.m_128465_("quota");
        for (int i = 0; i < Math.min(savedQuota.length, data.quota.length); i++) {
            data.quota[i] = Math.max(0, savedQuota[i]);
        }

        CompoundTag loadoutTag = tag.m_128469_("loadout");
        for (GovernorUnitType type : GovernorUnitType.values()) {
            String key = String.valueOf(type.getIndex());
            // Unit types with no saved entry keep the constructor's empty slots.
            if (!loadoutTag.m_128425_(key, 9)) continue;
            ListTag slots = loadoutTag.m_128437_(key, 8);
            for (int i = 0; i < Math.min(slots.size(), LOADOUT_SLOTS); i++) {
                // Goes through setLoadout, so a null entry is stored as "".
                data.setLoadout(type, i, slots.m_128778_(i));
            }
        }

        data.budgetPerDay = tag.m_128451_("budget");
        data.spentToday = tag.m_128451_("spent");
        data.budgetDay = tag.m_128441_("budgetDay") ? tag.m_128454_("budgetDay") : -1L;
        data.taxLevel = tag.m_128451_("taxLevel");
        data.taxToday = tag.m_128451_("taxToday");
        data.lastTaxDay = tag.m_128441_("lastTaxDay") ? tag.m_128454_("lastTaxDay") : -1L;
        // Goes through setQuestMode, so an out-of-range saved mode is clamped to 0..3.
        data.setQuestMode(tag.m_128451_("questMode"));
        // A missing key means true, which matches the field's default.
        data.autoPosts = !tag.m_128441_("autoPosts") || tag.m_128471_("autoPosts");
        data.lastQuestDay = tag.m_128441_("lastQuestDay") ? tag.m_128454_("lastQuestDay") : -1L;
        data.governorLevel = tag.m_128451_("governorLevel");
        data.treasuryMissingNotified = tag.m_128471_("treasuryNotified");
        data.upkeepMissingNotified = tag.m_128471_("upkeepNotified");
        data.siegeNotified = tag.m_128471_("siegeNotified");
        data.lastModuleDay = tag.m_128441_("lastModuleDay") ? tag.m_128454_("lastModuleDay") : -1L;

        CompoundTag modules = tag.m_128469_("modules");
        for (String key : modules.m_128431_()) data.moduleData.put(key, modules.m_128469_(key));

        CompoundTag unitsTag = tag.m_128469_("wantedUnits");
        for (String key : unitsTag.m_128431_()) {
            ListTag list = unitsTag.m_128437_(key, 8);
            List<String> units = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) units.add(list.m_128778_(i));
            // Empty unit lists are not restored, in line with setWantedUnits removing empty
            // entries.
            if (!units.isEmpty()) data.wantedUnits.put(key, units);
        }

        ListTag report = tag.m_128437_("pendingReport", 8);
        for (int i = 0; i < report.size(); i++) data.pendingReport.add(report.m_128778_(i));

        ListTag notices = tag.m_128437_("pendingNotices", 8);
        for (int i = 0; i < notices.size(); i++) data.pendingNotices.add(notices.m_128778_(i));
        // Loaded separately from the notices themselves; toNBT writes it only when notices exist.
        if (tag.m_128403_("pendingNoticeOwner")) data.pendingNoticeOwner = tag.m_128342_("pendingNoticeOwner");
        return data;
    }

    /** Runtime patrol state. */
    public static class Patrol {
        public final List<UUID> members = new ArrayList<>();
        /** Post ids of the remaining stops. */
        public final List<UUID> route = new ArrayList<>();
        /**
         * Parallel to route: the entry at each index is the position of the post with the id at
         * the same index, and both lists are shortened together.
         */
        public final List<BlockPos> routePos = new ArrayList<>();
        /**
         * These three counters track progress at the current stop; advance resets all of them.
         */
        public int dwellLeft;
        public boolean arrived;
        public int legTicks;

        public Patrol(List<UUID> route, List<BlockPos> routePos) {
            this.route.addAll(route);
            this.routePos.addAll(routePos);
        }

        @Nullable
        public BlockPos getCurrentPoint() {
            // The head of routePos is the current stop; null once the route is empty.
            return routePos.isEmpty() ? null : routePos.get(0);
        }

        /** Pop the current stop. False when the route is exhausted. */
        public boolean advance() {
            // Removes the head from both lists only when a stop remains, then resets the counters.
            // Example: with two stops, the first call leaves one and returns true, and the second
            // leaves none and returns false.
            if (!route.isEmpty()) {
                route.remove(0);
                routePos.remove(0);
            }
            arrived = false;
            dwellLeft = 0;
            legTicks = 0;
            return !route.isEmpty();
        }

        /** Drop stops that no longer match a post of this claim. */
        public void removeMissingPoints(ClaimGovernorData data) {
            // Walks backwards so removing an entry does not shift the indexes still to be checked.
            for (int i = route.size() - 1; i >= 0; i--) {
                if (data.getPost(route.get(i)) == null) {
                    // When the head stop is dropped the patrol is heading to a different point, so
                    // arrival and leg timing start over; dwellLeft is left as it is.
                    if (i == 0) {
                        arrived = false;
                        legTicks = 0;
                    }
                    route.remove(i);
                    routePos.remove(i);
                }
            }
        }
    }
}
