package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.api.governor.IGovernorModule;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.network.MessageToClientGovernorData;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsPlayerInfo;
import com.ixtavel.recruits.world.RecruitsVillage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/**
 * Central server state for governors, keyed by claim id and persisted
 * through {@link GovernorSaveData}.
 */
public class GovernorManager {

    @Nullable
    private static GovernorManager instance;

    /** Why a governor does or doesn't currently rule a claim. */
    public enum RuleStatus {
        /**
         * The order of these constants is their ordinal, but getKey gives each one a fixed string
         * that does not depend on that order.
         */
        RULING, NO_CLAIM, NOT_CLAIM_OWNER, NOT_IN_FACTION, REPLACED;

        /** Stable wire/translation key for this status. */
        public String getKey() {
            return switch (this) {
                case RULING -> "ruling";
                case NO_CLAIM -> "no_claim";
                case NOT_CLAIM_OWNER -> "not_claim_owner";
                case NOT_IN_FACTION -> "not_in_faction";
                case REPLACED -> "replaced";
            };
        }
    }

    private final Map<UUID, ClaimGovernorData> data = new HashMap<>();

    @Nullable
    public static GovernorManager get() {
        return instance;
    }

    /**
     * Passing null detaches the manager, and get then returns null to every caller.
     */
    public static void setInstance(@Nullable GovernorManager manager) {
        instance = manager;
    }

    // ---------------------------------------------------------------------
    // persistence
    // ---------------------------------------------------------------------

    /**
     * Loads every stored entry from the overworld's {@link GovernorSaveData}
     * and registers this manager as its live source.
     */
    public void load(ServerLevel overworld) {
        // Clearing first keeps entries from a previous world out of this one.
        data.clear();
        GovernorSaveData saveData = GovernorSaveData.get(overworld);
        for (ClaimGovernorData entry : saveData.getEntries())
            data.put(entry.getClaimId(), entry);
        saveData.setLiveSource(this);
    }

    /**
     * Drops entries whose claim no longer exists and writes the rest to the
     * saved data.
     */
    public void save(ServerLevel overworld) {
        if (ClaimEvents.recruitsClaimManager != null)
            data.keySet().removeIf(id -> ClaimEvents.recruitsClaimManager.getClaim(id) == null);
        GovernorSaveData.get(overworld).setEntries(data.values());
    }

    /**
     * Flushes the live entries and detaches the adapter.
     */
    public void detach(ServerLevel overworld) {
        GovernorSaveData saveData = GovernorSaveData.get(overworld);
        // Unlike save, this writes every entry without pruning missing claims.
        saveData.setEntries(data.values());
        saveData.setLiveSource(null);
    }

    // ---------------------------------------------------------------------
    // data
    // ---------------------------------------------------------------------

    public Collection<ClaimGovernorData> getAll() {
        // This is the live view of the map, so removing from it removes entries. The iteration
        // order is unspecified.
        return data.values();
    }

    @Nullable
    public ClaimGovernorData getData(@Nullable UUID claimId) {
        if (claimId == null)
            return null;
        return data.get(claimId);
    }

    public ClaimGovernorData getOrCreate(UUID claimId) {
        // This creates and keeps an empty entry on first access, so viewing a claim adds it to the
        // saved data.
        return data.computeIfAbsent(claimId, ClaimGovernorData::new);
    }

    public void remove(UUID claimId) {
        data.remove(claimId);
    }

    // ---------------------------------------------------------------------
    // claim and faction lookups
    // ---------------------------------------------------------------------

    @Nullable
    public static RecruitsClaim getClaim(@Nullable UUID claimId) {
        if (claimId == null || ClaimEvents.recruitsClaimManager == null)
            return null;
        RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(claimId);
        // A claim flagged isRemoved is treated as absent everywhere these lookups are used.
        return claim == null || claim.isRemoved ? null : claim;
    }

    /** The overworld claim containing the position, if any. */
    @Nullable
    public static RecruitsClaim getClaimAt(Level level, BlockPos pos) {
        // Claims exist only in the overworld, so other dimensions always yield null.
        if (ClaimEvents.recruitsClaimManager == null || level.m_46472_() != Level.f_46428_)
            return null;
        RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(pos));
        return claim == null || claim.isRemoved ? null : claim;
    }

    public static boolean isInClaim(RecruitsClaim claim, BlockPos pos) {
        return claim.containsChunk(new ChunkPos(pos));
    }

    @Nullable
    public static UUID getClaimOwner(RecruitsClaim claim) {
        RecruitsPlayerInfo owner = claim.getPlayerInfo();
        return owner == null ? null : owner.getUUID();
    }

    public static boolean isClaimOwner(RecruitsClaim claim, @Nullable UUID player) {
        UUID owner = getClaimOwner(claim);
        return owner != null && owner.equals(player);
    }

    public static boolean isFactionMember(@Nullable String factionStringId, @Nullable UUID player) {
        if (factionStringId == null || player == null || FactionEvents.recruitsFactionManager == null)
            return false;

        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(factionStringId);
        if (faction == null)
            return false;

        // The leader is tested first, so a leader absent from the member list still counts as a
        // member.
        if (player.equals(faction.getTeamLeaderUUID()))
            return true;
        for (RecruitsPlayerInfo member : faction.getMembers()) {
            if (player.equals(member.getUUID()))
                return true;
        }
        return false;
    }

    public static boolean isFactionLeader(@Nullable String factionStringId, @Nullable UUID player) {
        if (factionStringId == null || player == null || FactionEvents.recruitsFactionManager == null)
            return false;
        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(factionStringId);
        return faction != null && player.equals(faction.getTeamLeaderUUID());
    }

    // ---------------------------------------------------------------------
    // garrison cap
    // ---------------------------------------------------------------------

    /** The garrison limit: the base cap plus the governor's level bonus. */
    public static int getGarrisonCap(RecruitsClaim claim) {
        GovernorManager manager = GovernorManager.get();
        ClaimGovernorData data = manager == null ? null : manager.getData(claim.getUUID());
        // A claim with no data or no governor is treated as level 0, which only gets a bonus if
        // the bonus starts at level 0 or below.
        int level = data != null && data.hasGovernor() ? data.getGovernorLevel() : 0;
        return getBaseGarrisonCap(claim) + getLevelBonus(level);
    }

    /** The cap without any governor bonus - the baseline a level is measured against. */
    public static int getBaseGarrisonCap(RecruitsClaim claim) {
        // For example, 9 chunks at 4 recruits per chunk give a base cap of 36. A claim with no
        // chunks has a base cap of 0.
        return claim.getClaimedChunks().size() * (int) RecruitsServerConfig.GovernorRecruitsPerChunk.get();
    }

    /**
     * The flat bonus for a governor level from {@code GovernorGarrisonBonusFromLevel}
     * upward, which keeps levels below that marker parked at the base cap.
     */
    public static int getLevelBonus(int governorLevel) {
        int from = (int) RecruitsServerConfig.GovernorGarrisonBonusFromLevel.get();
        if (governorLevel < from)
            return 0;
        // With the bonus starting at level 3 and 2 per level, level 2 gives 0, level 3 gives 2 and
        // level 5 gives (5 - 3 + 1) * 2 = 6.
        return (governorLevel - from + 1) * (int) RecruitsServerConfig.GovernorGarrisonBonusPerLevel.get();
    }

    /** The box spanned by a claim's chunks, grown horizontally by {@code inflate}. */
    public static AABB getClaimBox(Level level, RecruitsClaim claim, double inflate) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            minX = Math.min(minX, chunk.m_45604_());
            minZ = Math.min(minZ, chunk.m_45605_());
            maxX = Math.max(maxX, chunk.m_45608_() + 1);
            maxZ = Math.max(maxZ, chunk.m_45609_() + 1);
        }
        // No chunks leaves the sentinels untouched, so a zero-sized box at the origin is returned
        // instead of one spanning the whole integer range.
        if (minX == Integer.MAX_VALUE)
            return new AABB(0, 0, 0, 0, 0, 0);
        return new AABB(minX - inflate, level.m_141937_(), minZ - inflate, maxX + inflate,
                level.m_151558_(), maxZ + inflate);
    }

    // ---------------------------------------------------------------------
    // rule evaluation
    // ---------------------------------------------------------------------

    /**
     * The governor rules the claim only while the data still points at it,
     * the recorded owner still owns the claim, and that owner belongs to the
     * claim's faction.
     */
    public static RuleStatus checkRule(@Nullable ClaimGovernorData data,
                                       @Nullable RecruitsClaim claim, UUID governorUUID, @Nullable UUID ownerUUID) {
        // A missing claim or missing data both report NO_CLAIM.
        if (claim == null || data == null)
            return RuleStatus.NO_CLAIM;
        // Replacement is checked before ownership, so a stale governor reports REPLACED even if
        // the owner also changed. A data entry with no governor id never counts as replaced.
        if (data.getGovernorId() != null && !data.getGovernorId().equals(governorUUID))
            return RuleStatus.REPLACED;
        // A governor whose owner is unknown never rules.
        if (ownerUUID == null || !isClaimOwner(claim, ownerUUID))
            return RuleStatus.NOT_CLAIM_OWNER;
        // A claim without a faction can never be ruled. The faction leader counts as a member even
        // when absent from the member list.
        if (claim.getOwnerFaction() == null || !isFactionMember(claim.getOwnerFactionStringID(), ownerUUID))
            return RuleStatus.NOT_IN_FACTION;
        return RuleStatus.RULING;
    }

    /**
     * Resolves a claim for the control GUI: it must exist, be owned by the
     * player, and be near the player.
     */
    @Nullable
    public static RecruitsClaim getManageableClaim(ServerPlayer player, @Nullable UUID claimId) {
        RecruitsClaim claim = getClaim(claimId);
        if (claim == null)
            return null;

        // claims are managed only from the overworld
        if (player.m_9236_().m_46472_() != Level.f_46428_)
            return null;

        // Only the claim owner may manage it. Faction leaders and members are refused.
        if (!isClaimOwner(claim, player.m_20148_()))
            return null;

        // A claim is manageable when any of its chunks lies within 2 chunks of center on both
        // axes. That is a 5 by 5 chunk square around the player.
        ChunkPos center = player.m_146902_();
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            if (Math.abs(chunk.f_45578_ - center.f_45578_) <= 2 && Math.abs(chunk.f_45579_ - center.f_45579_) <= 2)
                return claim;
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // garrison
    // ---------------------------------------------------------------------

    /**
     * The claim's garrison recruits that can serve, searched within the claim
     * box grown by 32 blocks.
     */
    public static List<AbstractRecruitEntity> findGarrison(ServerLevel level, RecruitsClaim claim,
                                                           @Nullable UUID owner) {
        UUID claimId = claim.getUUID();
        // Garrison and module units split on canServe, so a recruit is never in both lists. Module
        // units are searched over a wider box of 64 blocks against 32.
        return level.m_6443_(AbstractRecruitEntity.class, getClaimBox(level, claim, 32.0),
                recruit -> GovernorGarrison.isGarrisonOf(recruit, claimId, owner)
                        && GovernorGarrison.canServe(recruit));
    }

    /**
     * The claim's recruits that belong to it but cannot serve in the garrison,
     * searched within the claim box grown by 64 blocks.
     */
    public static List<AbstractRecruitEntity> findModuleUnits(ServerLevel level, RecruitsClaim claim,
                                                              @Nullable UUID owner) {
        UUID claimId = claim.getUUID();
        return level.m_6443_(AbstractRecruitEntity.class, getClaimBox(level, claim, 64.0),
                recruit -> GovernorGarrison.isGarrisonOf(recruit, claimId, owner)
                        && !GovernorGarrison.canServe(recruit));
    }

    /** Live headcount of this claim, garrison and module units combined - the cap figure. */
    public static int countGarrison(ServerLevel level, RecruitsClaim claim, @Nullable UUID owner) {
        // Because the two predicates are complementary, no recruit is counted twice. Each call
        // runs two entity searches.
        return findGarrison(level, claim, owner).size() + findModuleUnits(level, claim, owner).size();
    }

    /**
     * Runs the installed modules for the claim at most once per {@code minGap}
     * ticks. The first run is offset by a hash of the claim id so that claims
     * do not all update on the same tick.
     */
    public static void updateModules(ServerLevel overworld, RecruitsClaim claim, ClaimGovernorData data, long minGap) {
        // With no modules installed, the timer is left unset, so the stagger applies once modules
        // appear.
        if (GovernorModules.isEmpty())
            return;
        long now = overworld.m_46467_();
        // A stored lastModuleUpdate equal to this value means the claim has not run its modules
        // yet. The first run is then staggered by the claim id's hash. With minGap 100, a hash
        // remainder of 30 and now at 1000, lastModuleUpdate becomes 930, so the first run comes at
        // tick 1030. floorMod always yields 0..minGap-1, so the first run lands within minGap-1
        // ticks, and a remainder of 0 runs at once. Math.max(1, minGap) keeps floorMod from
        // dividing by zero.
        if (data.lastModuleUpdate == -4611686018427387904L)
            data.lastModuleUpdate = now - minGap + Math.floorMod(claim.getUUID().hashCode(), (int) Math.max(1, minGap));
        if (now - data.lastModuleUpdate < minGap)
            return;
        // The timer restarts from the actual run tick, so every later run is at least minGap ticks
        // after the previous one. It advances even when the modules below are skipped.
        data.lastModuleUpdate = now;
        GovernorModules.forEach("onUpdate", module -> {
            GovernorContext ctx = GovernorAccess.forClaim(overworld, claim.getUUID(), module.id());
            // Modules with no context or an unloaded context are skipped for this round rather
            // than retried early.
            if (ctx != null && ctx.isLoaded())
                module.onUpdate(ctx);
        });
    }

    /**
     * Clears every post assignment and patrol membership for one recruit.
     */
    public static void unassign(ClaimGovernorData data, UUID recruit) {
        // This clears every post held by the recruit, not just the first match.
        for (GovernorPost post : data.getPosts()) {
            if (recruit.equals(post.getAssigned()))
                post.setAssigned(null);
        }
        for (ClaimGovernorData.Patrol patrol : data.patrols)
            patrol.members.remove(recruit);
    }

    // ---------------------------------------------------------------------
    // village links
    // ---------------------------------------------------------------------

    /**
     * The claim's villages according to the village manager.
     */
    public static List<RecruitsVillage> getVillages(RecruitsClaim claim) {
        if (VillageEvents.villageManager == null)
            return new ArrayList<>();
        return VillageEvents.villageManager.getVillagesInClaim(claim);
    }

    /**
     * The unit ids the claim's governor wants; empty when the claim has no governor.
     */
    public static Set<String> getWantedUnits(@Nullable RecruitsClaim claim) {
        GovernorManager manager = GovernorManager.get();
        if (claim == null || manager == null)
            return Collections.emptySet();
        ClaimGovernorData claimData = manager.getData(claim.getUUID());
        if (claimData == null || !claimData.hasGovernor())
            return Collections.emptySet();
        return claimData.getWantedUnits();
    }

    /**
     * The inhabitants over the claim's villages according to the village manager.
     */
    public static int getInhabitants(ServerLevel level, RecruitsClaim claim) {
        if (VillageEvents.villageManager == null)
            return 0;
        return VillageEvents.villageManager.getInhabitants(claim, level.m_46468_() / 24000L);
    }

    /** The claim's village with the most inhabitants - the "main" village. */
    @Nullable
    public static RecruitsVillage getMainVillage(ServerLevel level, RecruitsClaim claim) {
        // With 24000 ticks a day, tick 50000 is day 2.
        long day = level.m_46468_() / 24000L;
        RecruitsVillage main = null;
        for (RecruitsVillage village : getVillages(claim)) {
            // On a tie the earlier village stays main, because the comparison is strict. With no
            // villages the result is null.
            if (main == null || village.getInhabitants(day) > main.getInhabitants(day))
                main = village;
        }
        return main;
    }

    /**
     * Finds the bells inside the claim. The POI search radius is padded
     * relative to the claim size, and the hits are then filtered exactly by
     * the claim's chunks.
     */
    public static List<BlockPos> findBells(ServerLevel level, RecruitsClaim claim) {
        List<BlockPos> bells = new ArrayList<>();
        // An empty claim returns before getClaimBox, which would otherwise give the zero box at
        // the origin.
        if (claim.getClaimedChunks().isEmpty())
            return bells;

        AABB box = getClaimBox(level, claim, 0.0);
        BlockPos center = BlockPos.m_274561_(box.m_82399_().f_82479_, box.m_82399_().f_82480_, box.m_82399_().f_82481_);
        // The horizontal reach is half the longer box side times 1.5, which leaves margin toward
        // the corners of the box. A 48 by 32 box gives 24 * 1.5 = 36. Because the search distance
        // also counts height, it is combined with half the box height. Hits beyond the claim are
        // removed by the isInClaim filter, so the padding never adds foreign bells.
        double horizontal = Math.max(box.m_82362_(), box.m_82385_()) / 2.0D * 1.5D;
        double vertical = box.m_82376_() / 2.0D;
        int radius = (int) Math.ceil(Math.sqrt(horizontal * horizontal + vertical * vertical));

        level.m_8904_().m_27138_(holder -> holder.m_203565_(PoiTypes.f_218061_),
                        pos -> isInClaim(claim, pos), center, radius, PoiManager.Occupancy.ANY)
                .forEach(pos -> bells.add(pos.m_7949_()));
        return bells;
    }

    // ---------------------------------------------------------------------
    // reputation and quests
    // ---------------------------------------------------------------------

    /**
     * Adds the owner's reputation in the claim's main village and the owner's
     * current village quest to the snapshot.
     */
    private static void writeVillageReputation(CompoundTag tag, ServerLevel level, RecruitsClaim claim, ClaimGovernorData data) {
        com.ixtavel.recruits.world.RecruitsVillageManager villages = VillageEvents.villageManager;
        // The governor's recorded owner takes precedence. The claim owner is only the fallback.
        UUID owner = data.getGovernorOwner() != null ? data.getGovernorOwner() : getClaimOwner(claim);
        if (villages == null || owner == null)
            return;

        // reputation of the owner in the main village
        RecruitsVillage main = getMainVillage(level, claim);
        // repActive is false without a main village even when reputation is enabled.
        tag.m_128379_("repActive", main != null && com.ixtavel.recruits.world.RecruitsVillageManager
                .isReputationEnabled());
        if (main != null) {
            String faction = com.ixtavel.recruits.world.RecruitsVillageManager.getFactionOf(level.m_7654_(),
                    owner);
            int reputation = villages.getEffectiveReputation(main, owner, faction);
            tag.m_128405_("reputation", reputation);
            tag.m_128405_("repTier", com.ixtavel.recruits.world.NobleReputation.getTier(reputation).ordinal());
        }

        // the owner's first active quest, preferring one in a village of this claim
        com.ixtavel.recruits.world.NobleQuestProgress best = null;
        boolean bestInClaim = false;
        // The first unexpired quest is kept until one in a village of this claim turns up. That
        // first in-claim quest then wins and is never replaced. Quests in the list are taken in
        // their stored order.
        for (com.ixtavel.recruits.world.NobleQuestProgress quest : villages.getActiveQuests(owner)) {
            if (quest.isExpired(level.m_46467_()))
                continue;
            boolean inClaim = false;
            for (RecruitsVillage village : getVillages(claim)) {
                if (village.getId().equals(quest.villageId))
                    inClaim = true;
            }
            // Once bestInClaim is true this can no longer be true, so later in-claim quests do not
            // override the earlier one.
            if (best == null || (inClaim && !bestInClaim)) {
                best = quest;
                bestInClaim = inClaim;
            }
        }
        if (best != null) {
            tag.m_128359_("questText", Component.Serializer.m_130703_(best.quest.getDescription()));
            tag.m_128405_("questProgress", best.progress);
            tag.m_128405_("questCount", best.quest.count);
            tag.m_128379_("questDone", best.completed);
            tag.m_128379_("questHere", bestInClaim);
            // The remaining ticks are measured at snapshot time, so they go stale on the client as
            // time passes.
            tag.m_128356_("questTicksLeft", best.expiresAt - level.m_46467_());
        }
    }

    // ---------------------------------------------------------------------
    // notifications
    // ---------------------------------------------------------------------

    /** Sends a chat message to the player if they are online. */
    public static void notifyPlayer(ServerLevel level, @Nullable UUID playerUUID, Component message) {
        if (playerUUID == null)
            return;
        // An offline player gets nothing, and the message is not queued.
        Player player = level.m_7654_().m_6846_().m_11259_(playerUUID);
        if (player != null)
            player.m_213846_(message);
    }

    /**
     * Sends a multi-line report: a gold header, every line on its own row
     * starting with a gray " - " marker
     */
    public static void sendReport(ServerLevel level, @Nullable UUID playerUUID,
                                  Component header, List<Component> lines) {
        if (playerUUID == null)
            return;
        Player player = level.m_7654_().m_6846_().m_11259_(playerUUID);
        if (player == null)
            return;
        MutableComponent message = header.m_6881_().m_130940_(ChatFormatting.GOLD);
        for (Component line : lines) {
            message.m_7220_(Component.m_237113_("\n - ").m_130940_(ChatFormatting.GRAY)).m_7220_(line);
        }
        player.m_213846_(message);
    }

    /**
     * Delivers the queued notices and the queued report of every claim to the
     * player they belong to; the first report line is the header.
     */
    public void deliverPendingReports(net.minecraft.server.level.ServerPlayer player) {
        for (ClaimGovernorData data : getAll()) {
            // short notices first
            if (!data.getPendingNotices().isEmpty()
                    && player.m_20148_().equals(data.getPendingNoticeOwner())) {
                for (String json : data.getPendingNotices()) {
                    Component line = Component.Serializer.m_130701_(json);
                    if (line != null)
                        player.m_213846_(line);
                }
                // Notices are cleared even when some of them failed to parse and were never shown.
                data.clearPendingNotices();
            }

            if (data.getPendingReport().isEmpty() || !player.m_20148_().equals(data.getGovernorOwner()))
                continue;
            List<Component> lines = new ArrayList<>();
            for (String json : data.getPendingReport()) {
                Component line = Component.Serializer.m_130701_(json);
                if (line != null)
                    lines.add(line);
            }
            // The report is cleared before the parse result is checked, so a report whose lines
            // all fail to parse is lost.
            data.setPendingReport(new ArrayList<>());
            if (lines.isEmpty())
                continue;
            // The first parsed line becomes the header. A one-line report sends the header alone.
            Component header = lines.remove(0);
            sendReport(player.m_284548_(), player.m_20148_(), header, lines);
        }
    }

    // ---------------------------------------------------------------------
    // module hosting
    // ---------------------------------------------------------------------

    /**
     * The context a module works through, with the governor's controller
     * when a governor entity is given.
     */
    public static GovernorContext moduleContext(ServerLevel level, RecruitsClaim claim,
                                                ClaimGovernorData data, IGovernorModule module,
                                                @Nullable GovernorEntity governor) {
        return new GovernorContext(level, claim, data, module.id(), governor,
                governor != null ? governor.controller : null);
    }

    // ---------------------------------------------------------------------
    // snapshot
    // ---------------------------------------------------------------------

    /** Builds and sends a fresh snapshot of the claim to the player. */
    public static void sendSnapshot(ServerPlayer player, @Nullable UUID claimId, boolean openScreen) {
        GovernorManager manager = GovernorManager.get();
        RecruitsClaim claim = getClaim(claimId);
        if (manager == null || claim == null)
            return;
        ServerLevel level = player.f_8924_.m_129783_();
        // Viewing a claim creates its data entry if there was none.
        ClaimGovernorData data = manager.getOrCreate(claim.getUUID());

        GovernorEntity self = null;
        if (data.getGovernorId() != null
                && level.m_8791_(data.getGovernorId()) instanceof GovernorEntity governor)
            self = governor;

        CompoundTag snapshot = buildSnapshot(level, claim, data, self, player.m_20148_());
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientGovernorData(snapshot, openScreen));
    }

    /** Builds and sends a fresh snapshot for a governor interaction. */
    public static void sendGovernorSnapshot(ServerPlayer player, GovernorEntity governor, boolean openScreen) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null)
            return;
        ServerLevel level = player.f_8924_.m_129783_();
        RecruitsClaim claim = getClaim(governor.getGovernedClaim());
        // Without a governed claim the data stays null, and the snapshot carries only the governor
        // and the viewer's own claims.
        ClaimGovernorData data = claim == null ? null : manager.getOrCreate(claim.getUUID());
        CompoundTag snapshot = buildSnapshot(level, claim, data, governor, player.m_20148_());
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientGovernorData(snapshot, openScreen));
    }

    /**
     * Everything the control GUI shows, gathered on the server so the client
     * never resolves ids that may live in an unloaded chunk.
     */
    public static CompoundTag buildSnapshot(ServerLevel level, @Nullable RecruitsClaim claim,
                                            @Nullable ClaimGovernorData data, @Nullable GovernorEntity self,
                                            @Nullable UUID viewer) {
        CompoundTag tag = new CompoundTag();
        long day = level.m_46468_() / 24000L;

        if (self != null) {
            tag.m_128362_("self", self.m_20148_());
            tag.m_128359_("selfName", self.m_7755_().getString());
            tag.m_128379_("selfInClaim", claim != null && isInClaim(claim, self.m_20183_()));
            // The purse for self is written here, and is later replaced if the data's governor is
            // found by id.
            tag.m_128405_("purse", self.getPurse());
        }

        // the viewer's own claims, with their governors
        if (viewer != null && ClaimEvents.recruitsClaimManager != null) {
            GovernorManager manager = GovernorManager.get();
            ListTag own = new ListTag();
            for (RecruitsClaim candidate : ClaimEvents.recruitsClaimManager.getAllClaims()) {
                // Only live claims owned by the viewer are listed. Faction claims owned by others
                // are not.
                if (candidate == null || candidate.isRemoved || !isClaimOwner(candidate, viewer))
                    continue;
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("claim", candidate.getUUID());
                ClaimGovernorData candidateData = manager == null ? null : manager.getData(candidate.getUUID());
                // Governor fields appear only for claims whose data has a governor.
                if (candidateData != null && candidateData.hasGovernor()) {
                    entry.m_128362_("governor", candidateData.getGovernorId());
                    entry.m_128359_("governorName", candidateData.getGovernorName());
                }
                own.add(entry);
            }
            tag.m_128365_("ownClaims", own);
        }

        // Without a claim or data, only the governor fields and the viewer's claim list are sent.
        if (claim == null || data == null)
            return tag;

        tag.m_128362_("claim", claim.getUUID());
        tag.m_128359_("claimName", claim.getName());
        RecruitsPlayerInfo ownerInfo = claim.getPlayerInfo();
        // An ownerless claim sends an empty owner name and no owner id.
        tag.m_128359_("ownerName", ownerInfo != null ? ownerInfo.getName() : "");
        if (ownerInfo != null) {
            tag.m_128362_("owner", ownerInfo.getUUID());
        }
        RecruitsFaction faction = claim.getOwnerFaction();
        tag.m_128359_("factionName", faction != null ? faction.getTeamDisplayName() : "");

        // garrison cap and the figures it is made of
        tag.m_128405_("chunkCount", claim.getClaimedChunks().size());
        tag.m_128405_("cap", getGarrisonCap(claim));
        tag.m_128405_("capBase", getBaseGarrisonCap(claim));
        tag.m_128405_("governorLevel", data.hasGovernor() ? data.getGovernorLevel() : 0);
        tag.m_128405_("bonusFromLevel", (int) RecruitsServerConfig.GovernorGarrisonBonusFromLevel.get());
        tag.m_128405_("bonusPerLevel", (int) RecruitsServerConfig.GovernorGarrisonBonusPerLevel.get());
        tag.m_128359_("recruitStatus", data.recruitStatus == null ? "idle" : data.recruitStatus);
        tag.m_128359_("recruitStatusArg", data.recruitStatusArg == null ? "" : data.recruitStatusArg);
        tag.m_128379_("underSiege", claim.isUnderSiege);

        // the claim area as claimed chunk keys
        ListTag chunks = new ListTag();
        for (ChunkPos chunk : claim.getClaimedChunks())
            chunks.add(LongTag.m_128882_(chunk.m_45588_()));
        tag.m_128365_("chunks", chunks);

        boolean ruling = false;
        String status = "none";
        // Only a governor with an id gets a real status. Otherwise the status stays "none" and
        // ruling stays false.
        if (data.getGovernorId() != null) {
            tag.m_128362_("governor", data.getGovernorId());
            tag.m_128359_("governorName", data.getGovernorName());

            Entity entityById = level.m_8791_(data.getGovernorId());
            // A loaded governor is judged by its live owner. An unloaded one falls back to the
            // owner stored in the data.
            if (entityById instanceof GovernorEntity governor) {
                RuleStatus ruleStatus = checkRule(data, claim, governor.m_20148_(), governor.getOwnerUUID());
                ruling = ruleStatus == RuleStatus.RULING;
                status = ruleStatus.getKey();
                // This overwrites the purse written for self with that of the governor this data
                // points at.
                tag.m_128405_("purse", governor.getPurse());
            } else {
                RuleStatus ruleStatus = checkRule(data, claim, data.getGovernorId(), data.getGovernorOwner());
                ruling = ruleStatus == RuleStatus.RULING;
                status = ruleStatus.getKey();
            }
        }
        tag.m_128379_("ruling", ruling);
        tag.m_128359_("status", status);

        ListTag posts = new ListTag();
        for (GovernorPost post : data.getPosts()) {
            CompoundTag postTag = post.toNBT();
            if (post.getAssigned() != null) {
                Entity assigned = level.m_8791_(post.getAssigned());
                if (assigned != null)
                    postTag.m_128359_("assignedName", assigned.m_7755_().getString());
            }
            posts.add(postTag);
        }
        tag.m_128365_("posts", posts);

        // treasury: coins in the container, or whether the container is missing
        BlockPos treasuryPos = data.getTreasuryPos();
        // A value of -1 means no count: either no treasury is set or the check below failed.
        // treasuryMissing is set only when the check passed and no container was found.
        int coins = -1;
        boolean treasuryMissing = false;
        if (treasuryPos != null && level.m_46749_(treasuryPos)) {
            Container container = GovernorGarrison.getContainer(level, treasuryPos);
            if (container != null)
                coins = GovernorGarrison.countCurrency(container);
            else
                treasuryMissing = true;
        }
        tag.m_128379_("hasTreasury", treasuryPos != null);
        tag.m_128405_("coins", coins);
        tag.m_128379_("treasuryMissing", treasuryMissing);

        // upkeep posts: missing when there are none or any of them is absent
        boolean upkeepMissing = data.getPosts(GovernorPost.Type.UPKEEP).isEmpty();
        for (GovernorPost upkeep : data.getPosts(GovernorPost.Type.UPKEEP)) {
            if (!GovernorGarrison.isPostPresent(level, upkeep))
                upkeepMissing = true;
        }
        tag.m_128379_("upkeepMissing", upkeepMissing);

        // garrison units by type (counts[], quota[]) and per-type loadouts (loadout)
        int[] counts = new int[GovernorUnitType.COUNT];
        // the governor's owner, falling back to the claim owner
        UUID garrisonOwner = data.getGovernorOwner() != null ? data.getGovernorOwner()
                : getClaimOwner(claim);
        int total = 0;
        // Without any owner the per-type counts stay zero, and so does the total.
        if (garrisonOwner != null) {
            for (AbstractRecruitEntity recruit : findGarrison(level, claim, garrisonOwner)) {
                GovernorUnitType type = GovernorUnitType.of(recruit);
                // Recruits with no unit type count in neither the per-type array nor the total.
                if (type != null) {
                    counts[type.getIndex()]++;
                    total++;
                }
            }
        }
        int[] quota = new int[GovernorUnitType.COUNT];
        CompoundTag loadout = new CompoundTag();
        for (GovernorUnitType unitType : GovernorUnitType.values()) {
            quota[unitType.getIndex()] = data.getQuota(unitType);
            ListTag slots = new ListTag();
            // Each unit type sends exactly 6 loadout slots, keyed by the type index as a string.
            for (int i = 0; i < 6; i++)
                slots.add(StringTag.m_129297_(data.getLoadout(unitType, i)));
            loadout.m_128365_(String.valueOf(unitType.getIndex()), slots);
        }
        tag.m_128385_("counts", counts);
        tag.m_128385_("quota", quota);
        // the total includes the module units as well
        if (garrisonOwner != null)
            total += findModuleUnits(level, claim, garrisonOwner).size();
        tag.m_128405_("garrisonTotal", total);
        tag.m_128365_("loadout", loadout);

        tag.m_128405_("budget", data.getBudgetPerDay());
        tag.m_128405_("spentToday", data.getSpentToday(day));
        List<RecruitsVillage> villages = getVillages(claim);
        tag.m_128379_("village", !villages.isEmpty());
        tag.m_128405_("villages", villages.size());
        int inhabitants = getInhabitants(level, claim);
        tag.m_128405_("inhabitants", inhabitants);

        // nobles in the claim's villages and the inhabitants needed for the
        // next one (-1 when no further noble can come)
        int nobles = 0;
        for (RecruitsVillage village : villages)
            nobles += village.nobles.size();
        tag.m_128405_("nobles", nobles);

        // The noble limit is the per-village maximum times the village count. The next noble
        // threshold is NobleMinInhabitants + 1 plus the per-noble increment times the current
        // nobles. With 20, 10 and 2 nobles this gives 20 + 1 + 10 * 2 = 41. It is -1 when there
        // are no villages or the limit is reached.
        int nobleMax = (int) RecruitsServerConfig.NobleMaxPerVillage.get() * villages.size();
        tag.m_128405_("nextNobleAt", villages.isEmpty() || nobles >= nobleMax ? -1
                : (int) RecruitsServerConfig.NobleMinInhabitants.get() + 1
                        + (int) RecruitsServerConfig.NobleInhabitantsPerAdditional.get() * nobles);

        // per-claim settings
        tag.m_128405_("questMode", data.getQuestMode());
        tag.m_128379_("autoPosts", data.isAutoPosts());

        // reputation and village quest, from the perspective of the claim owner
        writeVillageReputation(tag, level, claim, data);

        // tax level, today's tax and the reputation penalty per tax level
        tag.m_128405_("taxLevel", data.getTaxLevel());
        tag.m_128405_("taxToday", data.getTaxToday(day));
        // The penalties are indexed by tax level, and level 0 carries no penalty.
        tag.m_128385_("taxPenalty", new int[]{
                0,
                (int) RecruitsServerConfig.GovernorTaxReputationPenaltyLow.get(),
                (int) RecruitsServerConfig.GovernorTaxReputationPenaltyMedium.get(),
                (int) RecruitsServerConfig.GovernorTaxReputationPenaltyHigh.get()});
        tag.m_128405_("taxBase", (int) RecruitsServerConfig.GovernorTaxPer10Inhabitants.get());

        // module panels: every installed module writes its own section, keyed by the module id
        if (!GovernorModules.isEmpty()) {
            // The governor is null when not loaded, so modules then get a context without a
            // controller.
            GovernorEntity governor = data.getGovernorId() != null
                    && level.m_8791_(data.getGovernorId()) instanceof GovernorEntity g ? g : null;
            CompoundTag modules = new CompoundTag();
            GovernorModules.forEach("writeSnapshot", module -> {
                CompoundTag moduleTag = new CompoundTag();
                module.writeSnapshot(moduleContext(level, claim, data, module, governor), moduleTag);
                // Modules that write nothing get no key. If all of them write nothing, "modules"
                // is left out of the snapshot.
                if (!moduleTag.m_128456_())
                    modules.m_128365_(module.id().toString(), moduleTag);
            });
            if (!modules.m_128456_())
                tag.m_128365_("modules", modules);
        }

        return tag;
    }
}
