package com.ixtavel.recruits.api.governor;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorController;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorHiring;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsHireTrade;
import com.ixtavel.recruits.world.RecruitsPlayerInfo;
import com.ixtavel.recruits.world.RecruitsVillage;
import com.ixtavel.recruits.world.RecruitsVillageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * The live state of one claim and the actions a module is allowed to take.
 * Created by {@link GovernorAccess}; {@link #governor} and {@link #controller}
 * are null when the governor entity is not loaded, in which case
 * entity-bound features do nothing or return null/false while treasury and
 * data operations keep working.
 */
public class GovernorContext {

    private final ServerLevel level;
    private final RecruitsClaim claim;
    private final ClaimGovernorData data;
    private final ResourceLocation moduleId;
    @Nullable
    private final GovernorEntity governor;
    @Nullable
    private final GovernorController controller;

    public GovernorContext(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                           ResourceLocation moduleId, @Nullable GovernorEntity governor,
                           @Nullable GovernorController controller) {
        this.level = level;
        this.claim = claim;
        this.data = data;
        this.moduleId = moduleId;
        this.governor = governor;
        this.controller = controller;
    }

    /** The same live state re-scoped to another module's storage key. */
    public GovernorContext forModule(ResourceLocation id) {
        // The same data object is shared, so writes through either context reach the same governor
        // data. Only the module storage key differs.
        return new GovernorContext(level, claim, data, id, governor, controller);
    }

    // --- identity -------------------------------------------------------

    public ServerLevel getLevel() {
        return level;
    }

    public RecruitsClaim getClaim() {
        return claim;
    }

    public UUID getClaimId() {
        return claim.getUUID();
    }

    public long getDay() {
        // Integer division: a value of 50000 gives day 2. Budget spending is booked under this day
        // number.
        return level.m_46468_() / 24000L;
    }

    /** The governor's owner, falling back to the claim owner. */
    @Nullable
    public UUID getOwner() {
        // A recorded governor owner wins. The claim owner is used only when none is set.
        if (data.getGovernorOwner() != null) return data.getGovernorOwner();
        return GovernorManager.getClaimOwner(claim);
    }

    /** Owner display name: the governor entity's owner name, falling back to the claim. */
    public String getOwnerName() {
        if (governor != null) return governor.getOwnerName();
        RecruitsPlayerInfo info = claim.getPlayerInfo();
        // Returns an empty string, never null, when no name is known.
        return info != null ? info.getName() : "";
    }

    /** The faction that owns the claim, or an empty string. */
    public String getFactionId() {
        String id = claim.getOwnerFactionStringID();
        return id == null ? "" : id;
    }

    // --- governor entity ------------------------------------------------

    @Nullable
    public GovernorEntity getGovernor() {
        return governor;
    }

    /** Sets the position the governor should visit; null clears it. */
    public void setVisitTarget(@Nullable BlockPos pos) {
        if (governor == null) return;
        // Goes through the entity's own controller field, not this context's controller.
        governor.controller.setVisitTarget(pos == null ? null : Vec3.m_82539_(pos));
    }

    /** False while the governor entity is unloaded or dead. */
    public boolean isLoaded() {
        return governor != null;
    }

    /** Sends a notification to the owner. */
    public void notifyOwner(Component message) {
        GovernorManager.notifyPlayer(level, getOwner(), message);
    }

    // --- module storage ---------------------------------------------------

    /** This module's private NBT node on the governor data. */
    public CompoundTag getModuleData() {
        return data.getModuleData(moduleId);
    }

    /** Sets the units this module wants; stored per module. */
    public void setWantedUnits(Collection<ResourceLocation> entityIds) {
        data.setWantedUnits(moduleId, entityIds);
    }

    // --- treasury and expenses -------------------------------------------

    @Nullable
    public BlockPos getTreasuryPos() {
        return data.getTreasuryPos();
    }

    /**
     * Designate a container as the treasury and transfer the coins held by
     * the old one over. Returns false when the position is outside the
     * claim, unloaded, or not a container; leaves the data untouched then.
     */
    public boolean setTreasury(BlockPos pos) {
        // Claim and m_46749_ checks come first, so a rejected position changes nothing.
        if (!GovernorManager.isInClaim(claim, pos) || !level.m_46749_(pos)) return false;
        Container target = GovernorGarrison.getContainer(level, pos);
        if (target == null) return false;
        BlockPos old = data.getTreasuryPos();
        // Re-selecting the current treasury returns true without moving coins or refreshing the
        // cached balance.
        if (pos.equals(old)) return true;
        // If the old position fails the m_46749_ check, its coins stay where they are and the
        // switch still happens.
        if (old != null && level.m_46749_(old)) {
            Container from = GovernorGarrison.getContainer(level, old);
            if (from != null) {
                // All coins leave the old container first, and the overflow goes back. Example:
                // 100 coins, target takes 70, 30 return to the old one.
                int moved = GovernorGarrison.removeCurrency(from, GovernorGarrison.countCurrency(from));
                int left = GovernorGarrison.addCurrency(target, moved);
                if (left > 0) GovernorGarrison.addCurrency(from, left); // target full: overflow stays
            }
        }
        data.addPost(GovernorPost.Type.TREASURY, pos);
        // The cache is refreshed from the new container only.
        data.lastKnownTreasury = GovernorGarrison.countCurrency(target);
        return true;
    }

    /** Last known treasury balance in coins. */
    public int getTreasuryCoins() {
        // A negative cached value reads as 0.
        return Math.max(0, data.lastKnownTreasury);
    }

    /** Coins still available in today's budget. */
    public int getRemainingBudget() {
        return data.getRemainingBudget(getDay());
    }

    public Item getCurrency() {
        return GovernorGarrison.getCurrency();
    }

    /**
     * Take up to {@code amount} coins out of the treasury, capped by the
     * remaining budget. The removed coins count against today's budget.
     * Returns how many coins were removed.
     */
    public int withdraw(int amount) {
        // The budget cap is applied first. A non-positive amount or an exhausted budget returns 0
        // without touching the container.
        amount = Math.min(amount, getRemainingBudget());
        if (amount <= 0) return 0;
        BlockPos pos = data.getTreasuryPos();
        if (pos == null || !level.m_46749_(pos)) return 0;
        Container container = GovernorGarrison.getContainer(level, pos);
        if (container == null) return 0;
        int removed = GovernorGarrison.removeCurrency(container, amount);
        // Only coins actually removed are charged. Example: ask 50, budget 30, container holds 20:
        // 20 removed, 20 charged.
        data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
        if (removed > 0) data.addSpent(getDay(), removed);
        return removed;
    }

    /** Put coins into the treasury, returning whatever does not fit. */
    public int deposit(int amount) {
        // A non-positive amount returns 0, not the amount. With no usable treasury the whole
        // amount comes back and the budget is unchanged.
        if (amount <= 0) return 0;
        BlockPos pos = data.getTreasuryPos();
        if (pos == null || !level.m_46749_(pos)) return amount;
        Container container = GovernorGarrison.getContainer(level, pos);
        if (container == null) return amount;
        int left = GovernorGarrison.addCurrency(container, amount);
        data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
        data.addSpent(getDay(), -(amount - left)); // refunds the budget by what actually went in
        return left;
    }

    /**
     * Count up to {@code amount} coins against today's budget without moving
     * any coins. Returns how much was reserved.
     */
    public int reserveBudget(int amount) {
        // Only the budget is counted. The treasury is not checked or touched.
        amount = Math.min(amount, getRemainingBudget());
        if (amount <= 0) return 0;
        data.addSpent(getDay(), amount);
        return amount;
    }

    /** Pay from the treasury against the daily budget. False when either runs dry. */
    public boolean spend(int amount) {
        return spend(amount, 0);
    }

    /**
     * Like {@link #spend(int)}, but {@code saved} of the {@code amount} does
     * not count against today's budget.
     */
    public boolean spend(int amount, int saved) {
        // A non-positive amount succeeds with no effect.
        if (amount <= 0) return true;
        // Saved is clamped to 0..amount. Example: amount 10, saved 15 becomes 10 and charges
        // nothing.
        saved = Math.max(0, Math.min(saved, amount));
        // Only the charged part is compared to the budget, but the full amount must be in the
        // treasury.
        if (amount - saved > getRemainingBudget()) return false;
        BlockPos pos = data.getTreasuryPos();
        if (pos == null || !level.m_46749_(pos)) return false;
        Container container = GovernorGarrison.getContainer(level, pos);
        // The full amount must be present up front, so a successful call never pays only part.
        if (container == null || GovernorGarrison.countCurrency(container) < amount) return false;
        int removed = GovernorGarrison.removeCurrency(container, amount);
        if (removed < amount) { // rollback
            // Removed coins go back and the budget is not charged, so a failed spend changes
            // nothing.
            GovernorGarrison.addCurrency(container, removed);
            data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
            return false;
        }
        data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
        // The budget is charged only after the full removal succeeded.
        data.addSpent(getDay(), amount - saved);
        return true;
    }

    // --- population and hiring -------------------------------------------

    public List<RecruitsVillage> getVillages() {
        return GovernorManager.getVillages(claim);
    }

    public int getInhabitants() {
        return GovernorManager.getInhabitants(level, claim);
    }

    /** The owner's effective reputation with the village; 0 when unavailable. */
    public int getReputation(RecruitsVillage village) {
        RecruitsVillageManager villageManager = VillageEvents.villageManager;
        UUID owner = getOwner();
        // No village manager or no owner gives 0.
        if (villageManager == null || owner == null) return 0;
        return villageManager.getEffectiveReputation(village, owner,
                RecruitsVillageManager.getFactionOf(level.m_7654_(), owner));
    }

    /** Every noble in the claim offering the given unit, with the owner's prices. */
    public List<HireOffer> getNobleOffers(ResourceLocation entityId) {
        List<HireOffer> offers = new ArrayList<>();
        UUID owner = getOwner();
        for (VillagerNobleEntity noble : GovernorHiring.findSources(level, claim).nobles()) {
            RecruitsHireTrade trade = GovernorHiring.findTrade(noble, entityId);
            // Nobles without a trade for this unit are skipped.
            if (trade == null) continue;
            int price = GovernorHiring.getPrice(level, owner, noble, trade);
            offers.add(new HireOffer(noble.m_20148_(), noble.m_7755_().getString(), entityId, price, trade.uses));
        }
        return offers;
    }

    /**
     * Queue a hire request with the governor's controller. False when there
     * is no loaded controller to take the request.
     */
    public boolean requestHire(HireRequest request) {
        // Without a controller nothing is queued, and the caller must ask again later.
        if (controller == null) return false;
        controller.queueHire(request, getDay());
        return true;
    }

    public void cancelHire(String key) {
        if (controller != null) controller.cancelHire(key);
    }

    /** The request with this key, or null. */
    @Nullable
    public HireRequest getHireRequest(String key) {
        return controller == null ? null : controller.getHireRequest(key);
    }
}
