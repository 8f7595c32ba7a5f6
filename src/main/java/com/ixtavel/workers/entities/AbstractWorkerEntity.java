/*
 * Base of every worker: a recruit that works areas for its owner. It carries its goods in the
 * recruit inventory from slot 6 on (slots 0 to 5 stand for the equipment), tells its owner about
 * problems, and may be bound to areas and to a governor's claim. Its tick feeds the offline
 * simulation; a killed or discarded worker is forgotten by it.
 */
package com.ixtavel.workers.entities;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.world.NeededItem;
import com.ixtavel.workers.world.simulation.WorkersSimulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractWorkerEntity extends AbstractRecruitEntity {

    /** First inventory slot for carried goods; the slots before it stand for the equipment. */
    public static final int FIRST_INV_SLOT = 6;
    /** The same message goes to the owner at most once in this many ticks. */
    private static final int NOTIFY_COOLDOWN = 1200;

    /** The storage the worker last delivered to; the simulation prefers it. */
    @Nullable
    public UUID lastStorage;
    /** The area the worker works at now; set and cleared by its work goal. */
    @Nullable
    public AbstractWorkAreaEntity currentWorkArea;
    /** Items the worker waits for; a governor supplies them. */
    public List<NeededItem> neededItems = new ArrayList<>();
    /** Ticks until an unowned worker leaves; 0 for a worker that stays. */
    public int despawnTimer;
    private List<UUID> assignedWorkAreas = new ArrayList<>();
    @Nullable
    private UUID governorClaim;
    /** Game time each message was last sent to the owner, by its text. */
    private final Map<String, Long> lastNotified = new HashMap<>();

    protected AbstractWorkerEntity(EntityType<? extends AbstractWorkerEntity> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 32D);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficultyInstance, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag nbt) {
        SpawnGroupData spawnData = super.m_6518_(world, difficultyInstance, reason, data, nbt);
        initSpawn();
        return spawnData;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_() || !this.m_6084_()) return;
        if (!this.isOwned() && this.despawnTimer > 0 && --this.despawnTimer == 0) {
            this.m_146870_();
            return;
        }
        WorkersSimulation.onWorkerTick(this);
    }

    /** A killed or discarded worker is forgotten by the simulation; an unloaded or travelling one is not. */
    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        if (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) {
            WorkersSimulation.forget(this);
        }
    }

    // work

    /** Free (0) or at work (6): any other order comes first. */
    public boolean shouldWork() {
        return this.getFollowState() == 0 || this.getFollowState() == 6;
    }

    /** Hungry with no food carried and an upkeep chest to get it from. */
    public boolean needsToGetToChest() {
        return this.needsToGetFood() && (this.getUpkeepPos() != null || this.getUpkeepUUID() != null);
    }

    /** The area the worker works at now; null for none. */
    @Nullable
    public AbstractWorkAreaEntity getCurrentWorkArea() {
        return this.currentWorkArea;
    }

    public List<UUID> getAssignedWorkAreas() {
        return this.assignedWorkAreas;
    }

    public void setAssignedWorkAreas(List<UUID> areas) {
        this.assignedWorkAreas = new ArrayList<>(areas);
    }

    /** The worker's area: the first assigned one, else the one it works at now; null for none. */
    @Nullable
    public UUID getAssignedWorkArea() {
        if (!this.assignedWorkAreas.isEmpty()) return this.assignedWorkAreas.get(0);
        AbstractWorkAreaEntity current = this.getCurrentWorkArea();
        return current != null ? current.m_20148_() : null;
    }

    @Nullable
    public UUID getGovernorClaim() {
        return this.governorClaim;
    }

    public void setGovernorClaim(@Nullable UUID claim) {
        this.governorClaim = claim;
    }

    /** Unowned workers may be hired. */
    public boolean canBeHired() {
        return !this.isOwned();
    }

    /** The living areas of the type within range blocks. */
    public <T extends AbstractWorkAreaEntity> List<T> findWorkAreas(Class<T> type, int range) {
        return this.m_9236_().m_6443_(type, this.m_20191_().m_82400_(range), AbstractWorkAreaEntity::m_6084_);
    }

    /** Distance to the point, leaving out the height. */
    public double getHorizontalDistanceTo(Vec3 pos) {
        double dx = pos.f_82479_ - this.m_20185_();
        double dz = pos.f_82481_ - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    // owner messages

    /** Tells the owner, if online; the same message is not repeated within NOTIFY_COOLDOWN ticks. */
    public void notifyOwner(Component message) {
        long now = this.m_9236_().m_46467_();
        Long last = this.lastNotified.get(message.getString());
        if (last != null && now - last < NOTIFY_COOLDOWN) return;
        this.lastNotified.put(message.getString(), now);
        this.notifyOwnerAlways(message);
    }

    /** Tells the owner, if online, every time. */
    public void notifyOwnerAlways(Component message) {
        Player owner = this.getOwner();
        if (owner != null) owner.m_213846_(message);
    }

    // inventory

    /** Puts the stack into the carried slots, topping up equal stacks first; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        SimpleContainer inventory = this.getInventory();
        ItemStack rest = stack.m_41777_();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_() && !rest.m_41619_(); i++) {
            ItemStack slot = inventory.m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, rest)) {
                int move = Math.min(rest.m_41613_(), slot.m_41741_() - slot.m_41613_());
                if (move > 0) {
                    slot.m_41769_(move);
                    rest.m_41774_(move);
                }
            }
        }
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_() && !rest.m_41619_(); i++) {
            if (inventory.m_8020_(i).m_41619_()) {
                inventory.m_6836_(i, rest.m_41777_());
                rest = ItemStack.f_41583_;
            }
        }
        inventory.m_6596_();
        return rest;
    }

    /** Whether some of the stack fits into the carried slots. */
    public boolean canAddItem(ItemStack stack) {
        SimpleContainer inventory = this.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            ItemStack slot = inventory.m_8020_(i);
            if (slot.m_41619_() || ItemStack.m_150942_(slot, stack) && slot.m_41613_() < slot.m_41741_()) return true;
        }
        return false;
    }

    public boolean hasFreeInvSlot() {
        SimpleContainer inventory = this.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_41619_()) return true;
        }
        return false;
    }

    /** Food stays with the worker instead of going into storage. */
    public boolean wantsToKeep(ItemStack stack) {
        return stack.m_41614_();
    }

    /** How many matching items the inventory holds. */
    public int countMatchingItems(Predicate<ItemStack> matches) {
        int count = 0;
        SimpleContainer inventory = this.getInventory();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && matches.test(stack)) count += stack.m_41613_();
        }
        return count;
    }

    // persistence

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        if (this.lastStorage != null) nbt.m_128362_("LastStorage", this.lastStorage);
        if (this.governorClaim != null) nbt.m_128362_("GovernorClaim", this.governorClaim);
        ListTag areas = new ListTag();
        for (UUID area : this.assignedWorkAreas) areas.add(NbtUtils.m_129226_(area));
        nbt.m_128365_("AssignedWorkAreas", areas);
        nbt.m_128405_("DespawnTimer", this.despawnTimer);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        this.lastStorage = nbt.m_128403_("LastStorage") ? nbt.m_128342_("LastStorage") : null;
        this.governorClaim = nbt.m_128403_("GovernorClaim") ? nbt.m_128342_("GovernorClaim") : null;
        this.assignedWorkAreas = new ArrayList<>();
        ListTag areas = nbt.m_128437_("AssignedWorkAreas", 11);
        for (int i = 0; i < areas.size(); i++) this.assignedWorkAreas.add(NbtUtils.m_129233_(areas.get(i)));
        this.despawnTimer = nbt.m_128451_("DespawnTimer");
    }
}
