package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Planning mode for a governor's claim: the player edits a copy of the claim's record, and the
 * changes are collected as orders that are applied later.
 *
 * <p>Ownership of the claim is checked again when the orders are applied. Anything left out of
 * the orders means <i>unchanged</i>.</p>
 */
public final class GovernorRemoteOrders {

    private static final String CLAIM = "Claim";
    private static final String TAX = "Tax";
    private static final String QUEST_MODE = "QuestMode";
    private static final String BUDGET = "Budget";
    private static final String QUOTAS = "Quotas";
    private static final String LOADOUTS = "Loadouts";
    private static final String REMOVED_POSTS = "RemovedPosts";

    private GovernorRemoteOrders() {
    }

    /**
     * base stays as the record was when the session began; collect rebuilds it to compare against
     * the edited data.
     */
    public static final class Draft {
        public final UUID claim;
        public final UUID governor;
        private final CompoundTag base;
        /** The draft the player edits. */
        public final ClaimGovernorData data;

        private Draft(UUID claim, UUID governor, CompoundTag base) {
            this.claim = claim;
            this.governor = governor;
            this.base = base;
            this.data = ClaimGovernorData.fromNBT(base.m_6426_());
        }
    }

    /**
     * Opens a session for the claim of the given governor — or {@code null} when the player does
     * not own that claim. The draft begins from the current record.
     */
    @Nullable
    public static Draft begin(ServerPlayer player, UUID governorId) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null) return null;

        // The first record naming this governor decides. If its claim is missing or not owned,
        // null is returned without looking further.
        for (ClaimGovernorData data : manager.getAll()) {
            if (!governorId.equals(data.getGovernorId())) continue;
            RecruitsClaim claim = GovernorManager.getClaim(data.getClaimId());
            if (claim == null || !GovernorManager.isClaimOwner(claim, player.m_20148_())) {
                return null;
            }
            // Later changes to the real record do not reach this draft.
            return new Draft(data.getClaimId(), governorId, data.toNBT());
        }
        return null;
    }

    /**
     * The current draft as a GUI snapshot.
     */
    @Nullable
    public static CompoundTag snapshot(ServerPlayer player, Draft draft) {
        RecruitsClaim claim = GovernorManager.getClaim(draft.claim);
        if (claim == null) {
            return null;
        }
        ServerLevel level = player.f_8924_.m_129783_();
        net.minecraft.world.entity.Entity found = level.m_8791_(draft.governor);
        // The governor may be unloaded or not a GovernorEntity; then the snapshot is built without
        // him.
        GovernorEntity governor = found instanceof GovernorEntity ge ? ge : null;
        CompoundTag tag = GovernorManager.buildSnapshot(level, claim, draft.data, governor, player.m_20148_());
        if (governor == null) {
            // governor not loaded: describe him from the record
            tag.m_128362_("self", draft.governor);
            tag.m_128359_("selfName", draft.data.getGovernorName());
            // When he is not loaded, he is shown as inside the claim whatever his last position
            // was.
            tag.m_128379_("selfInClaim", true);
        }
        return tag;
    }

    /**
     * Collects the orders from the player's edits.
     *
     * @return the orders, or {@code null} when nothing was edited.
     */
    @Nullable
    public static CompoundTag collect(Draft draft) {
        ClaimGovernorData old = ClaimGovernorData.fromNBT(draft.base.m_6426_()); // the record as the session started
        ClaimGovernorData next = draft.data;

        CompoundTag order = new CompoundTag();
        boolean edited = false;

        // Only changed values are written, and a missing key means unchanged. Tax 3 to 3 writes
        // nothing; 3 to 5 writes Tax=5.
        if (next.getTaxLevel() != old.getTaxLevel()) {
            order.m_128405_(TAX, next.getTaxLevel());
            edited = true;
        }
        if (next.getQuestMode() != old.getQuestMode()) {
            order.m_128405_(QUEST_MODE, next.getQuestMode());
            edited = true;
        }
        if (next.getBudgetPerDay() != old.getBudgetPerDay()) {
            order.m_128405_(BUDGET, next.getBudgetPerDay());
            edited = true;
        }

        CompoundTag quotas = new CompoundTag();
        CompoundTag loadouts = new CompoundTag();
        for (GovernorUnitType type : GovernorUnitType.values()) {
            // Quotas are keyed by type index. Loadouts use "index:slot", so type 2, slot 4 gives
            // "2:4".
            String key = String.valueOf(type.getIndex());
            if (next.getQuota(type) != old.getQuota(type)) {
                quotas.m_128405_(key, next.getQuota(type));
                edited = true;
            }
            // There are six loadout slots per type, the same bound apply uses.
            for (int slot = 0; slot < 6; slot++) {
                String id = next.getLoadout(type, slot);
                if (!id.equals(old.getLoadout(type, slot))) {
                    loadouts.m_128359_(type.getIndex() + ":" + slot, id);
                    edited = true;
                }
            }
        }
        // Empty compounds are left out of the order.
        if (!quotas.m_128456_()) {
            order.m_128365_(QUOTAS, quotas);
        }
        if (!loadouts.m_128456_()) {
            order.m_128365_(LOADOUTS, loadouts);
        }

        // only removals are sent: posts that existed at session start but are gone from the draft
        ListTag removedPosts = new ListTag();
        // Added posts are never sent; only removals of posts that existed at the start.
        for (GovernorPost post : old.getPosts()) {
            if (next.getPost(post.getId()) == null) {
                removedPosts.add(NbtUtils.m_129226_(post.getId()));
            }
        }
        if (!removedPosts.isEmpty()) {
            order.m_128365_(REMOVED_POSTS, removedPosts);
            edited = true;
        }

        if (!edited) {
            return null;
        }
        // The claim id is written only for an edited order; apply refuses orders without it.
        order.m_128362_(CLAIM, draft.claim);
        return order;
    }

    /**
     * Applies collected orders to the claim's record when the claim still has this governor and
     * belongs to the player. Returns whether the orders were applied.
     */
    public static boolean apply(UUID player, UUID governor, CompoundTag order) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null || !order.m_128403_(CLAIM)) {
            return false;
        }
        UUID claimUUID = order.m_128342_(CLAIM);
        RecruitsClaim claim = GovernorManager.getClaim(claimUUID);
        ClaimGovernorData data = manager.getData(claimUUID);
        // Orders are dropped once the claim's record no longer names this governor.
        if (claim == null || data == null || !governor.equals(data.getGovernorId())) {
            return false;
        }
        // ownership is checked again when the orders are applied
        if (!GovernorManager.isClaimOwner(claim, player)) {
            return false;
        }

        if (order.m_128441_(TAX)) {
            data.setTaxLevel(order.m_128451_(TAX));
        }
        if (order.m_128441_(QUEST_MODE)) {
            data.setQuestMode(order.m_128451_(QUEST_MODE));
        }
        if (order.m_128441_(BUDGET)) {
            // The budget is limited to 0 through 100000; 250000 is stored as 100000 and -5 as 0.
            data.setBudgetPerDay(Math.max(0, Math.min(order.m_128451_(BUDGET), 100_000)));
        }

        CompoundTag quotas = order.m_128469_(QUOTAS);
        CompoundTag loadouts = order.m_128469_(LOADOUTS);
        for (GovernorUnitType type : GovernorUnitType.values()) {
            String key = String.valueOf(type.getIndex());
            if (quotas.m_128441_(key)) {
                // A quota may fill only what the other types leave of the garrison cap. With a cap
                // of 20 and 15 held by others, a request of 8 is stored as 5. Types are handled in
                // order, so later types see the new quotas of earlier ones.
                int others = data.getTotalQuota() - data.getQuota(type);
                int cap = Math.max(0, GovernorManager.getGarrisonCap(claim) - others);
                int clamped = Math.max(0, Math.min(quotas.m_128451_(key), cap));
                data.setQuota(type, clamped);
            }
            for (int slot = 0; slot < 6; slot++) {
                String loadoutKey = type.getIndex() + ":" + slot;
                if (loadouts.m_128441_(loadoutKey)) {
                    String id = loadouts.m_128461_(loadoutKey);
                    // An empty id clears the slot; an id with no known item is ignored and the old
                    // loadout stays.
                    if (id.isEmpty() || GovernorGarrison.getItem(id) != null) {
                        data.setLoadout(type, slot, id);
                    }
                }
            }
        }

        // 11: int array tags, as UUIDs are stored
        ListTag removedPosts = order.m_128437_(REMOVED_POSTS, 11);
        for (Tag tag : removedPosts) {
            data.removePost(NbtUtils.m_129233_(tag));
        }
        if (!removedPosts.isEmpty()) {
            // Patrols lose points at removed posts, and a patrol left without a current point is
            // dropped.
            data.patrols.forEach(patrol -> patrol.removeMissingPoints(data));
            data.patrols.removeIf(patrol -> patrol.getCurrentPoint() == null);
        }
        return true;
    }
}
