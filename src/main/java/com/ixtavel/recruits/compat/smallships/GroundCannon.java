/*
 * Lets a recruit gunner drive, aim and fire a Small Ships ground cannon without a compile-time
 * dependency. The nested R class resolves the needed classes, methods and one field reflectively,
 * and each public method checks isAvailable before invoking them. A GroundCannon instance pairs
 * one cannon entity with the living entity working it, while static helpers classify entities and
 * ammo items and handle a recruit caught in the barrel. Firing draws shot and fine grain powder
 * from the gunner's inventory, and Rules holds the ballistic values, loaded from Small Ships once.
 * Each reflective failure goes through fail, which logs only the first one and returns a fallback.
 */
package com.ixtavel.recruits.compat.smallships;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3d;

/**
 * All the reflection against Small Ships' ground cannon in one place.
 *
 * <p>Recruits does not depend on Small Ships, so every member used from
 * com.ixtavel.smallships is looked up reflectively once. If a class or
 * member is missing, AVAILABLE stays false and every call below becomes a
 * no-op.</p>
 */
public final class GroundCannon {

    /** Elevation range the engineer aims within. */
    public static final float PITCH_MIN = -30.0F;
    public static final float PITCH_MAX = 10.0F;

    /** Traverse and elevation speed per tick. */
    public static final float YAW_PER_TICK = 1.0F;
    /**
     * At these rates a full elevation sweep from PITCH_MIN to PITCH_MAX, 40 degrees, takes about
     * 40 / 0.75 = 53 ticks, and a 90-degree traverse takes 90 ticks.
     */
    public static final float PITCH_PER_TICK = 0.75F;

    private static final String NAMESPACE = "smallships";
    /**
     * Only these three item paths count as ammo, and isAmmo also requires the smallships
     * namespace, so an item with the same path under another namespace is rejected.
     */
    private static final Set<String> AMMO = Set.of("cannon_ball", "chained_shot", "grape_shot");
    private static final String FINE_GRAIN_POWDER = "fine_grain_powder";

    /**
     * Set by the first call to fail so that only that failure is logged; later failures return
     * their fallback without logging.
     */
    private static boolean errorLogged;

    /**
     * entity is the cannon this wrapper drives; gunner is handed to Small Ships as the one
     * pressing keys and lighting the fuse, and supplies the ammo inventory when it is a recruit.
     */
    public final Entity entity;
    private final LivingEntity gunner;

    /**
     * Neither argument is checked here; if entity is not a ground cannon, the reflective calls
     * throw and end in fail's fallback.
     */
    public GroundCannon(Entity entity, LivingEntity gunner) {
        this.entity = entity;
        this.gunner = gunner;
    }

    public Entity getEntity() {
        return entity;
    }

    // --- availability and classification ---

    /** True when Small Ships is loaded, compatible and the reflection succeeded. */
    public static boolean isAvailable() {
        // R is read last, so its static initializer and the Class.forName lookups in it only run
        // once both Main flags are true.
        return Main.isSmallShipsLoaded && Main.isSmallShipsCompatible && R.AVAILABLE;
    }

    public static boolean isGroundCannon(@Nullable Entity entity) {
        // isInstance against the resolved GroundCannonEntity class also accepts subclasses of it.
        return entity != null && isAvailable() && R.CANNON_ENTITY.isInstance(entity);
    }

    /** The gun's driver, null when the gun is unmanned or unavailable. */
    @Nullable
    public static Entity getDriver(@Nullable Entity cannon) {
        // The static accessors all call isGroundCannon first, so their reflective invoke only
        // receives a real cannon entity.
        if (!isGroundCannon(cannon)) return null;
        try {
            return (Entity) R.GET_DRIVER.invoke(cannon);
        } catch (Throwable t) {
            return fail("getDriver", t, null);
        }
    }

    /** Whether the gunner is this gun's driver. */
    public boolean isGunnerDriver() {
        // Compared by identity, so only this exact gunner object counts as the driver.
        return getDriver(entity) == gunner;
    }

    /** Whether the passenger is the entity held in the gun's barrel. */
    public static boolean isInBarrel(@Nullable Entity cannon, Entity passenger) {
        if (!isGroundCannon(cannon)) return false;
        try {
            // A null result and an empty Optional both mean the barrel is empty; otherwise the
            // stored UUID is compared with the value from passenger.m_20148_().
            Optional<UUID> uuid = (Optional<UUID>) R.GET_BARREL_UUID.invoke(cannon);
            return uuid != null && uuid.isPresent() && uuid.get().equals(passenger.m_20148_());
        } catch (Throwable t) {
            return fail("getEntityInBarrelUUID", t, false);
        }
    }

    /** Empties the barrel; false when the setter is missing or failed. */
    public static boolean clearBarrel(Entity cannon) {
        // SET_BARREL_UUID can be null even when AVAILABLE is true, because R treats the non-public
        // setter as optional.
        if (!isGroundCannon(cannon) || R.SET_BARREL_UUID == null) return false;
        try {
            // The cast to UUID makes null a single argument to the varargs invoke rather than a
            // null argument array.
            R.SET_BARREL_UUID.invoke(cannon, (UUID) null);
            return true;
        } catch (Throwable t) {
            return fail("setEntityInBarrelUUID", t, false);
        }
    }

    /**
     * A siege engineer that should mount an unmanned gun is freed from the
     * barrel and stops trying to mount; any other recruit in the barrel
     * dismounts and is set down beside the gun when there is room.
     */
    public static void handleRecruitInBarrel(AbstractRecruitEntity recruit, Entity cannon) {
        // Returns early unless the recruit is the barrel's occupant, which also covers an
        // unavailable or non-cannon entity.
        if (!isInBarrel(cannon, recruit)) return;

        // clearBarrel is evaluated last, so the barrel is emptied only when the three other
        // conditions hold; if it fails, the engineer falls through to the set-down path like any
        // other recruit.
        if (recruit instanceof SiegeEngineerEntity
                && recruit.getShouldMount()
                && getDriver(cannon) == null
                && clearBarrel(cannon)) {
            recruit.setShouldMount(false);
            return;
        }

        // set the recruit down to the left or right of the gun
        recruit.m_8127_();
        // The direction is the gun's m_146908_ value plus or minus 90, chosen by a random boolean
        // from the recruit, and the target spot is that direction scaled by 1.5 from the gun's
        // m_20182_ position.
        Vec3 dir = Vec3.m_82498_(0F, cannon.m_146908_() + (recruit.m_217043_().m_188499_() ? 90F : -90F));
        Vec3 pos = cannon.m_20182_().m_82549_(dir.m_82490_(1.5D));
        // The recruit is moved only when the level check on its shape placed at pos passes;
        // otherwise it stays where it was left after m_8127_.
        if (recruit.m_9236_().m_45756_(recruit, recruit.m_6972_(recruit.m_20089_()).m_20393_(pos))) {
            recruit.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
    }

    // --- remote driving ---

    /** Presses the gun's movement keys on behalf of the gunner. */
    public void pressKeys(boolean forward, boolean backward, boolean left, boolean right) {
        if (!isAvailable()) return;
        try {
            // Only isAvailable is checked here, so entity must already be a ground cannon; the
            // gunner goes with every call so Small Ships ties the input to it.
            R.UPDATE_CONTROLS.invoke(entity, forward, backward, left, right, gunner);
        } catch (Throwable t) {
            fail("updateControls", t, null);
        }
    }

    /**
     * Raises or lowers the barrel by the same mechanism; the two flags are passed through as
     * given, including both true.
     */
    public void pressBarrelKeys(boolean up, boolean down) {
        if (!isAvailable()) return;
        try {
            R.UPDATE_BARREL_CONTROLS.invoke(entity, up, down, gunner);
        } catch (Throwable t) {
            fail("updateBarrelControls", t, null);
        }
    }

    /**
     * Sends all six keys as false; each of the two calls keeps its own availability check and
     * failure handling.
     */
    public void releaseKeys() {
        pressKeys(false, false, false, false);
        pressBarrelKeys(false, false);
    }

    // --- core state and ballistics ---

    @Nullable
    private Object core() throws Throwable {
        // Yields the Cannon object on which IS_COOLDOWN, IS_FUZING and the other Cannon handles
        // are invoked; exceptions propagate to the caller's catch.
        return R.GET_CANNON.invoke(entity);
    }

    /** No cooldown running and no fuse burning. */
    public boolean isReady() {
        if (!isAvailable()) return false;
        try {
            Object cannon = core();
            // The invoke results are unboxed, so a null return throws a NullPointerException,
            // which the catch turns into false.
            return cannon != null
                    && !(boolean) R.IS_COOLDOWN.invoke(cannon)
                    && !(boolean) R.IS_FUZING.invoke(cannon);
        } catch (Throwable t) {
            return fail("isReady", t, false);
        }
    }

    /**
     * Unlike isReady this ignores cooldown and is true only while the fuse burns.
     */
    public boolean isFuzing() {
        if (!isAvailable()) return false;
        try {
            Object cannon = core();
            return cannon != null && (boolean) R.IS_FUZING.invoke(cannon);
        } catch (Throwable t) {
            return fail("isFuzing", t, false);
        }
    }

    /** Muzzle position the shot is fired from; falls back to a fixed offset above the gun. */
    public Vec3 getMuzzle() {
        if (isAvailable()) {
            try {
                Object cannon = core();
                if (cannon != null) {
                    Vector3d end = (Vector3d) R.GET_BARREL_END.invoke(cannon);
                    // An all-zero end point is treated as unset and falls through to the fallback,
                    // as do a null core and a failed call.
                    if (end != null && (end.x != 0 || end.y != 0 || end.z != 0)) {
                        return new Vec3(end.x, end.y, end.z);
                    }
                }
            } catch (Throwable t) {
                fail("getBarrelEndPoint", t, null);
            }
        }
        // Fallback: the entity's m_20182_ position raised by 0.8 on y.
        return entity.m_20182_().m_82520_(0D, 0.8D, 0D);
    }

    /** Current health in percent, 100 when Small Ships cannot be read. */
    public float getHealthPercent() {
        if (!isAvailable()) return 100F;
        try {
            float health = (float) R.GET_HEALTH.invoke(entity);
            float max = (float) R.GET_MAX_HEALTH.invoke(entity);
            // A max of zero or less gives 100 instead of dividing by zero; for example health 15
            // of max 20 gives 15 / 20 * 100 = 75.
            return max <= 0F ? 100F : health / max * 100F;
        } catch (Throwable t) {
            return fail("getHealth", t, 100F);
        }
    }

    // --- ammunition ---

    public static boolean isAmmo(ItemStack stack) {
        // When m_41619_ is true the id is null and the stack never matches; otherwise the registry
        // key's namespace and path are checked against NAMESPACE and AMMO.
        ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && NAMESPACE.equals(id.m_135827_()) && AMMO.contains(id.m_135815_());
    }

    public static boolean isFineGrainPowder(ItemStack stack) {
        ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && NAMESPACE.equals(id.m_135827_()) && FINE_GRAIN_POWDER.equals(id.m_135815_());
    }

    public static int countAmmo(SimpleContainer inventory) {
        int count = 0;
        // Adds the m_41613_ value of every matching stack in f_19147_, so matching stacks of 16,
        // 16 and 8 give 40.
        for (ItemStack stack : inventory.f_19147_) if (isAmmo(stack)) count += stack.m_41613_();
        return count;
    }

    public static int countFineGrainPowder(SimpleContainer inventory) {
        int count = 0;
        // Same sum for fine grain powder; getNextShotSpeed only asks whether it is above zero.
        for (ItemStack stack : inventory.f_19147_) if (isFineGrainPowder(stack)) count += stack.m_41613_();
        return count;
    }

    /** The shot the gunner would load next from its inventory. */
    @Nullable
    private Object findBall() throws Throwable {
        SimpleContainer inventory = gunnerInventory();
        // findPreferred is static, so the receiver is null; the gunner, its item list and null for
        // the second iterable are passed, and a gunner without an inventory gets null.
        return inventory == null ? null : R.FIND_PREFERRED.invoke(null, gunner, inventory.f_19147_, null);
    }

    @Nullable
    private SimpleContainer gunnerInventory() {
        // Only AbstractRecruitEntity gunners have an inventory here; any other living entity
        // cannot load or fire.
        return gunner instanceof AbstractRecruitEntity recruit ? recruit.getInventory() : null;
    }

    public boolean hasAmmo() {
        if (!isAvailable()) return false;
        try {
            // Depends on findPreferred choosing a shot, not on countAmmo.
            return findBall() != null;
        } catch (Throwable t) {
            return fail("findPreferred", t, false);
        }
    }

    /**
     * Muzzle speed of the next shot with the ammo on hand now: cannon speed
     * times the shot type's multiplier times the fine grain factor when the
     * gunner carries fine grain powder.
     */
    public float getNextShotSpeed() {
        // Starts from Rules.cannonSpeed and is returned unchanged when Small Ships is unavailable;
        // with defaults, a type multiplier of 1.0 and powder on hand give 2.6 * 1.0 * 1.5 = 3.9.
        float speed = Rules.cannonSpeed;
        if (!isAvailable()) return speed;
        try {
            Object ball = findBall();
            if (ball != null) {
                speed *= R.TYPE_SPEED.getFloat(R.BALL_GET_TYPE.invoke(ball));
            }
        } catch (Throwable t) {
            // A failed type lookup keeps the base speed, but the fine grain factor below is still
            // applied.
            fail("getType", t, null);
        }
        SimpleContainer inventory = gunnerInventory();
        if (inventory != null && countFineGrainPowder(inventory) > 0) {
            speed *= Rules.fineGrainFactor;
        }
        return speed;
    }

    /**
     * Loads a shot from the gunner's inventory, using one fine grain powder if
     * carried, and triggers the fuse.
     *
     * @return the shot was triggered
     */
    public boolean fire() {
        // Stops when the level's m_5776_ is true, when Small Ships is unavailable, or when the
        // gunner is not the driver.
        if (!isAvailable() || entity.m_9236_().m_5776_() || !isGunnerDriver()) return false;
        SimpleContainer inventory = gunnerInventory();
        if (inventory == null) return false;

        try {
            Object cannon = core();
            if (cannon == null) return false;
            // Each guard returns false before anything is consumed: cooldown, a burning fuse, or a
            // passenger in the barrel.
            if ((boolean) R.IS_COOLDOWN.invoke(cannon)) return false;
            if ((boolean) R.IS_FUZING.invoke(cannon)) return false;
            if (R.GET_PASSENGER_IN_BARREL.invoke(entity) != null) return false;

            Object ball = findBall();
            if (ball == null) return false;
            // The type is read before consumption, while ball is still the shot findBall chose.
            Object type = R.BALL_GET_TYPE.invoke(ball);

            // consume the same shot that findBall picked
            if (!(boolean) R.CONSUME_PREFERRED.invoke(null, gunner, inventory.f_19147_, null)) return false;

            // The multiplier set on the cannon leaves out Rules.cannonSpeed, unlike
            // getNextShotSpeed; for example a type multiplier of 1.2 with powder gives 1.2 * 1.5 =
            // 1.8.
            float speedMultiplier = R.TYPE_SPEED.getFloat(type);
            boolean fineGrain = consumeFineGrainPowder(inventory);
            if (fineGrain) speedMultiplier *= Rules.fineGrainFactor;
            R.SET_SPEED_MULTIPLIER.invoke(cannon, speedMultiplier);
            R.SET_FINE_GRAIN.invoke(cannon, fineGrain);

            Level level = entity.m_9236_();
            // The supplier builds the projectile only when called, from the type and level
            // captured here; a failure inside it returns null through fail.
            Supplier<Object> projectile = () -> {
                try {
                    return R.CREATE_PROJECTILE.invoke(null, type, level);
                } catch (Throwable t) {
                    return fail("createProjectile", t, null);
                }
            };
            R.TRIGGER_FUZE.invoke(cannon, gunner, projectile);
            // m_6596_ is called once the shot and powder stacks in f_19147_ have been reduced in
            // place.
            inventory.m_6596_();
            return true;
        } catch (Throwable t) {
            return fail("fire", t, false);
        }
    }

    /**
     * Takes one item from the first matching slot only, calling m_41774_(1) on that stack itself.
     */
    private static boolean consumeFineGrainPowder(SimpleContainer inventory) {
        for (ItemStack stack : inventory.f_19147_) {
            if (isFineGrainPowder(stack)) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    // --- balance values ---

    /** Simulation values the engineer aims with, overridden by Small Ships' rules when available. */
    public static final class Rules {

        /**
         * Defaults used until load succeeds, and kept for any key the rules tag does not contain.
         */
        public static float cannonSpeed = 2.6F;
        public static float fineGrainFactor = 1.5F;
        public static float drag = 0.99F;
        public static float gravity = 0.06F;
        public static int fuzeMin = 10;
        public static int fuzeMax = 19;

        private static boolean loaded;

        private Rules() {
        }

        /** Reads the values from Small Ships once. */
        public static void load() {
            // Without SmallShipsBridge it returns before setting loaded, so a later call can still
            // load; once loaded is set, later calls return at once.
            if (loaded || !SmallShipsBridge.isAvailable()) return;
            loaded = true;
            CompoundTag rules = SmallShipsBridge.getRules();
            // Each value is copied only when its key is present; a tag holding only CannonSpeed
            // leaves the other five defaults in place.
            if (rules.m_128441_("CannonSpeed")) cannonSpeed = rules.m_128457_("CannonSpeed");
            if (rules.m_128441_("FineGrainFactor")) fineGrainFactor = rules.m_128457_("FineGrainFactor");
            if (rules.m_128441_("ShotDrag")) drag = rules.m_128457_("ShotDrag");
            if (rules.m_128441_("ShotGravity")) gravity = rules.m_128457_("ShotGravity");
            if (rules.m_128441_("FuzeMin")) fuzeMin = rules.m_128451_("FuzeMin");
            if (rules.m_128441_("FuzeMax")) fuzeMax = rules.m_128451_("FuzeMax");
        }
    }

    // --- reflection ---

    private static <T> T fail(String what, Throwable t, T fallback) {
        // The generic fallback lets each caller return fail(...) for its own result type; only the
        // first failure in the run is logged, with its stack trace.
        if (!errorLogged) {
            errorLogged = true;
            Main.LOGGER.error("[Recruits] Small Ships ground cannon: '{}' failed, the siege engineer cannot work the gun.", what, t);
        }
        return fallback;
    }

    /**
     * Holds the reflective handles; its static initializer runs on first access and sets AVAILABLE
     * only after every required lookup has succeeded.
     */
    private static final class R {

        static boolean AVAILABLE;

        static Class<?> CANNON_ENTITY;
        static Method UPDATE_CONTROLS;
        static Method UPDATE_BARREL_CONTROLS;
        static Method GET_CANNON;
        static Method GET_DRIVER;
        static Method GET_PASSENGER_IN_BARREL;
        static Method GET_BARREL_UUID;
        static Method SET_BARREL_UUID;
        static Method GET_HEALTH;
        static Method GET_MAX_HEALTH;

        static Method IS_COOLDOWN;
        static Method IS_FUZING;
        static Method SET_SPEED_MULTIPLIER;
        static Method SET_FINE_GRAIN;
        static Method TRIGGER_FUZE;
        static Method GET_BARREL_END;

        static Method FIND_PREFERRED;
        static Method CONSUME_PREFERRED;
        static Method BALL_GET_TYPE;
        static Method CREATE_PROJECTILE;
        static Field TYPE_SPEED;

        static {
            try {
                // A missing class, method or field throws into the outer catch, which leaves
                // AVAILABLE false.
                Class<?> gce = Class.forName("com.ixtavel.smallships.world.entity.cannon.GroundCannonEntity");
                Class<?> cannon = Class.forName("com.ixtavel.smallships.world.entity.cannon.Cannon");
                Class<?> shipCannon = Class.forName("com.ixtavel.smallships.world.entity.cannon.ShipCannon");
                Class<?> selection = Class.forName("com.ixtavel.smallships.world.item.CannonAmmoSelection");
                Class<?> ball = Class.forName("com.ixtavel.smallships.world.item.CannonBallItem");
                Class<?> type = Class.forName("com.ixtavel.smallships.world.item.CannonBallItem$Type");

                UPDATE_CONTROLS = gce.getMethod("updateControls", boolean.class, boolean.class, boolean.class, boolean.class, LivingEntity.class);
                UPDATE_BARREL_CONTROLS = gce.getMethod("updateBarrelControls", boolean.class, boolean.class, LivingEntity.class);
                GET_CANNON = gce.getMethod("getCannon");
                GET_DRIVER = gce.getMethod("getDriver");
                GET_PASSENGER_IN_BARREL = gce.getMethod("getPassengerInBarrel");
                GET_BARREL_UUID = gce.getMethod("getEntityInBarrelUUID");
                GET_HEALTH = gce.getMethod("getHealth");
                GET_MAX_HEALTH = gce.getMethod("getMaxHealth");

                IS_COOLDOWN = cannon.getMethod("isCooldown");
                IS_FUZING = cannon.getMethod("isFuzing");
                SET_SPEED_MULTIPLIER = cannon.getMethod("setSpeedMultiplier", float.class);
                SET_FINE_GRAIN = cannon.getMethod("setFineGrain", boolean.class);
                TRIGGER_FUZE = cannon.getMethod("triggerFuze", Entity.class, Supplier.class);
                GET_BARREL_END = cannon.getMethod("getBarrelEndPoint");

                // Both take an entity and two iterables; callers here pass null for the second
                // iterable.
                FIND_PREFERRED = selection.getMethod("findPreferred", Entity.class, Iterable.class, Iterable.class);
                CONSUME_PREFERRED = selection.getMethod("consumePreferred", Entity.class, Iterable.class, Iterable.class);

                BALL_GET_TYPE = ball.getMethod("getType");
                // createProjectile is looked up with the nested Type class resolved above, so
                // getMethod matches it by exact parameter types.
                CREATE_PROJECTILE = shipCannon.getMethod("createProjectile", type, Level.class);
                TYPE_SPEED = type.getField("speedMultiplier");

                // CANNON_ENTITY and AVAILABLE are assigned only after every required lookup, so
                // isGroundCannon can match only when all required handles exist.
                CANNON_ENTITY = gce;
                AVAILABLE = true;

                // optional: the setter is not public
                try {
                    // getDeclaredMethod with setAccessible reaches the non-public setter; if that
                    // fails, only a warning is logged and SET_BARREL_UUID stays null, which
                    // clearBarrel checks.
                    Method setter = gce.getDeclaredMethod("setEntityInBarrelUUID", UUID.class);
                    setter.setAccessible(true);
                    SET_BARREL_UUID = setter;
                } catch (Throwable ignored) {
                    Main.LOGGER.warn("[Recruits] Small Ships ground cannon: setEntityInBarrelUUID not accessible, engineers that walk into a gun are set down beside it instead.");
                }
            } catch (Throwable t) {
                AVAILABLE = false;
                // Only the exception's toString is logged here, without a stack trace.
                Main.LOGGER.warn("[Recruits] Small Ships ground cannon not found or changed, siege engineers cannot use it: {}", t.toString());
            }
        }
    }
}
