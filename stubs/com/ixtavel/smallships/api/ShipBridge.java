// Stand-in for the ship mod's com.ixtavel.smallships.api.ShipBridge: the static surface other mods use to read
// and pilot its ships, taking and returning vanilla types only.
package com.ixtavel.smallships.api;

import com.ixtavel.smallships.world.entity.cannon.Cannon;
import com.ixtavel.smallships.world.entity.cannon.CannonBallEntity;
import com.ixtavel.smallships.world.entity.ship.ShipEntity;
import com.ixtavel.smallships.world.item.CannonAmmoSelection;
import com.ixtavel.smallships.world.item.CannonBallItem;
import com.ixtavel.smallships.SmallShips;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class ShipBridge {
    public static final int VERSION = 1;

    private ShipBridge() {
    }

    public static boolean isShip(Entity entity) {
        return entity instanceof ShipEntity;
    }

    @Nullable
    public static Entity getHelmsman(Entity ship) {
        return ship instanceof ShipEntity s ? s.getHelmsman() : null;
    }

    public static boolean isHelmsman(Entity ship, Entity entity) {
        return ship instanceof ShipEntity s && s.getHelmsman() == entity;
    }

    public static boolean canMakeWay(Entity ship) {
        return ship instanceof ShipEntity s && s.canMakeWay();
    }

    public static float getSpeed(Entity ship) {
        return ship instanceof ShipEntity s ? s.getSpeed() : 0F;
    }

    public static float getRotSpeed(Entity ship) {
        return ship instanceof ShipEntity s ? s.getRotSpeed() : 0F;
    }

    public static int getSailState(Entity ship) {
        return ship instanceof ShipEntity s ? s.getSailState() : 0;
    }

    /** The hull's fixed data. */
    public static CompoundTag getProfile(Entity ship) {
        CompoundTag tag = new CompoundTag();
        if (!(ship instanceof ShipEntity s)) return tag;
        tag.m_128350_("Length", ShipEntity.LENGTH);
        tag.m_128350_("Beam", ShipEntity.BEAM);
        tag.m_128350_("AirDraft", ShipEntity.AIR_DRAFT);
        tag.m_128405_("RequiredDepth", ShipEntity.REQUIRED_DEPTH);
        tag.m_128350_("MaxSpeed", ShipEntity.MAX_SPEED);
        tag.m_128350_("SpeedDecay", ShipEntity.SPEED_DECAY);
        tag.m_128350_("RotStep", ShipEntity.ROT_STEP);
        tag.m_128350_("RotDecay", ShipEntity.ROT_DECAY);
        tag.m_128350_("ManoeuvreSpeed", ShipEntity.MANOEUVRE_SPEED);
        tag.m_128379_("HasSails", true);
        tag.m_128379_("HasOars", true);
        tag.m_128350_("OarFactor", ShipEntity.OAR_FACTOR);
        tag.m_128405_("CannonsPort", s.cannonsOn(false));
        tag.m_128405_("CannonsStarboard", s.cannonsOn(true));
        tag.m_128350_("RamSelfDamage", ShipEntity.RAM_SELF_DAMAGE);
        return tag;
    }

    /** The cannon simulation values. */
    public static CompoundTag getRules() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("CannonSpeed", Cannon.SPEED);
        tag.m_128350_("FineGrainFactor", 1.5F);
        tag.m_128350_("ShotDrag", CannonBallEntity.DRAG);
        tag.m_128350_("ShotGravity", CannonBallEntity.GRAVITY);
        tag.m_128405_("FuzeMin", Cannon.FUZE_MIN);
        tag.m_128405_("FuzeMax", Cannon.FUZE_MAX);
        tag.m_128350_("AimMin", -5F);
        tag.m_128350_("AimMax", 30F);
        tag.m_128350_("AimRotationMax", 20F);
        tag.m_128405_("DockyardRange", ShipEntity.DOCKYARD_RANGE);
        CompoundTag types = new CompoundTag();
        for (CannonBallItem.Type type : CannonBallItem.Type.values()) {
            CompoundTag one = new CompoundTag();
            one.m_128350_("Speed", type.speedMultiplier);
            types.m_128365_(type.name(), one);
        }
        tag.m_128365_("AmmoTypes", types);
        return tag;
    }

    /** The hull's live readings. */
    public static CompoundTag getCondition(Entity ship) {
        CompoundTag tag = new CompoundTag();
        if (!(ship instanceof ShipEntity s)) return tag;
        tag.m_128350_("Damage", s.getDamage());
        tag.m_128350_("MaxHealth", ShipEntity.MAX_HEALTH);
        tag.m_128350_("HandRepairFloor", s.handRepairFloor());
        tag.m_128405_("SailCondition", s.sailCondition());
        tag.m_128350_("SailHealth", s.getSailHealth());
        tag.m_128350_("SailMaxHealth", ShipEntity.SAIL_MAX);
        CompoundTag ammo = new CompoundTag();
        ammo.m_128405_("BALL", s.count(SmallShips.CANNON_BALL.get()));
        ammo.m_128405_("CHAINED", s.count(SmallShips.CHAINED_SHOT.get()));
        ammo.m_128405_("GRAPE", s.count(SmallShips.GRAPE_SHOT.get()));
        tag.m_128365_("Ammo", ammo);
        tag.m_128405_("CannonBalls", ammo.m_128451_("BALL") + ammo.m_128451_("CHAINED") + ammo.m_128451_("GRAPE"));
        tag.m_128405_("FineGrain", s.count(SmallShips.FINE_GRAIN_POWDER.get()));
        tag.m_128379_("Sinking", s.isSinking());
        tag.m_128379_("Sunken", s.isSunken());
        tag.m_128379_("DockyardWork", s.isDockyardWork());
        tag.m_128350_("MaxSpeedNow", s.maxSpeedNow());
        tag.m_128350_("SailSpeedFactor", new float[]{1F, 0.6F, 0F}[s.sailCondition()]);
        tag.m_128350_("WindMultiplier", s.windMultiplier());
        tag.m_128350_("WindStrength", s.windStrength());
        tag.m_128405_("WindZone", s.windZone());
        return tag;
    }

    public static void pressKeys(Entity ship, boolean forward, boolean backward, boolean left, boolean right) {
        if (ship instanceof ShipEntity s) s.pressKeys(forward, backward, left, right);
    }

    public static void pressSailKey(Entity ship) {
        if (ship instanceof ShipEntity s) s.pressSailKey();
    }

    public static void setBroadsideAim(Entity ship, boolean starboard, float pitch, float rotation) {
        if (ship instanceof ShipEntity s) s.setBroadsideAim(starboard, pitch, rotation);
    }

    public static int fireBroadside(Entity ship, LivingEntity shooter, boolean starboard) {
        return ship instanceof ShipEntity s ? s.fireBroadside(shooter, starboard) : 0;
    }

    public static ListTag getCannons(Entity ship) {
        return ship instanceof ShipEntity s ? s.getCannons() : new ListTag();
    }

    public static boolean setAmmoPreference(Entity shooter, String type) {
        return CannonAmmoSelection.setPreference(shooter, type);
    }

    public static boolean repairHullByHand(Entity ship, Container payer) {
        return ship instanceof ShipEntity s && s.repairHull(payer);
    }

    public static boolean patchSails(Entity ship, Container payer) {
        return ship instanceof ShipEntity s && s.patchSails(payer);
    }

    /** A dockyard is the ship mod's dockyard block. */
    public static boolean isDockyard(Level level, BlockPos pos) {
        return new ResourceLocation(SmallShips.MOD_ID, "dockyard").equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
    }

    /** A dockyard sets to work on what it is asked to mend, paid for before it begins. */
    public static boolean startDockyardRepair(Level level, BlockPos dockyard, Entity ship, Container payer, boolean hull, boolean sails) {
        return isDockyard(level, dockyard) && ship instanceof ShipEntity s && s.startDockyardRepair(dockyard, payer, hull, sails);
    }

    public static List getHullBoxes(Entity ship) {
        return ship instanceof ShipEntity s ? s.getHullBoxes() : List.<AABB>of();
    }

    public static Vec3 sweep(Entity ship, Vec3 delta) {
        return ship instanceof ShipEntity s ? s.sweep(delta) : delta;
    }

    @Nullable
    public static Entity findShipAhead(Entity ship, Vec3 delta) {
        return ship instanceof ShipEntity s ? s.findShipAhead(delta) : null;
    }
}
