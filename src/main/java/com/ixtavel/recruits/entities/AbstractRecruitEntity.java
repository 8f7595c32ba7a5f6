/*
 * Implements the recruit mob: a 15-slot inventory whose first six slots are its equipment, orders
 * held as numeric follow and aggro states with the UUIDs of owner, group, protected mob, vehicle
 * and upkeep, hunger and morale, XP with levels, and persistence of all of these. Each server tick
 * drains hunger, and once a second the recruit eats, adjusts morale, heals, picks up allowed
 * items, drops a dead target, looks for a new one and updates the companion registry. Movement
 * comes from the goals registered here: climbing first, then melee and ranged attack, then the
 * upkeep goal, which walks to the upkeep and resupplies from its container, and last the order
 * goal, which mounts, follows, holds or protects. The upkeep and order goals both claim movement,
 * so the upkeep goal wins while a forced upkeep is on.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.compat.smallships.GroundCannon;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.ai.RecruitMeleeAttackGoal;
import com.ixtavel.recruits.entities.ai.RecruitRangedAttackGoal;
import com.ixtavel.recruits.entities.ai.navigation.RecruitClimbGoal;
import com.ixtavel.recruits.entities.ai.navigation.RecruitPathNavigation;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorUnitType;
import com.ixtavel.recruits.network.MessageToClientDebugScreen;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.network.PacketDistributor;

/**
 * A recruit: an owned mob with an inventory that follows, holds or protects on orders, gets hungry,
 * gains XP and levels.
 */
public abstract class AbstractRecruitEntity extends PathfinderMob {

    /** Hunger falls by one point every HUNGER_TICKS ticks, from 100 (full) to 0. */
    private static final float HUNGER_TICKS = 1200F;
    /** A recruit eats from its inventory at this hunger or below. */
    private static final float EAT_BELOW = 70F;

    // The first six slots stand for the equipment; carried items go from slot 6 on.
    private final SimpleContainer inventory = new SimpleContainer(15) {
        // The container's placement check refuses slots 0 to 5, which hold the equipment, so only
        // slots 6 to 14 accept items through it; direct slot writes such as the equipment setter
        // do not go through this check.
        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return slot >= 6;
        }
    };

    public boolean holdFormation;
    public boolean isInFormation;
    /** Speed multiplier of the recruit's order movement. */
    public float moveSpeed = 1.0F;
    /**
     * Not used inside this class.
     */
    public boolean duckOnPost;
    public boolean upkeepInProgress;
    public boolean forcedUpkeep;
    /** While game time is below this, the recruit runs a commander's orders. */
    public long commandedUntil;

    @Nullable private UUID ownerUUID;
    @Nullable private UUID groupUUID;
    @Nullable private UUID protectUUID;
    @Nullable private UUID garrisonClaim;
    @Nullable private UUID mountUUID;
    @Nullable private UUID upkeepUUID;
    @Nullable private BlockPos upkeepPos;
    @Nullable private Vec3 holdPos;
    /** 0 free, 1 follow the owner, 2 to 4 hold at the hold position, 5 protect, 6 at work. */
    private int followState;
    /** 0 neutral, 1 aggressive, 2 raid, 3 passive. */
    private int aggroState;
    private boolean listen = true;
    private boolean shouldBlock;
    private boolean shouldMount;
    private boolean shouldRanged = true;
    private boolean shouldMovePos;
    @Nullable private BlockPos movePos;
    private boolean straggling;
    private boolean fleeing;
    /**
     * Starts full; the tick lowers it by 1/1200 a tick, so from 100 it reaches the eating
     * threshold of 70 after 36000 ticks, 30 minutes at 20 ticks a second.
     */
    private float hunger = 100F;
    /**
     * Changed only by the tick, by one point a second within 0 to 100.
     */
    private float morale = 100F;
    /**
     * Counted down by the tick and by catchUpAwayTime, never below 0.
     */
    private int upkeepTimer;
    private int xp;
    /**
     * A recruit starts at level 1 with 0 XP; checkLevel turns XP into levels.
     */
    private int xpLevel = 1;
    private int cost = 10;
    private String variant = "";
    @Nullable private Vec3 shieldFacing;
    /**
     * Game time until which getShieldFacing returns shieldFacing; past it, it returns null.
     */
    private long shieldFacingUntil;

    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Recruits path with their own navigation class instead of the default ground navigation.
        return new RecruitPathNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        // A lower priority number is preferred, so the order goal (3) gives way to the upkeep goal
        // (2) when both want to move.
        this.f_21345_.m_25352_(0, new RecruitClimbGoal(this));
        this.f_21345_.m_25352_(1, new RecruitMeleeAttackGoal(this));
        this.f_21345_.m_25352_(1, new RecruitRangedAttackGoal(this));
        this.f_21345_.m_25352_(2, new UpkeepGoal(this));
        this.f_21345_.m_25352_(3, new OrderGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below is server logic for living recruits; on the client only the base tick
        // runs.
        if (this.m_9236_().m_5776_() || !this.m_6084_()) return;
        // While riding, the vehicle is handed to GroundCannon each tick.
        if (this.m_20202_() != null) GroundCannon.handleRecruitInBarrel(this, this.m_20202_());
        // 1/1200 a tick is one point a minute, clamped at 0.
        this.hunger = Math.max(0F, this.hunger - 1F / HUNGER_TICKS);
        if (this.upkeepTimer > 0) this.upkeepTimer--;
        // The once-a-second work runs on every 20th tick of the entity's own tick count.
        if (this.f_19797_ % 20 == 0) {
            // Eats at most one item a second, each worth 30; from 70 one item brings hunger to
            // 100.
            if (this.needsToEat()) this.eatFromInventory();
            // Starving lowers morale by one a second; being fed raises it again.
            if (this.hunger <= 0F) this.morale = Math.max(0F, this.morale - 1F);
            else if (this.hunger > EAT_BELOW) this.morale = Math.min(100F, this.morale + 1F);
            // Fed, it heals a point every four seconds, as the host's fed players do.
            if (this.hunger > EAT_BELOW && this.f_19797_ % 80 == 0 && this.m_21223_() < this.m_21233_()) this.m_21153_(this.m_21223_() + 1F);
            // It picks up the items it is allowed that lie within reach.
            for (ItemEntity item : this.m_9236_().m_6443_(ItemEntity.class, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D), this.getAllowedItems()))
                item.m_32055_().m_41764_(GovernorGarrison.insert(this.inventory, item.m_32055_()).m_41613_());
            // A dead target is dropped, so the recruit goes back to its orders.
            if (this.m_5448_() != null && !this.m_5448_().m_6084_()) this.m_6710_(null);
            // Also runs in the same second right after a dead target was dropped above, so the
            // recruit can pick a new target at once.
            if (this.m_5448_() == null) this.searchForTargets();
            // A companion keeps its record in the owner's companion registry current.
            if (this instanceof ICompanion && RecruitEvents.recruitsCompanionManager != null)
                RecruitEvents.recruitsCompanionManager.updatePosition(this);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // On death the companion record is removed by UUID, only on the server and only if the
        // registry exists.
        if (!this.m_9236_().m_5776_() && RecruitEvents.recruitsCompanionManager != null)
            RecruitEvents.recruitsCompanionManager.remove(this.m_20148_());
    }

    /** Eats one food item from the inventory; each raises hunger by 30. */
    private void eatFromInventory() {
        // Scans all 15 slots including the equipment slots, so an edible item held in a hand can
        // be eaten too.
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (stack.m_41614_()) {
                // Shrinks the first edible stack found in place, so the inventory changes
                // directly; one item per call.
                stack.m_41774_(1);
                this.hunger = Math.min(100F, this.hunger + 30F);
                return;
            }
        }
    }

    /** Aggressive and raiding recruits take the nearest living entity they should attack within 16 blocks. */
    public void searchForTargets() {
        // Only aggressive (1) and raiding (2) recruits search; neutral (0) and passive (3)
        // recruits never pick a target here.
        if (this.aggroState != 1 && this.aggroState != 2) return;
        // The box reaches 16 blocks in each direction from the recruit's bounds, and shouldAttack
        // filters it.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(16D), this::shouldAttack);
        LivingEntity nearest = null;
        for (LivingEntity e : near) {
            // Compares squared distances, which keep the order of real distances; on a tie the
            // first one found stays.
            if (nearest == null || this.m_20280_(e) < this.m_20280_(nearest)) nearest = e;
        }
        if (nearest != null) this.m_6710_(nearest);
    }

    /**
     * Living, not itself, its owner or a teammate, and never one of a faction its own is allied with; one of a
     * faction its own is at war with always, else aggressive recruits attack enemies only, raiders anyone else.
     */
    public boolean shouldAttack(LivingEntity target) {
        // Itself, dead targets and those the host counts as allied, such as members of the same
        // team, are never attacked.
        if (target == this || !target.m_6084_() || this.m_7307_(target)) return false;
        // The owner and any recruit of the same owner are spared, whatever their team.
        if (this.ownerUUID != null && (this.ownerUUID.equals(target.m_20148_())
                || target instanceof AbstractRecruitEntity recruit && this.ownerUUID.equals(recruit.getOwnerUUID()))) return false;
        Team own = this.m_5647_(), other = target.m_5647_();
        // Without a team on either side, or without the diplomacy manager, the relation counts as
        // NEUTRAL and the aggro state decides.
        RecruitsDiplomacyManager.DiplomacyStatus relation = own == null || other == null || FactionEvents.recruitsDiplomacyManager == null
                ? RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL : FactionEvents.recruitsDiplomacyManager.getRelation(own.m_5758_(), other.m_5758_());
        if (relation == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) return false;
        // An aggressive recruit passes over a villager of a neutral faction, a raider attacks it,
        // and both attack a zombie since it is an Enemy; the aggro state is not checked here, so
        // only searchForTargets limits this to states 1 and 2.
        return relation == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY || this.aggroState == 2 || target instanceof Enemy;
    }

    /** Opens the recruit's own screen; plain recruits have none. */
    public void openSpecialGUI(Player player) {
    }

    /** Opens the recruit's debug screen for a creative player, with its debug data as text lines. */
    public void openDebugScreen(net.minecraft.server.level.ServerPlayer player) {
        LivingEntity target = this.m_5448_();
        // Sends the text lines to this one player only; the target line reads none when there is
        // no target.
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MessageToClientDebugScreen(List.of(
                "Name: " + this.m_7755_().getString(), "Owner: " + this.ownerUUID,
                "Orders: follow " + this.followState + ", aggro " + this.aggroState,
                "Hunger: " + this.hunger, "XP: level " + this.xpLevel + ", " + this.xp,
                "Target: " + (target == null ? "none" : target.m_7755_().getString()))));
    }

    public Predicate<ItemEntity> getAllowedItems() {
        // Skips items still on pickup delay, removed items and items the inventory has no room
        // for.
        return item -> !item.m_32063_() && item.m_6084_() && this.inventory.m_19183_(item.m_32055_());
    }

    public void initSpawn() {
        // Marks the mob as persistent so it is not despawned, then fills hunger and health.
        this.m_21530_();
        applySpawnValues(this);
    }

    /** A freshly spawned recruit is full and at full health. */
    public void applySpawnValues(AbstractRecruitEntity recruit) {
        recruit.hunger = 100F;
        // Health is set to the current maximum, so attribute changes made before this call count.
        recruit.m_21153_(recruit.m_21233_());
    }

    /** The recruit takes on the villager's type. */
    public static void applyVariantFromVillager(AbstractRecruitEntity recruit, Villager villager) {
        // Stores the string form of the villager's type; it is saved as Variant.
        recruit.variant = villager.m_7141_().m_35560_().toString();
    }

    /** Time spent out of the world counts against hunger and the upkeep timer. */
    public void catchUpAwayTime(long ticks) {
        // The same drain as the tick: 12000 ticks away cost 10 hunger points. The timer is clamped
        // at 0 while still a long, so the cast to int cannot wrap.
        this.hunger = Math.max(0F, this.hunger - ticks / HUNGER_TICKS);
        this.upkeepTimer = (int) Math.max(0L, this.upkeepTimer - ticks);
    }

    // owner, group, garrison

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID owner) {
        this.ownerUUID = owner;
    }

    public boolean isOwned() {
        return this.ownerUUID != null;
    }

    /** The owner while online in this level. */
    @Nullable
    public Player getOwner() {
        // Looks the player up by UUID in this level only, so an owner who is offline or in another
        // level gives null.
        return this.ownerUUID == null ? null : this.m_9236_().m_46003_(this.ownerUUID);
    }

    @Nullable
    public UUID getGroup() {
        return this.groupUUID;
    }

    public void setGroupUUID(@Nullable UUID group) {
        this.groupUUID = group;
    }

    public boolean isGarrison() {
        return this.garrisonClaim != null;
    }

    @Nullable
    public UUID getGarrisonClaim() {
        return this.garrisonClaim;
    }

    public void setGarrisonClaim(@Nullable UUID claim) {
        this.garrisonClaim = claim;
    }

    // orders

    public int getFollowState() {
        return this.followState;
    }

    public void setFollowState(int state) {
        this.followState = state;
    }

    @Nullable
    public Vec3 getHoldPos() {
        return this.holdPos;
    }

    public void setHoldPos(@Nullable Vec3 pos) {
        this.holdPos = pos;
    }

    public int getState() {
        return this.aggroState;
    }

    public void setAggroState(int state) {
        this.aggroState = state;
    }

    public boolean getListen() {
        return this.listen;
    }

    public void setListen(boolean listen) {
        this.listen = listen;
    }

    @Nullable
    public UUID getProtectUUID() {
        return this.protectUUID;
    }

    public void setProtectUUID(@Nullable UUID protect) {
        this.protectUUID = protect;
    }

    /** Protecting is follow state 5 with someone to protect. */
    public boolean getShouldProtect() {
        // A protect UUID alone is not enough; the follow state must also be 5.
        return this.followState == 5 && this.protectUUID != null;
    }

    @Nullable
    public LivingEntity getProtectingMob() {
        // Resolved on each call through the server level's entity lookup; null on the client, or
        // when the entity is not loaded or not living.
        return this.protectUUID != null && this.m_9236_() instanceof ServerLevel level
                && level.m_8791_(this.protectUUID) instanceof LivingEntity mob ? mob : null;
    }

    public boolean getShouldMount() {
        return this.shouldMount;
    }

    public void setShouldMount(boolean mount) {
        this.shouldMount = mount;
    }

    public void shouldMount(boolean mount, @Nullable UUID vehicle) {
        // Stores the vehicle together with the flag; the order goal boards it once within 3 blocks
        // and then clears the flag.
        this.shouldMount = mount;
        this.mountUUID = vehicle;
    }

    /** Whether it may fight from afar (guns, engines). */
    public boolean getShouldRanged() {
        return this.shouldRanged;
    }

    public boolean getShouldMovePos() {
        return this.shouldMovePos;
    }

    /** The position a move order (follow state 0) sends it to. */
    @Nullable
    public BlockPos getMovePos() {
        return this.movePos;
    }

    public boolean getShouldBlock() {
        return this.shouldBlock;
    }

    public void setShouldBlock(boolean block) {
        this.shouldBlock = block;
    }

    /** Keeps facing the direction while the shield is up, until the game time given. */
    public void faceWithShield(Vec3 direction, long until) {
        this.shieldFacing = direction;
        this.shieldFacingUntil = until;
    }

    @Nullable
    public Vec3 getShieldFacing() {
        // Past shieldFacingUntil this returns null even though shieldFacing is still set.
        return this.m_9236_().m_46467_() < this.shieldFacingUntil ? this.shieldFacing : null;
    }

    public boolean isStraggling() {
        return this.straggling;
    }

    public void setStraggling(boolean straggling) {
        this.straggling = straggling;
    }

    public boolean getFleeing() {
        return this.fleeing;
    }

    // hunger and upkeep

    public float getHunger() {
        return this.hunger;
    }

    public float getMorale() {
        return this.morale;
    }

    public boolean needsToEat() {
        // At 70 or below: 70.0 counts, 70.5 does not.
        return this.hunger <= EAT_BELOW;
    }

    public boolean needsToGetFood() {
        // True only when hungry and no slot, equipment included, holds food.
        return this.needsToEat() && !this.hasFoodInInv();
    }

    public boolean hasFoodInInv() {
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            if (this.inventory.m_8020_(i).m_41614_()) return true;
        }
        return false;
    }

    /** Ticks until the next upkeep run; 0 means go now. */
    public void setUpkeepTimer(int ticks) {
        this.upkeepTimer = ticks;
    }

    @Nullable
    public BlockPos getUpkeepPos() {
        return this.upkeepPos;
    }

    public void setUpkeepPos(@Nullable BlockPos pos) {
        this.upkeepPos = pos;
    }

    public void clearUpkeepPos() {
        this.upkeepPos = null;
    }

    @Nullable
    public UUID getUpkeepUUID() {
        return this.upkeepUUID;
    }

    public void setUpkeepUUID(Optional<UUID> id) {
        // An empty Optional clears the upkeep entity.
        this.upkeepUUID = id.orElse(null);
    }

    public void clearUpkeepEntity() {
        this.upkeepUUID = null;
    }

    // XP, level, cost

    public int getXpLevel() {
        return this.xpLevel;
    }

    public void addXp(int xp) {
        // Adds without levelling; checkLevel turns the XP into levels.
        this.xp += xp;
    }

    /** Each RecruitsMaxXpForLevelUp XP make one level, up to RecruitsMaxXpLevel. */
    public void checkLevel() {
        int needed = RecruitsServerConfig.RecruitsMaxXpForLevelUp.get();
        // Loops, so a large gain grants several levels at once, and at the level cap the surplus
        // XP stays. E.g. 600 XP at level 1 with 250 per level ends at level 3 with 100 XP.
        while (this.xp >= needed && this.xpLevel < RecruitsServerConfig.RecruitsMaxXpLevel.get()) {
            this.xp -= needed;
            this.xpLevel++;
        }
    }

    public int getCost() {
        return this.cost;
    }

    // inventory

    public SimpleContainer getInventory() {
        return this.inventory;
    }

    /** The equipment is the first six inventory slots, in the order of the host's equipment slots. */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        // The slot enum's position is the slot index, so the six equipment slots map onto 0 to 5;
        // that is why carried items start at slot 6.
        return this.inventory.m_8020_(slot.ordinal());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Writes straight into the inventory, so the slot-6 placement rule does not apply.
        this.inventory.m_6836_(slot.ordinal(), stack);
    }

    /** At its upkeep: leaves what it carries there but food and arrows, takes its loadout and eats its fill. */
    private void resupply(Container container) {
        // Starts at slot 6, so equipment stays on the recruit; food and arrows are kept, every
        // other carried stack goes into the container, and whatever insert hands back stays in the
        // recruit's slot.
        for (int i = 6; i < this.inventory.m_6643_(); i++) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (!stack.m_41614_() && !stack.m_204117_(ItemTags.f_13161_)) this.inventory.m_6836_(i, GovernorGarrison.insert(container, stack));
        }
        // Runs after unloading, so items just left in the container can also be taken as loadout.
        takeLoadout(container);
        // Eats one item at a time, 30 each, until hunger is above 70: at 10 it eats three items,
        // going to 40, 70 and 100.
        for (int i = 0; i < container.m_6643_() && this.needsToEat(); i++) {
            while (container.m_8020_(i).m_41614_() && this.needsToEat()) {
                container.m_7407_(i, 1);
                this.hunger = Math.min(100F, this.hunger + 30F);
            }
        }
        // Marks the container as changed once, after all takes and inserts.
        container.m_6596_();
    }

    /** A garrison recruit takes from the container what its governor set in its type's loadout slots. */
    private void takeLoadout(Container container) {
        GovernorManager manager = GovernorManager.get();
        ClaimGovernorData data = manager == null || this.garrisonClaim == null ? null : manager.getData(this.garrisonClaim);
        GovernorUnitType type = GovernorUnitType.of(this);
        // Only garrison recruits whose claim has governor data and whose unit type is known take a
        // loadout.
        if (data == null || type == null) return;
        for (int slot = 0; slot < ClaimGovernorData.LOADOUT_SLOTS; slot++) {
            Item item = GovernorGarrison.getItem(data.getLoadout(type, slot));
            // Skipped when the loadout slot is unset or the recruit's slot already holds that
            // item.
            if (item == null || this.inventory.m_8020_(slot).m_150930_(item)) continue;
            for (int i = 0; i < container.m_6643_(); i++) {
                if (!container.m_8020_(i).m_150930_(item)) continue;
                ItemStack old = this.inventory.m_8020_(slot);
                // Takes one item from the first matching stack; the old item goes back into the
                // container, and whatever does not fit is dropped at the recruit's position.
                this.inventory.m_6836_(slot, container.m_7407_(i, 1));
                this.m_19983_(GovernorGarrison.insert(container, old));
                break;
            }
        }
    }

    public void switchMainHandItem(Predicate<ItemStack> wanted) {
        switchHandItem(InteractionHand.MAIN_HAND, wanted);
    }

    public void switchOffHandItem(Predicate<ItemStack> wanted) {
        switchHandItem(InteractionHand.OFF_HAND, wanted);
    }

    /** Swaps the hand's item with the first carried item that is wanted, unless the hand already holds one. */
    private void switchHandItem(InteractionHand hand, Predicate<ItemStack> wanted) {
        // No swap when the hand already holds a wanted item.
        if (wanted.test(this.m_21120_(hand))) return;
        for (int i = 6; i < this.inventory.m_6643_(); i++) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (wanted.test(stack)) {
                // The hand's old item goes into the carried slot the wanted one came from.
                this.inventory.m_6836_(i, this.m_21120_(hand));
                this.m_21008_(hand, stack);
                return;
            }
        }
    }

    // persistence

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // Saves every slot by index, the six equipment slots included.
        ContainerHelper.m_18973_(nbt, this.inventory.f_19147_);
        // Optional values are written only when set; loading checks each key and leaves the field
        // null when it is absent.
        if (this.ownerUUID != null) nbt.m_128362_("OwnerUUID", this.ownerUUID);
        if (this.groupUUID != null) nbt.m_128362_("Group", this.groupUUID);
        if (this.protectUUID != null) nbt.m_128362_("ProtectUUID", this.protectUUID);
        if (this.garrisonClaim != null) nbt.m_128362_("GarrisonClaim", this.garrisonClaim);
        if (this.mountUUID != null) nbt.m_128362_("MountUUID", this.mountUUID);
        if (this.upkeepUUID != null) nbt.m_128362_("UpkeepUUID", this.upkeepUUID);
        if (this.upkeepPos != null) nbt.m_128365_("UpkeepPos", NbtUtils.m_129224_(this.upkeepPos));
        if (this.holdPos != null) {
            nbt.m_128347_("HoldPosX", this.holdPos.f_82479_);
            nbt.m_128347_("HoldPosY", this.holdPos.f_82480_);
            nbt.m_128347_("HoldPosZ", this.holdPos.f_82481_);
        }
        nbt.m_128405_("FollowState", this.followState);
        nbt.m_128405_("AggroState", this.aggroState);
        nbt.m_128379_("Listen", this.listen);
        nbt.m_128379_("ShouldBlock", this.shouldBlock);
        nbt.m_128379_("ShouldMount", this.shouldMount);
        nbt.m_128350_("Hunger", this.hunger);
        nbt.m_128350_("Morale", this.morale);
        nbt.m_128405_("UpkeepTimer", this.upkeepTimer);
        nbt.m_128405_("Xp", this.xp);
        nbt.m_128405_("XpLevel", this.xpLevel);
        nbt.m_128405_("Cost", this.cost);
        nbt.m_128359_("Variant", this.variant);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        ContainerHelper.m_18980_(nbt, this.inventory.f_19147_);
        this.ownerUUID = nbt.m_128403_("OwnerUUID") ? nbt.m_128342_("OwnerUUID") : null;
        this.groupUUID = nbt.m_128403_("Group") ? nbt.m_128342_("Group") : null;
        this.protectUUID = nbt.m_128403_("ProtectUUID") ? nbt.m_128342_("ProtectUUID") : null;
        this.garrisonClaim = nbt.m_128403_("GarrisonClaim") ? nbt.m_128342_("GarrisonClaim") : null;
        this.mountUUID = nbt.m_128403_("MountUUID") ? nbt.m_128342_("MountUUID") : null;
        this.upkeepUUID = nbt.m_128403_("UpkeepUUID") ? nbt.m_128342_("UpkeepUUID") : null;
        this.upkeepPos = nbt.m_128441_("UpkeepPos") ? NbtUtils.m_129239_(nbt.m_128469_("UpkeepPos")) : null;
        // Present only if HoldPosX was written, which the save does for all three coordinates
        // together.
        this.holdPos = nbt.m_128441_("HoldPosX")
                ? new Vec3(nbt.m_128459_("HoldPosX"), nbt.m_128459_("HoldPosY"), nbt.m_128459_("HoldPosZ")) : null;
        // A key missing from the tag reads as 0, false or an empty string.
        this.followState = nbt.m_128451_("FollowState");
        this.aggroState = nbt.m_128451_("AggroState");
        this.listen = nbt.m_128471_("Listen");
        this.shouldBlock = nbt.m_128471_("ShouldBlock");
        this.shouldMount = nbt.m_128471_("ShouldMount");
        this.hunger = nbt.m_128457_("Hunger");
        this.morale = nbt.m_128457_("Morale");
        this.upkeepTimer = nbt.m_128451_("UpkeepTimer");
        this.xp = nbt.m_128451_("Xp");
        this.xpLevel = nbt.m_128451_("XpLevel");
        this.cost = nbt.m_128451_("Cost");
        this.variant = nbt.m_128461_("Variant");
    }

    /**
     * Carries out the orders: rides the ordered vehicle, follows the owner (state 1), goes back to
     * the hold position (states 2 to 4) or stays with the protected mob (state 5).
     */
    public static class OrderGoal extends Goal {
        private final AbstractRecruitEntity recruit;
        private int recalcPath;

        public OrderGoal(AbstractRecruitEntity recruit) {
            this.recruit = recruit;
            // Claims only movement, so it can run alongside goals that use other flags.
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Nullable
        private Entity mount() {
            // A vehicle is looked up on the server each call, and only while the flag is set, a
            // vehicle is known and the recruit is not already riding.
            return this.recruit.shouldMount && this.recruit.mountUUID != null && !this.recruit.m_20159_()
                    && this.recruit.m_9236_() instanceof ServerLevel level ? level.m_8791_(this.recruit.mountUUID) : null;
        }

        @Nullable
        private Vec3 destination() {
            // Order of choice: the vehicle to board, then the owner (state 1) or protected mob
            // (state 5), then the hold position for states 2 to 4; states 0 and 6 have no
            // destination, so the goal does not run for them.
            Entity mount = mount();
            if (mount != null) return mount.m_20182_();
            Entity leader = switch (this.recruit.followState) {
                case 1 -> this.recruit.getOwner();
                case 5 -> this.recruit.getProtectingMob();
                default -> null;
            };
            // A missing owner or protected mob falls through to the hold check, which gives null
            // for states 1 and 5.
            if (leader != null) return leader.m_20182_();
            int state = this.recruit.followState;
            return state >= 2 && state <= 4 ? this.recruit.holdPos : null;
        }

        @Override
        public boolean m_8036_() {
            Vec3 to = destination();
            // A followed entity is kept within 4 blocks, a hold position within 1.5.
            double range = this.recruit.followState == 1 || this.recruit.followState == 5 ? 16.0D : 2.25D;
            // Also needs no attack target and no vehicle under the recruit.
            return to != null && this.recruit.m_5448_() == null && !this.recruit.m_20159_() && this.recruit.m_20238_(to) > range;
        }

        @Override
        public boolean m_8045_() {
            Vec3 to = destination();
            // Keeps going until within 1 block (squared 1.0), closer than both start ranges, so it
            // does not stop and restart at the edge of a range.
            return to != null && this.recruit.m_5448_() == null && !this.recruit.m_20159_() && this.recruit.m_20238_(to) > 1.0D;
        }

        @Override
        public void m_8056_() {
            // 0 makes the first tick compute a path at once.
            this.recalcPath = 0;
        }

        @Override
        public void m_8041_() {
            // Stops the path whenever the goal ends, e.g. on arrival or on gaining a target.
            this.recruit.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            Entity mount = mount();
            // Within 3 blocks (squared 9) it boards and clears the flag; once riding, the continue
            // check fails and the goal stops.
            if (mount != null && this.recruit.m_20280_(mount) <= 9.0D) {
                this.recruit.m_20329_(mount);
                this.recruit.shouldMount = false;
                return;
            }
            Vec3 to = destination();
            if (to == null) return;
            // Re-paths every 10 ticks rather than every tick, at the recruit's moveSpeed, so a
            // moving owner is tracked twice a second.
            if (--this.recalcPath <= 0) {
                this.recalcPath = 10;
                this.recruit.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, this.recruit.moveSpeed);
            }
        }
    }

    /**
     * Takes a recruit flagged for upkeep to its upkeep (the position, else the entity) and resupplies it
     * from the container there; then the flag is cleared and its orders take it back.
     */
    public static class UpkeepGoal extends Goal {
        /**
         * Squared: the recruit must be within 3 blocks of the upkeep to resupply.
         */
        private static final double REACH_SQR = 9.0D;
        private final AbstractRecruitEntity recruit;
        private int recalcPath;

        public UpkeepGoal(AbstractRecruitEntity recruit) {
            this.recruit = recruit;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Nullable
        private Entity upkeepEntity() {
            return this.recruit.upkeepUUID != null && this.recruit.m_9236_() instanceof ServerLevel level
                    ? level.m_8791_(this.recruit.upkeepUUID) : null;
        }

        @Nullable
        private Vec3 upkeep() {
            // A position wins over an entity, and the centre of that block is the destination.
            if (this.recruit.upkeepPos != null) return Vec3.m_82512_(this.recruit.upkeepPos);
            Entity entity = upkeepEntity();
            return entity == null ? null : entity.m_20182_();
        }

        @Override
        public boolean m_8036_() {
            // Runs only while forcedUpkeep is set, the recruit has no target and an upkeep can be
            // found; a target interrupts the run, which can start again once the target is gone.
            return this.recruit.forcedUpkeep && this.recruit.m_5448_() == null && upkeep() != null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            // Set for the length of the run; stopping the goal clears it.
            this.recruit.upkeepInProgress = true;
            this.recalcPath = 0;
        }

        @Override
        public void m_8041_() {
            this.recruit.upkeepInProgress = false;
            this.recruit.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            Vec3 to = upkeep();
            if (to == null) return;
            // Out of reach it only walks, re-pathing every 10 ticks.
            if (this.recruit.m_20238_(to) > REACH_SQR) {
                if (--this.recalcPath <= 0) {
                    this.recalcPath = 10;
                    this.recruit.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, this.recruit.moveSpeed);
                }
                return;
            }
            // With a position, the container comes from the block there; with an entity, only if
            // the entity is itself a container.
            Container container = this.recruit.upkeepPos != null ? GovernorGarrison.getContainer(this.recruit.m_9236_(), this.recruit.upkeepPos)
                    : upkeepEntity() instanceof Container entity ? entity : null;
            if (container != null) this.recruit.resupply(container);
            // Cleared even when no container was found, so a missing container ends the run; the
            // goal then stops at its next check.
            this.recruit.forcedUpkeep = false;
        }
    }
}
