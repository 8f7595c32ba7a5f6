/*
 * Wraps Small Ships' static bridge API in static calls that accept nulls and return neutral
 * defaults instead of throwing. Each handle-backed method first checks its arguments and
 * isAvailable(), then invokes a MethodHandle held by the nested Handles class. Handles resolves
 * all of its handles the first time it is touched. Any Throwable from a call goes to fail(), which
 * logs it and returns that method's fallback. The cannon slot methods instead use reflection on
 * the ship entity's own class, cached per class in CANNON_SLOTS, and the two item getters only
 * need Small Ships to be loaded.
 */
package com.ixtavel.recruits.compat.smallships;

import com.ixtavel.recruits.Main;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The one place Recruits touches Small Ships.
 *
 * Calls go through {@code com.ixtavel.smallships.api.ShipBridge}, whose static
 * methods take and return vanilla types only.
 *
 * The bridge class is found strictly by name and every method resolves once at
 * class init behind a MethodHandle: the class, the surface VERSION and each
 * individual method are checked before the first call, and a failed lookup
 * disables the ship compat with a warning instead of throwing.
 */
public final class SmallShipsBridge {

    /** This Recruits build expects a Small Ships bridge on this VERSION or newer. */
    public static final int REQUIRED_VERSION = 1;

    /**
     * The name must match exactly, since findBridge loads it with Class.forName. If the class is
     * missing, BRIDGE stays null and every handle in Handles stays null.
     */
    private static final String BRIDGE_CLASS = "com.ixtavel.smallships.api.ShipBridge";

    private SmallShipsBridge() {
    }

    /**
     * Small Ships is loaded and compatible, and the bridge resolved completely with
     * a VERSION of at least {@link #REQUIRED_VERSION}. Gates ALL use of the API.
     */
    public static boolean isAvailable() {
        // Order matters here: Handles.AVAILABLE is read only when both Main flags are true, so the
        // nested class, and with it the class lookup and all handle resolution, is initialized
        // only then. When this returns false, every handle-backed method returns its fallback
        // without touching a handle.
        return Main.isSmallShipsLoaded && Main.isSmallShipsCompatible && Handles.AVAILABLE;
    }

    // ===== Ship state =====

    public static boolean isShip(@Nullable Entity entity) {
        if (entity == null || !isAvailable()) return false;
        try {
            // invokeExact needs the call-site type to match the handle exactly. The (boolean) cast
            // and the Entity argument mirror find("isShip", boolean.class, Entity.class); a
            // different cast fails at call time with WrongMethodTypeException, and the catch turns
            // that into the fallback.
            return (boolean) Handles.IS_SHIP.invokeExact(entity);
        } catch (Throwable t) {
            return fail("isShip", t, false);
        }
    }

    /** The ship's helmsman, or null. */
    @Nullable
    public static Entity getHelmsman(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return null;
        try {
            return (Entity) Handles.GET_HELMSMAN.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getHelmsman", t, null);
        }
    }

    public static boolean isHelmsman(@Nullable Entity ship, @Nullable Entity entity) {
        if (ship == null || entity == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.IS_HELMSMAN.invokeExact(ship, entity);
        } catch (Throwable t) {
            return fail("isHelmsman", t, false);
        }
    }

    public static boolean canMakeWay(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.CAN_MAKE_WAY.invokeExact(ship);
        } catch (Throwable t) {
            return fail("canMakeWay", t, false);
        }
    }

    public static float getSpeed(@Nullable Entity ship) {
        // The 0F fallback looks the same as a real zero speed, so callers cannot tell a stopped
        // ship from a missing or failed bridge.
        if (ship == null || !isAvailable()) return 0F;
        try {
            return (float) Handles.GET_SPEED.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getSpeed", t, 0F);
        }
    }

    public static float getRotSpeed(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return 0F;
        try {
            return (float) Handles.GET_ROT_SPEED.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getRotSpeed", t, 0F);
        }
    }

    public static int getSailState(@Nullable Entity ship) {
        // As with speed, callers cannot tell the 0 fallback from a real sail state of 0.
        if (ship == null || !isAvailable()) return 0;
        try {
            return (int) Handles.GET_SAIL_STATE.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getSailState", t, 0);
        }
    }

    /** The ship's profile (empty without Small Ships). */
    public static CompoundTag getProfile(@Nullable Entity ship) {
        // Each fallback is a fresh CompoundTag, so a caller that writes into the result never
        // shares that tag with another caller.
        if (ship == null || !isAvailable()) return new CompoundTag();
        try {
            return (CompoundTag) Handles.GET_PROFILE.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getProfile", t, new CompoundTag());
        }
    }

    /** The active ship rules (empty without Small Ships). */
    public static CompoundTag getRules() {
        if (!isAvailable()) return new CompoundTag();
        try {
            return (CompoundTag) Handles.GET_RULES.invokeExact();
        } catch (Throwable t) {
            return fail("getRules", t, new CompoundTag());
        }
    }

    /** The ship's condition values (empty without Small Ships). */
    public static CompoundTag getCondition(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return new CompoundTag();
        try {
            return (CompoundTag) Handles.GET_CONDITION.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getCondition", t, new CompoundTag());
        }
    }

    /** A {@code smallships:oak_cog} item stack, or null without Small Ships. */
    @Nullable
    public static ItemStack getShipItem() {
        if (!Main.isSmallShipsLoaded) return null;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("smallships", "oak_cog"));
        // Only the loaded flag is checked, not isAvailable(), so the stack is still built from the
        // item registry when the bridge failed to resolve. Both a null lookup and a match with the
        // Items constant give null.
        return item == null || item == Items.f_41852_ ? null : item.m_7968_();
    }

    // ===== Piloting =====

    /** Sets the ship's forward/backward/left/right inputs. */
    public static void pressKeys(@Nullable Entity ship, boolean forward, boolean backward, boolean left, boolean right) {
        if (ship == null || !isAvailable()) return;
        try {
            // Void handles are invoked as a plain statement so the call-site return type is void,
            // matching find("pressKeys", void.class, ...). fail gets null as its fallback because
            // there is nothing to return.
            Handles.PRESS_KEYS.invokeExact(ship, forward, backward, left, right);
        } catch (Throwable t) {
            fail("pressKeys", t, null);
        }
    }

    /** Presses the ship's sail key. */
    public static void pressSailKey(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return;
        try {
            Handles.PRESS_SAIL_KEY.invokeExact(ship);
        } catch (Throwable t) {
            fail("pressSailKey", t, null);
        }
    }

    // ===== Combat =====

    public static void setBroadsideAim(@Nullable Entity ship, boolean starboard, float pitch, float rotation) {
        if (ship == null || !isAvailable()) return;
        try {
            Handles.SET_BROADSIDE_AIM.invokeExact(ship, starboard, pitch, rotation);
        } catch (Throwable t) {
            fail("setBroadsideAim", t, null);
        }
    }

    public static int fireBroadside(@Nullable Entity ship, @Nullable LivingEntity shooter, boolean starboard) {
        // A null shooter also short-circuits to 0, the same value the catch returns.
        if (ship == null || shooter == null || !isAvailable()) return 0;
        try {
            return (int) Handles.FIRE_BROADSIDE.invokeExact(ship, shooter, starboard);
        } catch (Throwable t) {
            return fail("fireBroadside", t, 0);
        }
    }

    /** The ship's cannons as a list tag (empty without Small Ships). */
    public static ListTag getCannons(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return new ListTag();
        try {
            return (ListTag) Handles.GET_CANNONS.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getCannons", t, new ListTag());
        }
    }

    /** Selects {@code type} as the ammo preferred by {@code shooter}. */
    public static boolean setAmmoPreference(@Nullable Entity shooter, @Nullable String type) {
        if (shooter == null || type == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.SET_AMMO_PREFERENCE.invokeExact(shooter, type);
        } catch (Throwable t) {
            return fail("setAmmoPreference", t, false);
        }
    }

    // ===== Upkeep =====

    /** Repairs the hull by hand, paid from {@code payer}'s inventory. */
    public static boolean repairHullByHand(@Nullable Entity ship, @Nullable Container payer) {
        if (ship == null || payer == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.REPAIR_HULL_BY_HAND.invokeExact(ship, payer);
        } catch (Throwable t) {
            return fail("repairHullByHand", t, false);
        }
    }

    /** Patches the sails, paid from {@code payer}'s inventory. */
    public static boolean patchSails(@Nullable Entity ship, @Nullable Container payer) {
        if (ship == null || payer == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.PATCH_SAILS.invokeExact(ship, payer);
        } catch (Throwable t) {
            return fail("patchSails", t, false);
        }
    }

    /** Whether {@code pos} is one of Small Ships' dockyard blocks. */
    public static boolean isDockyard(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.IS_DOCKYARD.invokeExact(level, pos);
        } catch (Throwable t) {
            return fail("isDockyard", t, false);
        }
    }

    /** Starts {@code ship}'s repair on the dockyard at {@code dockyard}, paid from {@code payer}. */
    public static boolean startDockyardRepair(@Nullable Level level, @Nullable BlockPos dockyard,
            @Nullable Entity ship, @Nullable Container payer, boolean hull, boolean sails) {
        // All four references are required; if any one is null, no repair starts and the method
        // returns false.
        if (level == null || dockyard == null || ship == null || payer == null || !isAvailable()) return false;
        try {
            return (boolean) Handles.START_DOCKYARD_REPAIR.invokeExact(level, dockyard, ship, payer, hull, sails);
        } catch (Throwable t) {
            return fail("startDockyardRepair", t, false);
        }
    }

    // ===== Geometry =====

    /** The ship's hull boxes (empty without Small Ships). */
    public static List<AABB> getHullBoxes(@Nullable Entity ship) {
        if (ship == null || !isAvailable()) return List.of();
        try {
            // The cast is unchecked because the handle is declared with the raw List.class. The
            // List.of() fallbacks are immutable, so callers must not add to them.
            return (List<AABB>) Handles.GET_HULL_BOXES.invokeExact(ship);
        } catch (Throwable t) {
            return fail("getHullBoxes", t, List.of());
        }
    }

    /** {@code delta} swept against the ship's hull; unchanged without Small Ships. */
    public static Vec3 sweep(@Nullable Entity ship, Vec3 delta) {
        // Without the bridge the movement passes through unmodified, so callers can apply the
        // result either way.
        if (ship == null || !isAvailable()) return delta;
        try {
            return (Vec3) Handles.SWEEP.invokeExact(ship, delta);
        } catch (Throwable t) {
            return fail("sweep", t, delta);
        }
    }

    /** Another ship ahead of {@code ship} along {@code delta}, or null. */
    @Nullable
    public static Entity findShipAhead(@Nullable Entity ship, Vec3 delta) {
        if (ship == null || !isAvailable()) return null;
        try {
            return (Entity) Handles.FIND_SHIP_AHEAD.invokeExact(ship, delta);
        } catch (Throwable t) {
            return fail("findShipAhead", t, null);
        }
    }

    // ===== Cannons (items) =====

    public static int countCannons(@Nullable Entity ship) {
        // cannonSlots gives null for a null entity, a non-ship or a class without the slot
        // methods. In every one of those cases the count is 0.
        var slots = cannonSlots(ship);
        if (slots == null) return 0;
        try {
            // Method.invoke unboxes through the casts, and any exception thrown inside the target
            // arrives wrapped and lands in the catch. For example, a total of 4 with slots 1 and 3
            // filled counts 2.
            int total = (int) slots[0].invoke(ship);
            int count = 0;
            for (int slot = 0; slot < total; slot++) {
                if ((boolean) slots[1].invoke(ship, slot)) count++;
            }
            return count;
        } catch (Throwable t) {
            return fail("countCannons", t, 0);
        }
    }

    /** Removes one installed cannon from the ship (highest slot first), server side only. */
    public static boolean removeCannon(@Nullable Entity ship) {
        var slots = cannonSlots(ship);
        // ship cannot be null past the first check: cannonSlots calls isShip, which returns false
        // for null.
        if (slots == null || ship.m_9236_().m_5776_()) return false;
        try {
            int total = (int) slots[0].invoke(ship);
            // The scan runs from the top slot down. With total 4 and slots 1 and 3 filled, slot 3
            // is cleared. A total of 0 skips the loop and returns false.
            for (int slot = total - 1; slot >= 0; slot--) {
                if ((boolean) slots[1].invoke(ship, slot)) {
                    // Passing false empties the slot. The method returns right after, so one call
                    // removes at most one cannon.
                    slots[2].invoke(ship, slot, false);
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return fail("removeCannon", t, false);
        }
    }

    /** A {@code smallships:cannon} item stack, or null without Small Ships. */
    @Nullable
    public static ItemStack getCannonItem() {
        if (!Main.isSmallShipsLoaded) return null;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("smallships", "cannon"));
        return item == null || item == Items.f_41852_ ? null : item.m_7968_();
    }

    /** Per ship class: the cannon slot accessors, or NO_METHODS when the class lacks them. */
    private static final Map<Class<?>, Method[]> CANNON_SLOTS = new ConcurrentHashMap<>();
    /**
     * This sentinel is needed because computeIfAbsent does not store a null result. Caching
     * NO_METHODS records that a class lacks the accessors, so the failed reflective lookup is not
     * repeated, and cannonSlots compares against it by identity.
     */
    private static final Method[] NO_METHODS = new Method[0];

    @Nullable
    private static Method[] cannonSlots(@Nullable Entity ship) {
        if (!isShip(ship)) return null;
        // The cache is keyed by the runtime class, and getMethod finds only public methods,
        // inherited ones included. The array order fixes the indices: 0 is total slots, 1 is
        // isCannonInSlot and 2 is setCannonInSlot, which countCannons and removeCannon rely on.
        Method[] found = CANNON_SLOTS.computeIfAbsent(ship.getClass(), type -> {
            try {
                return new Method[]{
                    type.getMethod("getTotalCannonSlots"),
                    type.getMethod("isCannonInSlot", int.class),
                    type.getMethod("setCannonInSlot", int.class, boolean.class)
                };
            } catch (Throwable t) {
                return NO_METHODS;
            }
        });
        return found == NO_METHODS ? null : found;
    }

    // ===== Failure plumbing =====

    private static boolean errorLogged;

    /**
     * Only the first failure is logged at error level with its stack trace; later ones go to debug
     * with just toString, so a broken bridge does not flood the log. errorLogged is never reset. T
     * is inferred from the fallback, and void callers pass null and ignore it.
     */
    private static <T> T fail(String method, Throwable t, T fallback) {
        if (!errorLogged) {
            errorLogged = true;
            Main.LOGGER.error("Small Ships bridge call {} failed", method, t);
        } else {
            Main.LOGGER.debug("Small Ships bridge call {} failed: {}", method, t.toString());
        }
        return fallback;
    }

    /** The bridge's method handles, resolved once at class init. */
    private static final class Handles {
        /** Cleared by any failed find(); checked before AVAILABLE is computed. */
        private static boolean complete = true;

        /**
         * Static fields initialize in text order. complete and BRIDGE must come before the finds,
         * because find reads BRIDGE and may clear complete. Moving complete below the finds would
         * reset it to true after a failure.
         */
        private static final Class<?> BRIDGE = findBridge();

        static final MethodHandle IS_SHIP = find("isShip", boolean.class, Entity.class);
        static final MethodHandle GET_HELMSMAN = find("getHelmsman", Entity.class, Entity.class);
        static final MethodHandle IS_HELMSMAN = find("isHelmsman", boolean.class, Entity.class, Entity.class);
        static final MethodHandle CAN_MAKE_WAY = find("canMakeWay", boolean.class, Entity.class);
        static final MethodHandle GET_SPEED = find("getSpeed", float.class, Entity.class);
        static final MethodHandle GET_ROT_SPEED = find("getRotSpeed", float.class, Entity.class);
        static final MethodHandle GET_SAIL_STATE = find("getSailState", int.class, Entity.class);
        static final MethodHandle GET_PROFILE = find("getProfile", CompoundTag.class, Entity.class);
        static final MethodHandle GET_RULES = find("getRules", CompoundTag.class);
        static final MethodHandle GET_CONDITION = find("getCondition", CompoundTag.class, Entity.class);
        static final MethodHandle PRESS_KEYS = find("pressKeys", void.class, Entity.class,
            boolean.class, boolean.class, boolean.class, boolean.class);
        static final MethodHandle PRESS_SAIL_KEY = find("pressSailKey", void.class, Entity.class);
        static final MethodHandle SET_BROADSIDE_AIM = find("setBroadsideAim", void.class, Entity.class,
            boolean.class, float.class, float.class);
        static final MethodHandle FIRE_BROADSIDE = find("fireBroadside", int.class, Entity.class,
            LivingEntity.class, boolean.class);
        static final MethodHandle GET_CANNONS = find("getCannons", ListTag.class, Entity.class);
        static final MethodHandle SET_AMMO_PREFERENCE = find("setAmmoPreference", boolean.class,
            Entity.class, String.class);
        static final MethodHandle REPAIR_HULL_BY_HAND = find("repairHullByHand", boolean.class,
            Entity.class, Container.class);
        static final MethodHandle PATCH_SAILS = find("patchSails", boolean.class, Entity.class, Container.class);
        static final MethodHandle IS_DOCKYARD = find("isDockyard", boolean.class, Level.class, BlockPos.class);
        static final MethodHandle START_DOCKYARD_REPAIR = find("startDockyardRepair", boolean.class,
            Level.class, BlockPos.class, Entity.class, Container.class, boolean.class, boolean.class);
        static final MethodHandle GET_HULL_BOXES = find("getHullBoxes", List.class, Entity.class);
        static final MethodHandle SWEEP = find("sweep", Vec3.class, Entity.class, Vec3.class);
        static final MethodHandle FIND_SHIP_AHEAD = find("findShipAhead", Entity.class, Entity.class, Vec3.class);

        /**
         * This is evaluated after every find. Because of the short circuit, checkVersion runs only
         * when BRIDGE is non-null and all handles resolved. A single missing method disables every
         * call, not just that one.
         */
        static final boolean AVAILABLE = BRIDGE != null && complete && checkVersion();

        @Nullable
        private static Class<?> findBridge() {
            try {
                return Class.forName(BRIDGE_CLASS);
            } catch (Throwable t) {
                Main.LOGGER.warn("Small Ships is loaded but has no {} - captains cannot sail it. "
                    + "Small Ships 2.0.1 or newer is required.", BRIDGE_CLASS);
                return null;
            }
        }

        @Nullable
        private static MethodHandle find(String name, Class<?> returnType, Class<?>... parameters) {
            // A missing class leaves complete untouched and logs nothing per method; AVAILABLE is
            // false through BRIDGE != null instead.
            if (BRIDGE == null) return null;
            try {
                // publicLookup resolves only public static methods with the exact descriptor. A
                // method with the same name but a different parameter or return type counts as
                // missing.
                return MethodHandles.publicLookup()
                    .findStatic(BRIDGE, name, MethodType.methodType(returnType, parameters));
            } catch (Throwable t) {
                complete = false;
                Main.LOGGER.warn("Small Ships bridge has no method {}{} - ship compat disabled.",
                    name, MethodType.methodType(returnType, parameters));
                return null;
            }
        }

        private static boolean checkVersion() {
            try {
                // getInt(null) reads a static field. A missing field, or one that cannot be read
                // as an int, throws and lands in the catch. A VERSION of 1 passes against
                // REQUIRED_VERSION 1; a VERSION of 0 logs a warning and returns false.
                int version = BRIDGE.getField("VERSION").getInt(null);
                if (version >= REQUIRED_VERSION) return true;
                Main.LOGGER.warn("Small Ships bridge version {} is older than the required {} - "
                    + "ship compat disabled.", version, REQUIRED_VERSION);
                return false;
            } catch (Throwable t) {
                Main.LOGGER.warn("Small Ships bridge has no VERSION - ship compat disabled.");
                return false;
            }
        }
    }
}
