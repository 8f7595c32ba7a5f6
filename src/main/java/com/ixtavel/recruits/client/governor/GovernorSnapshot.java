/*
 * Turns one server NBT push into a flat client-side object holding a claim's governor, garrison,
 * treasury, village, quest and tax state. fromNBT always reads the viewer fields and the viewer's
 * claim list. It then returns early when no claim id is present, leaving every claim field at its
 * declared default. Some absent keys get defaults chosen here: -1 for nextNobleAt, true for
 * autoPosts, "idle" for recruitStatus, and cap for capBase. Arrays sized by GovernorUnitType.COUNT
 * are filled by index, and getPosts and getTotalQuota derive filtered or summed views from the
 * parsed lists.
 */
package com.ixtavel.recruits.client.governor;

import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.governor.GovernorUnitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client mirror of a single claim's governor state, built from a server push. */
@OnlyIn(Dist.CLIENT)
public class GovernorSnapshot {

    @Nullable public UUID claim;
    @Nullable public UUID self;
    public String selfName = "";
    public boolean selfInClaim;
    public String claimName = "";

    /** Claims listed for the viewer, keyed by claim id, with their governors. */
    public final Map<UUID, OwnClaim> ownClaims = new HashMap<>();

    /** Governor of one of the viewer's claims. */
    public record OwnClaim(@Nullable UUID governor, String governorName) {}
    @Nullable public UUID owner;
    public String ownerName = "";
    public String factionName = "";
    public int chunkCount;
    public int cap;

    /** Base value of {@link #cap}; equals cap when the server omits it. */
    public int capBase;

    public int governorLevel;
    public int bonusFromLevel;
    public int bonusPerLevel;

    /** "idle" when the server sends no status. */
    public String recruitStatus = "idle";
    public String recruitStatusArg = "";
    public boolean underSiege;
    public final List<ChunkPos> chunks = new ArrayList<>();

    @Nullable public UUID governor;
    public String governorName = "";
    public boolean ruling;

    public String status = "none";
    public int purse;
    public final List<GovernorPost> posts = new ArrayList<>();

    /** { post id -> assigned name } for posts the server sent a name for. */
    public final Map<UUID, String> assignedNames = new HashMap<>();

    public boolean hasTreasury;
    /**
     * Stays -1 only in snapshots without a claim, because fromNBT otherwise always overwrites it
     * from the tag.
     */
    public int coins = -1;
    public boolean treasuryMissing;
    public boolean upkeepMissing;
    /**
     * Indexed by GovernorUnitType index. copy fills at most COUNT entries, so a longer server
     * array is cut off and a shorter one leaves the remaining entries at zero.
     */
    public int[] counts = new int[GovernorUnitType.COUNT];
    public int[] quota = new int[GovernorUnitType.COUNT];
    public int garrisonTotal;
    /** Per unit type six item slots; an empty string is an empty slot. */
    public final String[][] loadout = new String[GovernorUnitType.COUNT][6];
    public int budget;
    public int spentToday;
    public boolean village;
    public int villages;
    public int inhabitants;
    public int nobles;

    /** -1 when the server sends no value. */
    public int nextNobleAt = -1;

    public int questMode;
    public boolean autoPosts = true;
    public boolean repActive;
    public int reputation;
    public int repTier;

    /** Null when absent or unparsable. */
    @Nullable public Component questText;
    public int questProgress;
    public int questCount;
    public boolean questDone;
    public boolean questHere;
    public long questTicksLeft;
    public int taxLevel;
    public int taxToday;
    /**
     * Four entries; copy keeps only the first four values the server sends.
     */
    public int[] taxPenalty = new int[4];
    public int taxBase;
    /**
     * Kept as a raw compound; fromNBT reads no keys inside it.
     */
    public CompoundTag modules = new CompoundTag();

    public static GovernorSnapshot fromNBT(CompoundTag tag) {
        GovernorSnapshot s = new GovernorSnapshot();
        // Viewer fields and the own-claims list are read before the claim check, so a push without
        // a claim still fills them.
        s.self = tag.m_128403_("self") ? tag.m_128342_("self") : null;
        s.selfName = tag.m_128461_("selfName");
        s.selfInClaim = tag.m_128471_("selfInClaim");
        s.purse = tag.m_128451_("purse");

        // 10 = compound tag type
        ListTag own = tag.m_128437_("ownClaims", 10);
        for (int i = 0; i < own.size(); i++) {
            CompoundTag entry = own.m_128728_(i);
            // Entries that fail the claim check are skipped, and a repeated claim id overwrites
            // the earlier entry.
            if (entry.m_128403_("claim")) {
                s.ownClaims.put(entry.m_128342_("claim"), new OwnClaim(
                        entry.m_128403_("governor") ? entry.m_128342_("governor") : null,
                        entry.m_128461_("governorName")));
            }
        }

        s.claim = tag.m_128403_("claim") ? tag.m_128342_("claim") : null;
        // Early return: every field below keeps its declared default, hasClaim reports false, and
        // GovernorClientHandler does not cache the snapshot.
        if (s.claim == null) return s;

        s.claimName = tag.m_128461_("claimName");
        s.owner = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
        s.ownerName = tag.m_128461_("ownerName");
        s.factionName = tag.m_128461_("factionName");
        s.chunkCount = tag.m_128451_("chunkCount");
        s.cap = tag.m_128451_("cap");
        // without the split field, fall back to the total cap
        s.capBase = tag.m_128441_("capBase") ? tag.m_128451_("capBase") : s.cap;
        s.governorLevel = tag.m_128451_("governorLevel");
        s.bonusFromLevel = tag.m_128451_("bonusFromLevel");
        s.bonusPerLevel = tag.m_128451_("bonusPerLevel");
        // an absent key reads as idle
        s.recruitStatus = tag.m_128441_("recruitStatus")
                ? tag.m_128461_("recruitStatus") : "idle";
        s.recruitStatusArg = tag.m_128461_("recruitStatusArg");
        s.underSiege = tag.m_128471_("underSiege");

        // 4 = long tag type
        ListTag chunkList = tag.m_128437_("chunks", 4);
        // Entries that are not LongTag are skipped; each long is handed to ChunkPos as one packed
        // chunk coordinate.
        for (Tag chunk : chunkList) {
            if (chunk instanceof LongTag longTag) {
                s.chunks.add(new ChunkPos(longTag.m_7046_()));
            }
        }

        s.governor = tag.m_128403_("governor") ? tag.m_128342_("governor") : null;
        s.governorName = tag.m_128461_("governorName");
        s.ruling = tag.m_128471_("ruling");
        s.status = tag.m_128461_("status");

        ListTag postList = tag.m_128437_("posts", 10);
        for (int i = 0; i < postList.size(); i++) {
            CompoundTag postTag = postList.m_128728_(i);
            GovernorPost post = GovernorPost.fromNBT(postTag);
            s.posts.add(post);
            // Posts without an assignedName key get no map entry, so lookups for them return null.
            if (postTag.m_128441_("assignedName")) {
                s.assignedNames.put(post.getId(), postTag.m_128461_("assignedName"));
            }
        }

        s.hasTreasury = tag.m_128471_("hasTreasury");
        s.coins = tag.m_128451_("coins");
        s.treasuryMissing = tag.m_128471_("treasuryMissing");
        s.upkeepMissing = tag.m_128471_("upkeepMissing");
        copy(tag.m_128465_("counts"), s.counts);
        copy(tag.m_128465_("quota"), s.quota);
        s.garrisonTotal = tag.m_128451_("garrisonTotal");

        CompoundTag loadoutTag = tag.m_128469_("loadout");
        for (GovernorUnitType type : GovernorUnitType.values()) {
            // Each row is reset to empty strings first, so a unit type missing from the loadout
            // compound shows six empty slots rather than nulls.
            Arrays.fill(s.loadout[type.getIndex()], "");
            // 8 = string tag type
            ListTag slots = loadoutTag.m_128437_(String.valueOf(type.getIndex()), 8);
            // At most six names are kept per type. For a list of eight, entries 0 to 5 are stored
            // and 6 and 7 are dropped.
            for (int j = 0; j < Math.min(slots.size(), 6); j++) {
                s.loadout[type.getIndex()][j] = slots.m_128778_(j);
            }
        }

        s.budget = tag.m_128451_("budget");
        s.spentToday = tag.m_128451_("spentToday");
        s.village = tag.m_128471_("village");
        s.villages = tag.m_128451_("villages");
        s.inhabitants = tag.m_128451_("inhabitants");
        s.nobles = tag.m_128451_("nobles");
        s.nextNobleAt = tag.m_128441_("nextNobleAt") ? tag.m_128451_("nextNobleAt") : -1;
        s.questMode = tag.m_128451_("questMode");
        // When the key is absent the first operand is true. When it is present, the stored boolean
        // decides.
        s.autoPosts = !tag.m_128441_("autoPosts") || tag.m_128471_("autoPosts");   // absent = enabled
        s.repActive = tag.m_128471_("repActive");
        s.reputation = tag.m_128451_("reputation");
        s.repTier = tag.m_128451_("repTier");
        if (tag.m_128441_("questText")) {
            // Any exception while turning the string into a Component is swallowed, and questText
            // stays null.
            try { s.questText = Component.Serializer.m_130701_(tag.m_128461_("questText")); }
            catch (Exception ignored) { s.questText = null; }
        }
        s.questProgress = tag.m_128451_("questProgress");
        s.questCount = tag.m_128451_("questCount");
        s.questDone = tag.m_128471_("questDone");
        s.questHere = tag.m_128471_("questHere");
        s.questTicksLeft = tag.m_128454_("questTicksLeft");
        s.taxLevel = tag.m_128451_("taxLevel");
        s.taxToday = tag.m_128451_("taxToday");
        copy(tag.m_128465_("taxPenalty"), s.taxPenalty);
        s.taxBase = tag.m_128451_("taxBase");
        s.modules = tag.m_128469_("modules");
        return s;
    }

    private static void copy(int[] from, int[] to) {
        // Copies only the overlapping prefix. For example, from length 3 into length 5 sets
        // indices 0 to 2 and leaves 3 and 4 untouched.
        for (int i = 0; i < Math.min(from.length, to.length); i++) to[i] = from[i];
    }

    /**
     * Builds a new list on each call and keeps posts in the order the server sent them.
     */
    public List<GovernorPost> getPosts(GovernorPost.Type type) {
        List<GovernorPost> list = new ArrayList<>();
        for (GovernorPost post : posts) {
            if (post.getType() == type) list.add(post);
        }
        return list;
    }

    public boolean hasClaim() {
        return claim != null;
    }

    public int getTotalQuota() {
        int sum = 0;
        // Sums every quota entry; for example, quotas {2, 0, 5} give 7.
        for (int q : quota) sum += q;
        return sum;
    }
}
