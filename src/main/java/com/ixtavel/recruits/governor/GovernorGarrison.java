package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The claim's treasury, containers and currency, and membership of the garrison.
 */
public final class GovernorGarrison {

    private GovernorGarrison() {
    }

    // ── containers ──

    /** The container at the position (a chest with its neighbour, or any container block), or null. */
    @Nullable
    public static Container getContainer(Level level, @Nullable BlockPos pos) {
        if (pos == null) return null;
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock chest) return ChestBlock.m_51511_(chest, state, level, pos, true);
        return level.m_7702_(pos) instanceof Container container ? container : null;
    }

    /** The container of a post: the post's entity when it names one, else the block at its position. */
    @Nullable
    public static Container getPostContainer(ServerLevel level, GovernorPost post) {
        if (post.getEntity() != null) {
            Entity entity = level.m_8791_(post.getEntity());
            return entity instanceof Container container && entity.m_6084_() ? container : null;
        }
        return getContainer(level, post.getPos());
    }

    public static boolean isContainer(ServerLevel level, BlockPos pos) {
        return getContainer(level, pos) != null;
    }

    public static boolean isPostPresent(ServerLevel level, GovernorPost post) {
        return getPostContainer(level, post) != null;
    }

    // ── currency ──

    /** The configured currency item; emerald when the config names no known item. */
    public static Item getCurrency() {
        Item item = getItem(RecruitsServerConfig.RecruitCurrency.get());
        return item != null ? item : Items.f_42616_;
    }

    /** The item with this id, or null for an empty or unknown id. */
    @Nullable
    public static Item getItem(String id) {
        ResourceLocation key = id == null || id.isEmpty() ? null : ResourceLocation.m_135820_(id);
        return key != null && ForgeRegistries.ITEMS.containsKey(key) ? ForgeRegistries.ITEMS.getValue(key) : null;
    }

    public static int countCurrency(Container container) {
        Item currency = getCurrency();
        int count = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_150930_(currency)) count += stack.m_41613_();
        }
        return count;
    }

    /** Takes up to amount currency out of the container; returns how much was taken. */
    public static int removeCurrency(Container container, int amount) {
        Item currency = getCurrency();
        int removed = 0;
        for (int i = 0; i < container.m_6643_() && removed < amount; i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_150930_(currency)) continue;
            int take = Math.min(amount - removed, stack.m_41613_());
            stack.m_41774_(take);
            if (stack.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
            removed += take;
        }
        if (removed > 0) container.m_6596_();
        return removed;
    }

    /** Puts amount currency into the container; returns what did not fit. */
    public static int addCurrency(Container container, int amount) {
        Item currency = getCurrency();
        int left = amount;
        while (left > 0) {
            int size = Math.min(left, currency.m_41459_());
            int rest = insert(container, new ItemStack(currency, size)).m_41613_();
            left -= size - rest;
            if (rest > 0) break;
        }
        return left;
    }

    /** Puts the stack into the container, filling matching stacks first; returns the remainder. */
    public static ItemStack insert(Container container, ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int pass = 0; pass < 2 && !rest.m_41619_(); pass++) {
            for (int i = 0; i < container.m_6643_() && !rest.m_41619_(); i++) {
                ItemStack slot = container.m_8020_(i);
                if (!container.m_7013_(i, rest)) continue;
                int max = Math.min(container.m_6893_(), rest.m_41741_());
                if (pass == 0 && !slot.m_41619_() && ItemStack.m_150942_(slot, rest)) {
                    int move = Math.min(max - slot.m_41613_(), rest.m_41613_());
                    if (move <= 0) continue;
                    slot.m_41769_(move);
                    rest.m_41774_(move);
                } else if (pass == 1 && slot.m_41619_()) {
                    container.m_6836_(i, rest.m_41620_(Math.min(max, rest.m_41613_())));
                }
            }
        }
        if (rest.m_41613_() != stack.m_41613_()) container.m_6596_();
        return rest;
    }

    // ── garrison membership ──

    /** A living recruit garrisoned in the claim, of the owner when one is given. */
    public static boolean isGarrisonOf(AbstractRecruitEntity recruit, UUID claim, @Nullable UUID owner) {
        return recruit.m_6084_() && claim.equals(recruit.getGarrisonClaim())
                && (owner == null || owner.equals(recruit.getOwnerUUID()));
    }

    /** Recruits of a governor unit type serve in the garrison; others can only be module units. */
    public static boolean canServe(AbstractRecruitEntity recruit) {
        return GovernorUnitType.of(recruit) != null;
    }

    /** Binds the recruit's upkeep to the post: its entity when it names one, else its block. */
    public static void setUpkeep(AbstractRecruitEntity recruit, GovernorPost post) {
        if (post.getEntity() != null) {
            if (!post.getEntity().equals(recruit.getUpkeepUUID())) {
                recruit.setUpkeepUUID(Optional.of(post.getEntity()));
                recruit.clearUpkeepPos();
            }
        } else if (!post.getPos().equals(recruit.getUpkeepPos()) || recruit.getUpkeepUUID() != null) {
            recruit.setUpkeepPos(post.getPos());
            recruit.clearUpkeepEntity();
        }
    }

    /**
     * Whether the recruit should fetch gear: a loadout slot of its type holds another item than the
     * recruit's matching equipment slot, and the container has that item.
     */
    public static boolean wantsLoadoutChange(AbstractRecruitEntity recruit, ClaimGovernorData data, Container container) {
        GovernorUnitType type = GovernorUnitType.of(recruit);
        if (type == null) return false;
        for (int slot = 0; slot < ClaimGovernorData.LOADOUT_SLOTS; slot++) {
            Item item = getItem(data.getLoadout(type, slot));
            if (item == null || recruit.getInventory().m_8020_(slot).m_150930_(item)) continue;
            for (int i = 0; i < container.m_6643_(); i++) {
                if (container.m_8020_(i).m_150930_(item)) return true;
            }
        }
        return false;
    }

    /** No limit on a faction's units is configured, so a faction can always take one more. */
    public static boolean canFactionAddNPC(@Nullable String faction) {
        return true;
    }

    /** Hires the unit for the owner and puts it into the claim's garrison. */
    public static void hireIntoGarrison(ServerLevel level, AbstractRecruitEntity recruit, UUID owner, String ownerName,
                                        @Nullable String faction, UUID claim) {
        GovernorHiring.hireForOwner(level, recruit, owner, ownerName, faction);
        joinGarrison(level, recruit, claim);
    }

    /** The recruit leaves its group and serves the claim: the governor gives its orders from now on. */
    public static void joinGarrison(ServerLevel level, AbstractRecruitEntity recruit, UUID claim) {
        UUID group = recruit.getGroup();
        if (group != null && RecruitEvents.recruitsGroupsManager != null) {
            RecruitEvents.recruitsGroupsManager.removeMember(group, recruit.m_20148_(), level);
        }
        recruit.setGroupUUID(null);
        recruit.setGarrisonClaim(claim);
        recruit.setListen(false);
    }

    /**
     * Returns a garrisoned recruit to its owner: it leaves its posts and patrols, holds where it
     * stands, listens again, and the modules hear of it. False when it was in no garrison.
     */
    public static boolean releaseFromGarrison(ServerLevel level, AbstractRecruitEntity recruit, @Nullable ServerPlayer player) {
        UUID claim = recruit.getGarrisonClaim();
        if (claim == null) return false;
        GovernorManager manager = GovernorManager.get();
        ClaimGovernorData data = manager == null ? null : manager.getData(claim);
        if (data != null) GovernorManager.unassign(data, recruit.m_20148_());

        recruit.setGarrisonClaim(null);
        recruit.forcedUpkeep = false;
        recruit.setListen(true);
        recruit.setHoldPos(recruit.m_20182_());
        recruit.setFollowState(2);

        GovernorModules.forEach("onUnitReleased", module -> {
            GovernorContext ctx = GovernorAccess.forClaim(level.m_7654_().m_129783_(), claim, module.id());
            if (ctx != null) module.onUnitReleased(ctx, recruit);
        });
        return true;
    }
}
