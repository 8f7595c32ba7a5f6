/*
 * Runs a recruit that works siege engines: each server tick it checks its vehicle and binds, swaps
 * or drops an ISiegeController for it, then ticks that controller. Targeting picks the nearest
 * visible enemy within 75 blocks and passes its position to the controller. Target priority,
 * stored as the enum's index, and owner name are the only fields it saves; the rest live only in
 * memory.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.compat.smallships.GroundCannon;
import com.ixtavel.recruits.entities.ai.controller.siegeengineer.ISiegeController;
import com.ixtavel.recruits.entities.ai.controller.siegeengineer.SiegeWeaponGroundCannonController;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * A recruit that drives and aims siege engines.
 */
public class SiegeEngineerEntity extends AbstractRecruitEntity implements IHasTargetPriority, ICompanion {

    /** How far its engine reaches, in blocks. */
    private static final double ENGINE_REACH = 75.0;

    /**
     * Holds a TargetPriority index, 0 meaning ANY.
     */
    private int targetPriority;
    /**
     * Kept non-null: the setter turns null into an empty string.
     */
    private String ownerName = "";
    private boolean shouldStrategicFire;
    @Nullable
    private BlockPos strategicFirePos;
    /** Works the engine it rides; null while it rides none. */
    @Nullable
    private ISiegeController controller;

    public SiegeEngineerEntity(EntityType<? extends SiegeEngineerEntity> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 0.5D)
                .m_22268_(Attributes.f_22277_, 64D);
    }

    /** A root counts as a siege engine when it is no living mob and a siege engineer rides it. */
    public static boolean isEngine(Entity root) {
        // Living entities never count, so a recruit riding a horse with an engineer aboard is no
        // engine; any non-living root with at least one engineer passenger is.
        return !(root instanceof LivingEntity) && root.m_20197_().stream().anyMatch(p -> p instanceof SiegeEngineerEntity);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor world, @NotNull DifficultyInstance difficultyInstance, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag nbt) {
        SpawnGroupData spawnData = super.m_6518_(world, difficultyInstance, reason, data, nbt);
        initSpawn();
        return spawnData;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Controllers are driven only on the server.
        if (m_9236_().m_5776_()) return;
        Entity vehicle = m_20202_();
        // A controller bound to another vehicle, or left behind after dismounting, is released and
        // dropped first.
        if (controller != null && controller.getSiegeEntity() != vehicle) {
            controller.tryDismount();
            controller = null;
        }
        // A ground cannon without a controller gets a fresh one in the same tick, so switching
        // cannons rebinds at once.
        if (controller == null && GroundCannon.isGroundCannon(vehicle)) {
            controller = new SiegeWeaponGroundCannonController(this, m_9236_());
            controller.tryMount(vehicle);
        }
        if (controller != null) controller.tick();
    }

    /** Takes the nearest enemy in sight within the engine's reach as target and aims there. */
    public void checkForPotentialEnemies() {
        LivingEntity nearest = null;
        // Candidates must be attackable and in line of sight.
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(ENGINE_REACH), e -> shouldAttack(e) && m_142582_(e))) {
            // Squared distances are compared, which keeps the order of true distances.
            if (nearest == null || m_20280_(e) < m_20280_(nearest)) nearest = e;
        }
        // With no candidate the target is set to null, clearing any old one.
        m_6710_(nearest);
        // The controller aims at the target's position, or gets null to stop aiming.
        if (controller != null) controller.setTargetPos(nearest == null ? null : nearest.m_20182_());
    }

    /** Whether it rides a siege engine. */
    public boolean drivesEngine() {
        Entity vehicle = this.m_20202_();
        // A recruit on foot has no vehicle and is never driving.
        return vehicle != null && isEngine(vehicle);
    }

    /** Whether its engine fires at the strategic fire position instead of at enemies. */
    public boolean getShouldStrategicFire() {
        return this.shouldStrategicFire;
    }

    public void setShouldStrategicFire(boolean fire) {
        this.shouldStrategicFire = fire;
    }

    @Nullable
    public BlockPos getStrategicFirePos() {
        return this.strategicFirePos;
    }

    public void setStrategicFirePos(@Nullable BlockPos pos) {
        this.strategicFirePos = pos;
    }

    @Override
    public int getTargetPriority() {
        return this.targetPriority;
    }

    @Override
    public void setTargetPriority(TargetPriority priority) {
        // Only the index is kept; fromIndex turns it back into a priority.
        this.targetPriority = priority.getIndex();
    }

    @Override
    public AbstractRecruitEntity get() {
        return this;
    }

    @Override
    public boolean isAtMission() {
        // Always false here, so it is never counted as at a mission.
        return false;
    }

    @Override
    public String getOwnerName() {
        return this.ownerName;
    }

    @Override
    public void setOwnerName(String name) {
        this.ownerName = name == null ? "" : name;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128405_("TargetPriority", this.targetPriority);
        nbt.m_128359_("OwnerName", this.ownerName);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag nbt) {
        super.m_7378_(nbt);
        // A missing key reads as 0, which is ANY, and a missing owner name reads as an empty
        // string.
        this.targetPriority = nbt.m_128451_("TargetPriority");
        this.ownerName = nbt.m_128461_("OwnerName");
    }
}
