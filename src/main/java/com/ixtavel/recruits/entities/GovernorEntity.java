/*
 * Defines a recruit that governs a claim. It holds three synced values (owner name, governed claim
 * id and ruling flag) and four server-side fields (purse, carried stacks, last XP day and home
 * position), all written to and read back from NBT. Each live server tick calls the
 * GovernorController built in the constructor, and GovernorTaskGoal walks the entity toward that
 * controller's task target and reports arrival back to it. The governor never looks for targets
 * itself, and while ruling it accepts only its last attacker as a target. On death it clears its
 * own entry in the claim data, tells the owner where it died, and drops its purse as currency
 * stacks along with its carried items.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.entities.ai.UseShield;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorController;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.network.MessageOpenSpecialScreen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.NotNull;

public class GovernorEntity extends AbstractRecruitEntity implements ICompanion {

    /**
     * Synced values are registered with their defaults in m_8097_: an empty name, no claim and not
     * ruling.
     */
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.m_135353_(GovernorEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> GOVERNED_CLAIM = SynchedEntityData.m_135353_(GovernorEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> RULING = SynchedEntityData.m_135353_(GovernorEntity.class, EntityDataSerializers.f_135035_);

    /**
     * All four checks are joined with short-circuit AND, so the inventory-space and m_7243_ checks
     * run only for item entities that pass the first two.
     */
    private final Predicate<ItemEntity> ALLOWED_ITEMS = item ->
            !item.m_32063_()
                    && item.m_6084_()
                    && this.getInventory().m_19183_(item.m_32055_())
                    && this.m_7243_(item.m_32055_());

    /**
     * Created once per entity; the tick, the task goal and the death handler all reach claim logic
     * through it.
     */
    public final GovernorController controller;

    /**
     * Count of currency items held; setPurse clamps it at zero, and on death it is paid out as
     * item stacks.
     */
    private int purse;
    /**
     * Live list returned by getCarried, so outside changes affect what is saved and what drops on
     * death.
     */
    private final List<ItemStack> carried = new ArrayList<>();
    /**
     * -1 means no day recorded; loading uses -1 again when the tag is missing.
     */
    private long lastXpDay = -1L;
    @Nullable
    private BlockPos homePos;

    public GovernorEntity(EntityType<? extends AbstractRecruitEntity> entityType, Level world) {
        super(entityType, world);
        this.controller = new GovernorController(this);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER_NAME, "");
        this.f_19804_.m_135372_(GOVERNED_CLAIM, Optional.empty());
        this.f_19804_.m_135372_(RULING, false);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(2, new UseShield(this));
        this.f_21345_.m_25352_(2, new GovernorTaskGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Controller and hand logic run only on the server and only while the entity is alive.
        if (!this.m_20193_().m_5776_() && this.m_6084_()) {
            this.controller.tick();
            // Every 20th tick, if there is no current target, both hands are switched using the
            // empty-stack check as the predicate.
            if (this.f_19797_ % 20 == 0 && this.m_5448_() == null) {
                this.switchMainHandItem(ItemStack::m_41619_);
                this.switchOffHandItem(ItemStack::m_41619_);
            }
        }
    }

    @Override
    public void searchForTargets() {
        // The governor never looks for targets on its own.
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // While ruling, only the entity that last hurt the governor is accepted as a target.
        if (target != null && isRuling() && target != m_21188_()) return;
        super.m_6710_(target);
    }

    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // The owner's right-click opens the governor panel directly.
        if (!this.m_20193_().m_5776_() && this.isOwned() && player.m_20148_().equals(this.getOwnerUUID())
                && !player.m_6047_()) {
            this.openSpecialGUI(player);
            // Navigation is stopped so the governor stands still while the panel is open.
            this.m_21573_().m_26573_();
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public void openSpecialGUI(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // On the server, only the owner is sent the snapshot. On the client, the request goes
            // to the server carrying this entity's UUID.
            if (!serverPlayer.m_20148_().equals(this.getOwnerUUID())) return;
            GovernorManager.sendGovernorSnapshot(serverPlayer, this, true);
        } else {
            Main.SIMPLE_CHANNEL.sendToServer(new MessageOpenSpecialScreen(player, m_20148_()));
        }
    }

    @Override
    public void m_6667_(@NotNull DamageSource dmg) {
        if (!this.m_20193_().m_5776_() && this.m_20193_() instanceof ServerLevel sLevel) {
            GovernorManager manager = GovernorManager.get();
            UUID claimId = this.getGovernedClaim();
            if (manager != null && claimId != null) {
                ClaimGovernorData data = manager.getData(claimId);
                // The claim's governor is cleared only if it still names this entity, so a newer
                // governor of the same claim is kept.
                if (data != null && this.m_20148_().equals(data.getGovernorId())) data.clearGovernor();
            }

            BlockPos pos = this.m_20183_();
            GovernorManager.notifyPlayer(sLevel, this.getOwnerUUID(), Component.m_237110_(
                    "chat.recruits.governor.died",
                    new Object[]{this.m_7755_().getString(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_()}));

            int left = this.purse;
            Item currency = GovernorGarrison.getCurrency();
            // Pays the purse out in stacks capped at the currency's max stack size. For example, a
            // purse of 150 with a cap of 64 drops 64, then 64, then 22.
            while (left > 0) {
                int size = Math.min(left, currency.m_41459_());
                this.m_19983_(new ItemStack(currency, size));
                left -= size;
            }
            // The purse is zeroed and the carried list emptied after their items are spawned, so
            // neither value is left standing on the dead entity.
            this.purse = 0;

            for (ItemStack stack : this.carried) {
                this.m_19983_(stack);
            }
            this.carried.clear();
        }
        // The base death handling runs after the drops, and it also runs on the client side.
        super.m_6667_(dmg);
    }

    @Override
    public void m_7380_(@NotNull CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128359_("OwnerName", this.getOwnerName());
        // The claim tag is written only when a claim is set; loading checks for it with the
        // matching UUID test and falls back to null.
        if (this.getGovernedClaim() != null) nbt.m_128362_("GovernedClaim", this.getGovernedClaim());
        nbt.m_128405_("Purse", this.purse);
        nbt.m_128356_("LastXpDay", this.lastXpDay);

        ListTag carriedTag = new ListTag();
        for (ItemStack stack : this.carried) {
            // Empty stacks are skipped here and again on load, so the list never round-trips empty
            // entries.
            if (!stack.m_41619_()) carriedTag.add(stack.m_41739_(new CompoundTag()));
        }
        nbt.m_128365_("Carried", carriedTag);

        // Home is stored as three separate ints. Loading checks only HomeX, and when HomeX is
        // absent homePos is left as it is.
        if (this.homePos != null) {
            nbt.m_128405_("HomeX", this.homePos.m_123341_());
            nbt.m_128405_("HomeY", this.homePos.m_123342_());
            nbt.m_128405_("HomeZ", this.homePos.m_123343_());
        }
    }

    @Override
    public void m_7378_(@NotNull CompoundTag nbt) {
        super.m_7378_(nbt);
        this.setOwnerName(nbt.m_128461_("OwnerName"));
        this.setGovernedClaim(nbt.m_128403_("GovernedClaim") ? nbt.m_128342_("GovernedClaim") : null);
        this.purse = nbt.m_128451_("Purse");
        this.lastXpDay = nbt.m_128441_("LastXpDay") ? nbt.m_128454_("LastXpDay") : -1L;

        this.carried.clear();
        // Reads the list as compound entries, one per saved stack.
        ListTag carriedTag = nbt.m_128437_("Carried", 10);
        for (int i = 0; i < carriedTag.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(carriedTag.m_128728_(i));
            if (!stack.m_41619_()) this.carried.add(stack);
        }

        if (nbt.m_128441_("HomeX")) {
            this.homePos = new BlockPos(nbt.m_128451_("HomeX"), nbt.m_128451_("HomeY"), nbt.m_128451_("HomeZ"));
        }
    }

    public static AttributeSupplier.Builder setAttributes() {
        // Builds the attribute set from the base mob builder with fixed values, including a swim
        // speed equal to the 0.30 value before it and an entity reach of zero.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(ForgeMod.SWIM_SPEED.get(), 0.30D)
                .m_22268_(Attributes.f_22278_, 0.1D)
                .m_22268_(Attributes.f_22281_, 0.5D)
                .m_22268_(Attributes.f_22277_, 128D)
                .m_22268_(ForgeMod.ENTITY_REACH.get(), 0D)
                .m_22266_(Attributes.f_22283_);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor world, @NotNull DifficultyInstance difficultyInstance, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag nbt) {
        SpawnGroupData spawnData = super.m_6518_(world, difficultyInstance, reason, data, nbt);
        // Extra setup runs after the base spawn setup, and the base result is returned unchanged.
        initSpawn();
        return spawnData;
    }

    @Override
    public void initSpawn() {
        // A default name is given only when there is no custom name or the custom name is empty.
        if (this.m_7770_() == null || this.m_7770_().getString().isEmpty()) {
            this.m_6593_(Component.m_237113_("Governor"));
        }
        this.m_21530_();
        // The owner's display name is cached into the synced name only when an owner is present.
        if (this.getOwner() != null) this.setOwnerName(this.getOwner().m_7755_().getString());
        applySpawnValues(this);
    }

    @Override
    public Predicate<ItemEntity> getAllowedItems() {
        return ALLOWED_ITEMS;
    }

    @Override
    public AbstractRecruitEntity get() {
        return this;
    }

    @Override
    public String getOwnerName() {
        return this.f_19804_.m_135370_(OWNER_NAME);
    }

    @Override
    public void setOwnerName(String name) {
        // Null is stored as an empty string, matching the synced default.
        this.f_19804_.m_135381_(OWNER_NAME, name == null ? "" : name);
    }

    @Override
    public boolean isAtMission() {
        return false;
    }

    @Nullable
    public UUID getGovernedClaim() {
        return this.f_19804_.m_135370_(GOVERNED_CLAIM).orElse(null);
    }

    public void setGovernedClaim(@Nullable UUID claimId) {
        this.f_19804_.m_135381_(GOVERNED_CLAIM, Optional.ofNullable(claimId));
    }

    public boolean isRuling() {
        return this.f_19804_.m_135370_(RULING);
    }

    public void setRuling(boolean ruling) {
        this.f_19804_.m_135381_(RULING, ruling);
    }

    public int getPurse() {
        return this.purse;
    }

    public void setPurse(int purse) {
        // Negative amounts are clamped, so setPurse(-5) stores 0.
        this.purse = Math.max(0, purse);
    }

    public List<ItemStack> getCarried() {
        return this.carried;
    }

    /**
     * An empty list, or a list holding only empty stacks, gives false.
     */
    public boolean hasCarried() {
        for (ItemStack stack : this.carried) {
            if (!stack.m_41619_()) return true;
        }
        return false;
    }

    public long getLastXpDay() {
        return this.lastXpDay;
    }

    public void setLastXpDay(long day) {
        this.lastXpDay = day;
    }

    public void addGovernorXp(int xp) {
        // Zero or negative XP is ignored. Otherwise the XP is added and checkLevel runs right
        // after it.
        if (xp <= 0) return;
        this.addXp(xp);
        this.checkLevel();
    }

    @Nullable
    public BlockPos getHomePos() {
        return this.homePos;
    }

    public void setHomePos(@Nullable BlockPos homePos) {
        // Passing null clears the home position.
        this.homePos = homePos == null ? null : homePos.m_7949_();
    }

    /**
     * Drives the governor toward the controller's task target and, within three blocks, stops and
     * calls onTaskTargetReached.
     */
    public static class GovernorTaskGoal extends Goal {
        private final GovernorEntity governor;
        private int recalcPath;

        public GovernorTaskGoal(GovernorEntity governor) {
            this.governor = governor;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Runs only while there is a task target, no combat target and no fleeing. m_8045_
            // repeats this check, so the goal stops as soon as any of the three changes.
            return this.governor.controller.getTaskTarget() != null && this.governor.m_5448_() == null && !this.governor.getFleeing();
        }

        @Override
        public boolean m_8045_() {
            return this.m_8036_();
        }

        @Override
        public void m_8056_() {
            // Starting at zero makes the first tick compute a path at once, because the
            // pre-decrement gives -1.
            this.recalcPath = 0;
        }

        @Override
        public void m_8041_() {
            this.governor.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            Vec3 target = this.governor.controller.getTaskTarget();
            if (target == null) return;

            this.governor.m_21563_().m_24950_(target.f_82479_, target.f_82480_ + 1.0D, target.f_82481_, 10.0F, this.governor.m_8132_());
            // The distance value 9.0 is a square, so arrival means being within three blocks of
            // the target.
            if (this.governor.m_20238_(target) <= 9.0D) {
                this.governor.m_21573_().m_26573_();
                this.governor.controller.onTaskTargetReached();
                return;
            }
            // The path is recomputed only when the countdown runs out, and then the countdown is
            // reset by m_183277_(10).
            if (--this.recalcPath <= 0) {
                this.recalcPath = this.m_183277_(10);
                this.governor.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.0D);
            }

            // When either flag is set, the control from m_21569_ is asked to jump so the governor
            // can get over the obstacle it hit.
            if (this.governor.f_19862_ || this.governor.f_185931_) {
                this.governor.m_21569_().m_24901_();
            }
        }
    }
}
