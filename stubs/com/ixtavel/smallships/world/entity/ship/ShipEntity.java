// Stand-in for the ship mod's sailing ship (a cog): it makes way under sail (sail states 0 to 4, raised and
// lowered with the forward and back keys, set and furled with the sail key) or under oars with the sails in,
// turns with the left and right keys, carries cannons in slots on both sides that fire broadsides after a fuze
// (a player aboard sits at a gun and works it himself), has a hold, hull boxes, and a hull and sails that damage
// wears down and repair by hand or at a dockyard mends; a wrecked hull sinks. The wind, which turns and
// rises and falls with the level's time, speeds her sails astern and slows them ahead.
package com.ixtavel.smallships.world.entity.ship;

import com.ixtavel.smallships.SmallShips;
import com.ixtavel.smallships.api.ShipBridge;
import com.ixtavel.smallships.world.entity.cannon.Cannon;
import com.ixtavel.smallships.world.entity.cannon.CannonBallEntity;
import com.ixtavel.smallships.world.entity.cannon.ShipCannon;
import com.ixtavel.smallships.world.item.CannonAmmoSelection;
import com.ixtavel.smallships.world.item.CannonBallItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ShipEntity extends Boat implements Container {
    public static final float LENGTH = 10F, BEAM = 4F, AIR_DRAFT = 8F, MAX_SPEED = 0.4F, SPEED_DECAY = 0.01F, ACCELERATION = 0.01F,
            ROT_STEP = 0.3F, ROT_DECAY = 0.1F, MAX_ROT = 3F, MANOEUVRE_SPEED = 0.1F, OAR_FACTOR = 0.3F, MAX_HEALTH = 40F, SAIL_MAX = 30F,
            RAM_SELF_DAMAGE = 1F;
    public static final int REQUIRED_DEPTH = 2, SLOTS = 6, SAIL_STEP_TICKS = 10, SINK_TICKS = 100, DOCKYARD_RANGE = 16, DOCKYARD_STEP_TICKS = 10;

    private final SimpleContainer hold = new SimpleContainer(27);
    private final boolean[] cannons = new boolean[SLOTS];
    /** Per side (0 port, 1 starboard): elevation and rotation from the beam the guns are laid at, and the guns' barrels. */
    private final float[] aimPitch = new float[2], aimRotation = new float[2];
    private final Cannon[] sides = {new Cannon(this), new Cannon(this)};
    private boolean forward, backward, left, right;
    private int sailState, sailStepAt, sinking = -1;
    private float speed, rotSpeed, damage, sailHealth = SAIL_MAX;
    /** The dockyard at work on her, and whether it mends the hull and the sails. */
    @Nullable
    private BlockPos dockyard;
    private boolean dockyardHull, dockyardSails;

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level);
    }

    // --- the helm ---

    @Nullable
    public Entity getHelmsman() {
        return m_146895_();
    }

    public void pressKeys(boolean forward, boolean backward, boolean left, boolean right) {
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
    }

    /** Sets the sails (state 1) or takes them in. */
    public void pressSailKey() {
        if (!isSinking()) sailState = sailState > 0 ? 0 : 1;
    }

    public int getSailState() {
        return sailState;
    }

    public float getSpeed() {
        return speed;
    }

    public float getRotSpeed() {
        return rotSpeed;
    }

    public boolean canMakeWay() {
        return !isSinking();
    }

    // --- condition ---

    public boolean isSinking() {
        return sinking >= 0;
    }

    public boolean isSunken() {
        return sinking >= SINK_TICKS;
    }

    public float getDamage() {
        return damage;
    }

    public float getSailHealth() {
        return sailHealth;
    }

    /** A hit: the sails (chained shot) or the hull take the damage; a wrecked hull starts to sink. */
    public void hurtHull(float amount, boolean sails) {
        if (sails) sailHealth = Math.max(0F, sailHealth - amount);
        else damage = Math.min(MAX_HEALTH, damage + amount);
        if (damage >= MAX_HEALTH && sinking < 0) sinking = 0;
    }

    /** 0 whole, 1 torn, 2 in shreds. */
    public int sailCondition() {
        return sailHealth > SAIL_MAX * 2 / 3 ? 0 : sailHealth > SAIL_MAX / 3 ? 1 : 2;
    }

    private float sailFactor() {
        return new float[]{1F, 0.6F, 0F}[sailCondition()];
    }

    // --- the wind ---

    /** The way the wind blows, as a yaw: it turns once round in a day. */
    private float windYaw() {
        return m_9236_().m_46467_() % 24000 * 360F / 24000F;
    }

    /** From 0 (calm) to 1: it rises and falls twice a day. */
    public float windStrength() {
        return 0.5F + 0.5F * (float) Math.cos(m_9236_().m_46467_() % 12000 * Math.PI * 2 / 12000);
    }

    /** 0 the wind from ahead, 1 from the side, 2 from astern. */
    public int windZone() {
        float off = Math.abs(net.minecraft.util.Mth.m_14177_(windYaw() - m_146908_()));
        return off > 135F ? 0 : off < 45F ? 2 : 1;
    }

    /** What the wind at full strength makes of the sails' speed. */
    public float windMultiplier() {
        return new float[]{0.5F, 1F, 1.5F}[windZone()];
    }

    /** The speed her sails give at the sail state: the share of top speed, by the sails' condition and the wind. */
    private float sailSpeed() {
        float share = sailState / 4F;
        return maxSpeedNow() * share * sailFactor() * (1F + (windMultiplier() - 1F) * windStrength() * share);
    }

    /** Top speed now: a damaged hull is slower. */
    public float maxSpeedNow() {
        return MAX_SPEED * (1F - 0.5F * damage / MAX_HEALTH);
    }

    /** Hand repair mends the hull down to a quarter of its maximum damage. */
    public float handRepairFloor() {
        return MAX_HEALTH / 4;
    }

    /** Mends 4 damage for a plank from the payer. */
    public boolean repairHull(Container payer) {
        if (damage <= handRepairFloor() + 0.5F || !pay(payer, ItemTags.f_13168_)) return false;
        damage = Math.max(handRepairFloor(), damage - 4F);
        return true;
    }

    /** Mends 10 sail health for a wool from the payer. */
    public boolean patchSails(Container payer) {
        if (sailHealth >= SAIL_MAX || !pay(payer, ItemTags.f_13167_)) return false;
        sailHealth = Math.min(SAIL_MAX, sailHealth + 10F);
        return true;
    }

    /** A dockyard mends the whole hull for a plank per 4 damage, the whole sails for a wool per 10; paid in full or not begun. */
    public boolean startDockyardRepair(BlockPos at, Container payer, boolean hull, boolean sails) {
        int planks = hull ? (int) Math.ceil(damage / 4F) : 0, wool = sails ? (int) Math.ceil((SAIL_MAX - sailHealth) / 10F) : 0;
        if (planks + wool == 0 || isSinking() || count(payer, ItemTags.f_13168_) < planks || count(payer, ItemTags.f_13167_) < wool) return false;
        for (int i = 0; i < planks; i++) pay(payer, ItemTags.f_13168_);
        for (int i = 0; i < wool; i++) pay(payer, ItemTags.f_13167_);
        dockyard = at.m_7949_();
        dockyardHull = planks > 0;
        dockyardSails = wool > 0;
        return true;
    }

    /** Whether a dockyard is at work on her. */
    public boolean isDockyardWork() {
        return dockyard != null;
    }

    /** A step of the dockyard's work while she lies in its range and it stands; done when hull and sails are whole. */
    private void dockyardStep() {
        if (dockyard == null || f_19797_ % DOCKYARD_STEP_TICKS != 0) return;
        double range = DOCKYARD_RANGE + Math.ceil(m_20205_());
        if (dockyard.m_203193_(m_20182_()) > range * range || !ShipBridge.isDockyard(m_9236_(), dockyard)) {
            dockyard = null;
            return;
        }
        if (dockyardHull) damage = Math.max(0F, damage - 1F);
        if (dockyardSails) sailHealth = Math.min(SAIL_MAX, sailHealth + 1F);
        if ((!dockyardHull || damage <= 0F) && (!dockyardSails || sailHealth >= SAIL_MAX)) dockyard = null;
    }

    private static int count(Container payer, TagKey<Item> tag) {
        int n = 0;
        for (int i = 0; i < payer.m_6643_(); i++) if (payer.m_8020_(i).m_204117_(tag)) n += payer.m_8020_(i).m_41613_();
        return n;
    }

    private static boolean pay(Container payer, TagKey<Item> tag) {
        for (int i = 0; i < payer.m_6643_(); i++) {
            if (payer.m_8020_(i).m_204117_(tag)) {
                payer.m_7407_(i, 1);
                return true;
            }
        }
        return false;
    }

    public int count(Item item) {
        int n = 0;
        for (ItemStack stack : hold.f_19147_) if (stack.m_150930_(item)) n += stack.m_41613_();
        return n;
    }

    // --- cannons ---

    public int getTotalCannonSlots() {
        return SLOTS;
    }

    public boolean isCannonInSlot(int slot) {
        return slot >= 0 && slot < SLOTS && cannons[slot];
    }

    public void setCannonInSlot(int slot, boolean cannon) {
        if (slot >= 0 && slot < SLOTS) cannons[slot] = cannon;
    }

    /** Slots 0, 2, 4 are on the port side, 1, 3, 5 on the starboard side. */
    public int cannonsOn(boolean starboard) {
        int n = 0;
        for (int slot = starboard ? 1 : 0; slot < SLOTS; slot += 2) if (cannons[slot]) n++;
        return n;
    }

    private Vec3 forwardOf(float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Each player aboard but the helmsman sits at a gun, the first at the lowest slot with a gun, and works it himself. */
    @Nullable
    private Entity gunnerAt(int slot) {
        if (!cannons[slot]) return null;
        int gun = 0;
        for (int s = 0; s < slot; s++) if (cannons[s]) gun++;
        for (Entity rider : m_20197_()) {
            if (rider instanceof Player && rider != getHelmsman() && gun-- == 0) return rider;
        }
        return null;
    }

    public Vec3 cannonPos(int slot) {
        Vec3 along = forwardOf(m_146908_()).m_82490_((slot / 2 - 1) * 2.5), side = forwardOf(m_146908_() + 90F).m_82490_(slot % 2 == 1 ? BEAM / 2 : -BEAM / 2);
        return m_20182_().m_82549_(along).m_82549_(side).m_82520_(0, 1.0, 0);
    }

    public boolean isSideReady(boolean starboard) {
        Cannon side = sides[starboard ? 1 : 0];
        return !side.isFuzing() && !side.isCooldown();
    }

    public void setBroadsideAim(boolean starboard, float pitch, float rotation) {
        aimPitch[starboard ? 1 : 0] = pitch;
        aimRotation[starboard ? 1 : 0] = rotation;
    }

    /** Loads each gun of the side from the hold (the shooter's preferred load first) and lights the fuze; the count loaded. */
    public int fireBroadside(Entity shooter, boolean starboard) {
        int index = starboard ? 1 : 0;
        if (!isSideReady(starboard) || isSinking()) return 0;
        List<Object[]> shots = new ArrayList<>();
        for (int slot = index; slot < SLOTS; slot += 2) {
            if (!cannons[slot] || gunnerAt(slot) != null) continue;
            CannonBallItem ball = CannonAmmoSelection.findPreferred(shooter, hold.f_19147_, null);
            if (ball == null || !CannonAmmoSelection.consumePreferred(shooter, hold.f_19147_, null)) break;
            boolean fine = takeOne(SmallShips.FINE_GRAIN_POWDER.get());
            shots.add(new Object[]{slot, ball.getType(), fine});
        }
        if (shots.isEmpty()) return 0;
        float elevation = aimPitch[index], yaw = m_146908_() + (starboard ? 90F + aimRotation[index] : -90F - aimRotation[index]);
        sides[index].triggerFuze(shooter, () -> {
            for (Object[] shot : shots) {
                CannonBallItem.Type type = (CannonBallItem.Type) shot[1];
                float speed = Cannon.SPEED * type.speedMultiplier * ((boolean) shot[2] ? 1.5F : 1F);
                ((CannonBallEntity) ShipCannon.createProjectile(type, m_9236_())).launch(shooter, cannonPos((int) shot[0]), yaw, elevation, speed);
            }
            return null;
        });
        return shots.size();
    }

    private boolean takeOne(Item item) {
        for (ItemStack stack : hold.f_19147_) {
            if (stack.m_150930_(item)) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    public ListTag getCannons() {
        ListTag list = new ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!cannons[slot]) continue;
            Vec3 at = cannonPos(slot);
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("Starboard", slot % 2 == 1);
            tag.m_128379_("Manned", gunnerAt(slot) != null);
            tag.m_128379_("Ready", isSideReady(slot % 2 == 1));
            tag.m_128347_("X", at.f_82479_);
            tag.m_128347_("Y", at.f_82480_);
            tag.m_128347_("Z", at.f_82481_);
            list.add(tag);
        }
        return list;
    }

    // --- hull and water ---

    /** The hull as boxes a beam wide along its length, from half a block under the waterline to the deck. */
    public List<AABB> getHullBoxes() {
        return hullAt(m_20185_(), m_20189_());
    }

    private List<AABB> hullAt(double x, double z) {
        List<AABB> boxes = new ArrayList<>();
        Vec3 fwd = forwardOf(m_146908_());
        for (double along = -LENGTH / 2 + BEAM / 2; along <= LENGTH / 2 - BEAM / 2 + 1e-6; along += BEAM / 2) {
            double cx = x + fwd.f_82479_ * along, cz = z + fwd.f_82481_ * along;
            boxes.add(new AABB(cx - BEAM / 2, m_20186_() - 0.5, cz - BEAM / 2, cx + BEAM / 2, m_20186_() + 1.5, cz + BEAM / 2));
        }
        return boxes;
    }

    /** Whether the hull fits at x/z: water deep enough under every point of it, and no other hull there. */
    private boolean fits(double x, double z) {
        Vec3 fwd = forwardOf(m_146908_()), side = forwardOf(m_146908_() + 90F);
        int surface = (int) Math.floor(m_20186_()) - 1;
        for (double along = -LENGTH / 2; along <= LENGTH / 2; along += 1) {
            for (double across = -BEAM / 2; across <= BEAM / 2; across += BEAM / 2) {
                double px = x + fwd.f_82479_ * along + side.f_82479_ * across, pz = z + fwd.f_82481_ * along + side.f_82481_ * across;
                for (int d = 0; d < REQUIRED_DEPTH; d++) {
                    if (!m_9236_().m_6425_(BlockPos.m_274561_(px, surface - d, pz)).m_205070_(FluidTags.f_13131_)) return false;
                }
            }
        }
        return findShipAt(x, z) == null;
    }

    @Nullable
    private ShipEntity findShipAt(double x, double z) {
        List<AABB> mine = hullAt(x, z);
        AABB around = new AABB(x - LENGTH, m_20186_() - 4, z - LENGTH, x + LENGTH, m_20186_() + 4, z + LENGTH);
        for (ShipEntity other : m_9236_().m_6443_(ShipEntity.class, around, s -> s != this && s.m_6084_())) {
            for (AABB a : mine) for (AABB b : other.getHullBoxes()) if (a.m_82381_(b)) return other;
        }
        return null;
    }

    /** The part of the move the hull can make before water ends or another hull is in the way. */
    public Vec3 sweep(Vec3 delta) {
        double length = delta.m_165924_(), done = 0;
        for (int i = 1; i <= Math.ceil(length / 0.25); i++) {
            double d = Math.min(length, i * 0.25);
            if (!fits(m_20185_() + delta.f_82479_ * d / length, m_20189_() + delta.f_82481_ * d / length)) break;
            done = d;
        }
        return length < 1e-9 ? delta : delta.m_82490_(done / length);
    }

    /** Another ship the hull would meet after the move. */
    @Nullable
    public Entity findShipAhead(Vec3 delta) {
        return findShipAt(m_20185_() + delta.f_82479_, m_20189_() + delta.f_82481_);
    }

    // --- each tick ---

    @Override
    public void m_8119_() {
        super.m_8119_();
        for (Cannon side : sides) side.tick();
        if (isSinking()) {
            if (++sinking == SINK_TICKS) for (Entity passenger : m_20197_()) passenger.m_8127_();
            speed = rotSpeed = sailState = 0;
            if (sinking <= SINK_TICKS) m_6034_(m_20185_(), m_20186_() - 0.02, m_20189_());
            return;
        }
        if (sailState > 0 && f_19797_ >= sailStepAt && forward != backward) {
            sailState = Math.max(1, Math.min(4, sailState + (forward ? 1 : -1)));
            sailStepAt = f_19797_ + SAIL_STEP_TICKS;
        }
        dockyardStep();
        float target = sailState > 0 ? sailSpeed()
                : forward ? maxSpeedNow() * OAR_FACTOR : backward ? -MANOEUVRE_SPEED : 0F;
        speed = speed < target ? Math.min(target, speed + ACCELERATION) : Math.max(target, speed - SPEED_DECAY);
        if (right) rotSpeed += ROT_STEP;
        if (left) rotSpeed -= ROT_STEP;
        rotSpeed = Math.abs(rotSpeed) <= ROT_DECAY ? 0F : rotSpeed - Math.signum(rotSpeed) * ROT_DECAY;
        rotSpeed = Math.max(-MAX_ROT, Math.min(MAX_ROT, rotSpeed));
        setRot(net.minecraft.util.Mth.m_14177_(m_146908_() + rotSpeed), m_146909_());
        Vec3 delta = forwardOf(m_146908_()).m_82490_(speed), moved = sweep(delta);
        if (moved.m_165924_() < Math.abs(speed) - 1e-6) speed = 0F;
        m_6034_(m_20185_() + moved.f_82479_, m_20186_(), m_20189_() + moved.f_82481_);
        List<Entity> riders = m_20197_();
        for (int i = 0; i < riders.size(); i++) {
            Vec3 seat = m_20182_().m_82549_(forwardOf(m_146908_()).m_82490_(-LENGTH / 2 + 1 + (i % 8) * 1.1));
            riders.get(i).m_6034_(seat.f_82479_, m_20186_() + 0.3, seat.f_82481_);
        }
        for (int slot = 0; slot < SLOTS; slot++) {
            Entity gunner = gunnerAt(slot);
            if (gunner != null) gunner.m_6034_(cannonPos(slot).f_82479_, m_20186_() + 0.3, cannonPos(slot).f_82481_);
        }
    }

    // --- the hold ---

    @Override
    public int m_6643_() {
        return hold.m_6643_();
    }

    @Override
    public boolean m_7983_() {
        return hold.m_7983_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return hold.m_8020_(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return hold.m_7407_(slot, amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return hold.m_8016_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        hold.m_6836_(slot, stack);
    }

    @Override
    public void m_6596_() {
        hold.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return m_6084_();
    }

    @Override
    public void m_6211_() {
        hold.m_6211_();
    }
}
