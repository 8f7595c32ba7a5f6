package com.ixtavel.recruits.entities.ai.controller.ship;

import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * A ship's fixed dimensions and performance, read from the profile tag {@link SmallShipsBridge}
 * provides, together with the live condition readings refreshed by {@link #update}.
 */
public final class ShipProfile {

    /**
     * The load types a cannon can fire; the names are the keys of the {@code "Ammo"} condition tag.
     */
    public enum Ammo {BALL, CHAINED, GRAPE}

    // Dimensions and performance come straight from the SmallShips profile tag.

    /**
     * Hull length.
     */
    public final float length;
    /**
     * Hull beam; half of it is the hull's lateral reach ({@link #tightRadius}, {@link #clearRadius}).
     */
    public final float beam;
    /**
     * Height of the rigging above the deck.
     */
    public final float airDraft;
    /**
     * Water depth the hull needs, clamped to 1..7.
     */
    public final int requiredDepth;
    /**
     * Top speed of the undamaged ship.
     */
    public final float maxSpeed;
    /**
     * Coasting deceleration; gives the stopping distance {@code v²/2a}.
     */
    public final float speedDecay;
    /**
     * {@code RotStep + RotDecay}, used as the angular deceleration.
     */
    public final float rotBrake;
    public final float manoeuvreSpeed;
    /**
     * Whether the hull carries sails.
     */
    public final boolean hasSails;
    /**
     * Whether the hull can be rowed.
     */
    public final boolean hasOars;
    /**
     * Rowing speed as a share of the current top speed.
     */
    public final float oarFactor;
    /**
     * Port and starboard gun counts.
     */
    public final int cannonsPort, cannonsStarboard;

    private float maxSpeedNow; // current top speed; falls back to maxSpeed when the condition tag has none.

    /**
     * Wind model inputs from the condition tag: {@code SailSpeedFactor} and {@code WindMultiplier}.
     */
    private float sailSpeedFactor = 1;
    private float windMultiplier = 1;
    /**
     * The wind's strength as reported by SmallShips.
     */
    private float windStrength;
    /**
     * Set when SmallShips reports wind zone {@code 0}.
     */
    private boolean headWind;

    // Live readings — update() refreshes all of this from SmallShips.
    private float damage, maxHealth = 1, handRepairFloor;
    private float sailHealth, sailMaxHealth;
    private int sailCondition;
    private int balls;
    /**
     * Stock per load type, {@link Ammo}-indexed.
     */
    private final int[] ammo = new int[Ammo.values().length];
    private boolean fineGrain;
    /**
     * SmallShips reports a sinking or sunken hull.
     */
    private boolean sinking;
    /**
     * SmallShips reports dockyard work on the ship ({@code DockyardWork}).
     */
    private boolean dockyardWork;
    private boolean read; // set once update() has read a condition tag; the first read never counts as a hit.

    /**
     * Builds the profile from the SmallShips profile tag. Returns {@code null} when the tag has no
     * positive {@code MaxSpeed} or {@code SpeedDecay}.
     */
    @Nullable
    public static ShipProfile of(@Nullable Entity vessel) {
        var definition = SmallShipsBridge.getProfile(vessel);
        // A positive SpeedDecay keeps stoppingDistance() and coastSpeedFor() free of a zero
        // divisor.
        if (definition.m_128457_("MaxSpeed") <= 0F || definition.m_128457_("SpeedDecay") <= 0F)
            return null;
        var profile = new ShipProfile(definition);
        // This fills the live readings and sets the first-read flag, so the next update can report
        // a hit. Its own return value is always false here and is dropped.
        profile.update(vessel);
        return profile;
    }

    /**
     * This is null while the cannon rules are unavailable.
     */
    @Nullable
    public static Gun gun(Ammo ammo, boolean fineGrain) {
        return Gun.of(ammo, fineGrain);
    }

    /**
     * The cannon simulation rules ({@code CannonSpeed}, {@code ShotDrag}, ..). {@code null} until
     * SmallShips reports a positive {@code CannonSpeed}.
     */
    @Nullable
    public static CompoundTag rules() {
        return Gun.rules();
    }

    private ShipProfile(CompoundTag def) {
        length = def.m_128457_("Length");
        beam = def.m_128457_("Beam");
        airDraft = def.m_128457_("AirDraft");
        // Example: 0 becomes 1 and 9 becomes 7.
        requiredDepth = Math.max(1, Math.min(7, def.m_128451_("RequiredDepth")));
        maxSpeed = def.m_128457_("MaxSpeed");
        speedDecay = def.m_128457_("SpeedDecay");
        rotBrake = def.m_128457_("RotStep") + def.m_128457_("RotDecay");
        manoeuvreSpeed = def.m_128457_("ManoeuvreSpeed");
        hasSails = def.m_128471_("HasSails");
        hasOars = def.m_128471_("HasOars");
        oarFactor = def.m_128457_("OarFactor");
        cannonsPort = def.m_128451_("CannonsPort");
        cannonsStarboard = def.m_128451_("CannonsStarboard");
        // This holds until the first condition tag supplies MaxSpeedNow.
        maxSpeedNow = maxSpeed;
    }

    /**
     * Refreshes every live reading from SmallShips. Returns {@code true} when the damage rose by more
     * than 0.5 since the previous read; {@code false} when the condition tag is empty.
     */
    public boolean update(Entity vessel) {
        CompoundTag condition = SmallShipsBridge.getCondition(vessel);
        // An empty tag leaves every earlier reading and the first-read flag unchanged.
        if (condition.m_128456_()) return false;

        float hp = condition.m_128457_("Damage");
        // The first read only sets the baseline, so a ship is never reported hit by the damage it
        // already had. After that, only a rise of more than 0.5 in one read counts.
        boolean struck = read && hp > damage + 0.5F;
        damage = hp;
        // The floor of 1 keeps hull() from dividing by zero.
        maxHealth = Math.max(1, condition.m_128457_("MaxHealth"));
        handRepairFloor = condition.m_128457_("HandRepairFloor");
        sailCondition = condition.m_128451_("SailCondition");
        sailHealth = condition.m_128457_("SailHealth");
        sailMaxHealth = condition.m_128457_("SailMaxHealth");
        CompoundTag stores = condition.m_128469_("Ammo");
        // The enum names are the tag keys, so renaming a constant changes which stock is read.
        for (Ammo each : Ammo.values()) ammo[each.ordinal()] = stores.m_128451_(each.name());
        balls = condition.m_128451_("CannonBalls");
        fineGrain = condition.m_128451_("FineGrain") > 0;
        sinking = condition.m_128471_("Sinking") || condition.m_128471_("Sunken");
        dockyardWork = condition.m_128471_("DockyardWork");
        float speed = condition.m_128457_("MaxSpeedNow");
        maxSpeedNow = speed > 0 ? speed : maxSpeed; // a missing or zero value reads as full strength
        // A SailSpeedFactor of 0 or less makes rowFor() always choose the oars.
        sailSpeedFactor = condition.m_128457_("SailSpeedFactor");
        windMultiplier = condition.m_128457_("WindMultiplier");
        windStrength = condition.m_128457_("WindStrength");
        headWind = condition.m_128451_("WindZone") == 0;
        read = true;
        return struck;
    }

    /**
     * Remaining hull health, {@code 1} = unhurt.
     */
    public float hull() {
        // Damage is capped at maxHealth so the result stays in 0..1. For example, damage 30 with
        // maxHealth 20 gives 0.
        return 1 - Math.min(damage, maxHealth) / maxHealth;
    }

    /**
     * Whether the damage is more than 0.5 above the hand repair floor.
     */
    public boolean canPatchHull() {
        return damage > handRepairFloor + 0.5F;
    }

    /**
     * Whether the sails are below a third of their maximum health.
     */
    public boolean canPatchSails() {
        // A ship reporting no positive sail maximum never counts as needing sail repair. With a
        // maximum of 30, the sails need repair below 10.
        return sailMaxHealth > 0 && sailHealth < sailMaxHealth / 3.0F;
    }

    /**
     * The sail condition as SmallShips reports it.
     */
    public int sailCondition() {
        return sailCondition;
    }

    /**
     * Whether she can make way: sail condition below 2, or she has oars.
     */
    public boolean canMakeWay() {
        // A sail condition of 2 or more stops a ship without oars.
        return sailCondition < 2 || hasOars;
    }

    /**
     * Total gun count, port plus starboard.
     */
    public int guns() {
        return cannonsPort + cannonsStarboard;
    }

    public int balls() {
        return balls;
    }

    /**
     * This hull's stock of one load type.
     */
    public int ammo(Ammo type) {
        return ammo[type.ordinal()];
    }

    public boolean fineGrain() {
        return fineGrain;
    }

    public boolean isSinking() {
        return sinking;
    }

    /**
     * SmallShips reports dockyard work on her ({@code DockyardWork}).
     */
    public boolean inDockyard() {
        return dockyardWork;
    }

    /**
     * Top speed as it stands right now.
     */
    public float maxSpeedNow() {
        return maxSpeedNow;
    }

    /**
     * Distance needed to slow from {@code speed} to rest — {@code v²/2a}.
     */
    public float stoppingDistance(float speed) {
        // Example: speed 0.4 with SpeedDecay 0.01 gives 0.16 / 0.02 = 8 blocks.
        return speed * speed / (2 * speedDecay);
    }

    /**
     * The coasting speed from which a stop lands exactly {@code distance} out: {@code v = sqrt(2ad)}.
     * The inverse of {@link #stoppingDistance}.
     */
    public float coastSpeedFor(float distance) {
        // A distance of zero or less allows no coasting speed.
        if (distance <= 0) return 0;
        // Example: distance 8 with SpeedDecay 0.01 gives sqrt(0.16) = 0.4, which matches
        // stoppingDistance(0.4).
        return (float) Math.sqrt(2 * speedDecay * distance);
    }

    /**
     * The angle a ship turns through while braking from {@code rotSpeed}.
     */
    public float brakeAngle(float rotSpeed) {
        return rotSpeed * rotSpeed / (2 * rotBrake);
    }

    /**
     * Expected speed with the sails at {@code sailState} (0–4):
     * {@code maxSpeedNow × share × SailSpeedFactor × (1 + (WindMultiplier - 1) × WindStrength × share)},
     * where {@code share = sailState / 4}.
     */
    public float sailSpeed(int sailState) {
        // Example: state 2, maxSpeedNow 1, factor 1, WindMultiplier 1.5 and WindStrength 0.8 give
        // share 0.5, wind 1 + 0.5 × 0.8 × 0.5 = 1.2, and a speed of 0.6.
        float stage = sailState / 4.0F;
        float wind = 1.0F + (windMultiplier - 1.0F) * windStrength * stage;
        return maxSpeedNow * stage * sailSpeedFactor * wind;
    }

    /**
     * Whether she should row to reach {@code wanted}: always without usable sails, never without oars,
     * otherwise when the oars match full sail, or come within 90% of {@code wanted} in a head wind or
     * with reduced sail performance.
     */
    public boolean rowFor(float wanted) {
        if (!hasSails || sailSpeedFactor <= 0) return true;
        if (!hasOars) return false;
        float rowed = maxSpeedNow * oarFactor;
        // && binds tighter than ||. Oars at least as fast as full sail win on their own. The 90%
        // test applies only in a head wind or with a sail factor below 1.
        return rowed >= sailSpeed(4) || rowed >= wanted * 0.9F
                && (headWind || sailSpeedFactor < 1);
    }

    /**
     * The lowest sail state whose speed reaches 97% of {@code wanted}, or full sail when none does.
     * A valid {@code last} state is kept while it stays within a margin, so the sails do not hunt.
     */
    public int sailStateFor(float wanted, int last) {
        // Full sail is the answer when no stage reaches 97%.
        int floor = 4;
        for (int stage = 1; stage <= 4; stage++) {
            if (sailSpeed(stage) >= wanted * 0.97F) {
                floor = stage;
                break;
            }
        }
        // Raise only when the current state falls below 90% of the wanted speed; lower only when one
        // stage less still makes 110% of it.
        if (last > 0 && last <= 4 && floor != last) {
            if (floor > last) {
                // Keep the current state while it still makes 90%. For example, wanted 1.0 and a
                // current speed of 0.92 keeps the state.
                return sailSpeed(last) >= wanted * 0.9F ? last : floor;
            }
            // Lowering jumps straight to the floor state, which may be several stages down. It
            // happens only when one stage below the current state still makes 110% of the wanted
            // speed.
            return sailSpeed(last - 1) >= wanted * 1.1F ? floor : last;
        }
        return floor;
    }

    // ------------------------------------------------------------ hull footprint --

    /**
     * Half the beam, floored at one block.
     */
    public double tightRadius() {
        // Example: beam 3 gives 1.5, and beam 1 gives the floor of 1.
        return Math.max(1.0, beam / 2.0);
    }

    /**
     * Half the beam rounded up, plus one block.
     */
    public int clearRadius() {
        // Example: beam 3 gives ceil(1.5) + 1 = 3.
        return (int) Math.ceil(beam / 2f) + 1;
    }

    /**
     * Half the length plus one block, rounded up.
     */
    public int swingRadius() {
        // Example: length 7 gives ceil(4.5) = 5.
        return (int) Math.ceil(length / 2f + 1);
    }

    /**
     * Precomputed trajectory tables for one load type, used to find the elevation for a shot.
     */
    public static final class Gun
    {
        /**
         * Degrees between table rows.
         */
        private static final float STEP = 0.5f;
        /**
         * Flight length in ticks for ball and chained shot.
         */
        private static final int MAX_TICKS = 240;
        /**
         * Flight length in ticks for grape shot.
         */
        private static final int GRAPE_LIFE = 40;
        /**
         * Height below the muzzle at which the simulation stops.
         */
        private static final double FLOOR = -40;

        /**
         * Share of {@link #maxRange} given as {@link #effectiveRange}.
         */
        private static final double EFFECTIVE_SHARE = 0.6;

        /**
         * Tables per load type, built once: index 0 normal powder, index 1 fine grain.
         */
        private static final Map<Ammo, Gun[]> TABLES = new EnumMap<>(Ammo.class);
        @Nullable
        private static CompoundTag rules;

        /**
         * Elevation of row 0; row {@code i} is {@code minElevation + i * STEP}.
         */
        private final float minElevation;
        /**
         * Horizontal and vertical position per row and tick.
         */
        private final double[][] xs, ys;
        /**
         * Longest reach across all rows before the shot drops more than one block below the muzzle.
         */
        private final double maxRange;

        private Gun(float v0, float drag, float gravity, float minElevation, float maxElevation, int life) {
            this.minElevation = minElevation;
            // Example: AimMin -5 and AimMax 30 give 35 / 0.5 + 1 = 71 rows.
            int rows = Math.round((maxElevation - minElevation) / STEP) + 1;
            xs = new double[rows][];
            ys = new double[rows][];
            double maxReach = 0;

            for (int e = 0; e < rows; e++) {
                double theta = Math.toRadians(minElevation + e * STEP);
                double vx = v0 * Math.cos(theta);
                double vy = v0 * Math.sin(theta);
                double x = 0;
                double y = 0;
                // Index 0 stays at (0, 0), the muzzle. Each tick writes the next index.
                double[] bx = new double[life + 1];
                double[] by = new double[life + 1];
                int tick = 0;
                // One step per tick: move, then apply drag and gravity to the velocity.
                while (tick < life && y > FLOOR) {
                    x += vx;
                    y += vy;
                    vx *= drag;
                    vy = vy * drag - gravity;
                    tick++;
                    bx[tick] = x;
                    by[tick] = y;
                }
                // The row is trimmed so its last index is the final simulated point. index() and
                // ticksAt() rely on this.
                xs[e] = Arrays.copyOf(bx, tick + 1);
                ys[e] = Arrays.copyOf(by, tick + 1);
                double reached = xs[e][tick];
                // A shot that never drops below -1 reaches the last point of its row.
                for (int i = 1; i <= tick; i++)
                    if (ys[e][i] < -1) {
                        reached = xs[e][i - 1];
                        break;
                    } // reach ends at the last point before the shot drops below -1
                maxReach = Math.max(maxReach, reached);
            }
            maxRange = maxReach;
        }

        /**
         * The tables for a load type, built on first use from {@link #rules()}; {@code null} while the
         * rules are not available.
         */
        @Nullable
        static Gun of(Ammo ammo, boolean fineGrain) {
            // Tables are built once per load type and kept for good, even if the rules change
            // later.
            Gun[] pair = TABLES.get(ammo);
            if (pair == null) {
                CompoundTag sim = rules();
                if (sim == null) return null;
                CompoundTag specific = sim.m_128469_("AmmoTypes").m_128469_(ammo.name());
                // A load type without its own Speed fires at the plain CannonSpeed.
                float v0 = sim.m_128457_("CannonSpeed") * (specific.m_128441_("Speed") ? specific.m_128457_("Speed") : 1);
                float drag = sim.m_128457_("ShotDrag"), gravity = sim.m_128457_("ShotGravity");
                float min = sim.m_128457_("AimMin"), max = sim.m_128457_("AimMax");
                // Grape shot is simulated for a shorter flight.
                int grape = ammo == Ammo.GRAPE ? GRAPE_LIFE : MAX_TICKS;
                // Index 0 is normal powder and index 1 is fine grain, whose muzzle speed is scaled
                // by FineGrainFactor.
                pair = new Gun[]{new Gun(v0, drag, gravity, min, max, grape),
                        new Gun(v0 * sim.m_128457_("FineGrainFactor"), drag, gravity, min, max, grape)};
                TABLES.put(ammo, pair);
            }
            return pair[fineGrain ? 1 : 0];
        }

        @Nullable
        static CompoundTag rules() {
            if (rules == null) {
                CompoundTag advertised = SmallShipsBridge.getRules();
                // Nothing is cached until CannonSpeed is positive, so later calls ask SmallShips
                // again.
                if (advertised.m_128457_("CannonSpeed") <= 0) return null; // SmallShips has not provided them yet
                rules = advertised;
            }
            return rules;
        }

        public double maxRange() {
            return maxRange;
        }

        /**
         * {@link #EFFECTIVE_SHARE} of {@link #maxRange}.
         */
        public double effectiveRange() {
            return maxRange * EFFECTIVE_SHARE;
        }

        @Nullable
        public Solution solve(double range, double targetWaterline) {
            int top = xs.length - 1;
            // The bisection below assumes that the height at this range rises with the row index.
            if (altitudeAt(top, range) < targetWaterline) return null; // even the top row falls short: out of reach
            // No interpolation is needed here, and the flight time comes from row 0.
            if (altitudeAt(0, range) >= targetWaterline) { // the lowest row already clears: fire at the minimum elevation
                return new Solution(minElevation, (float) ticksAt(0, range));
            }

            // Bisect for the first row that clears the target height, then interpolate between it and
            // the row below.
            int lo = 0, hi = top; // invariant: hi clears, lo does not
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (altitudeAt(mid, range) >= targetWaterline) hi = mid;
                else lo = mid;
            }
            double yLo = altitudeAt(lo, range), yHi = altitudeAt(hi, range);
            // When the lower row never reaches the range, or the two rows give almost the same
            // height, f = 1 takes the upper row rather than dividing by an infinite or near-zero gap.
            double f = Double.isInfinite(yLo) || yHi - yLo < 1e-6 ? 1 : (targetWaterline - yLo) / (yHi - yLo);
            float ticks = (float) (ticksAt(lo, range) + f * (ticksAt(hi, range) - ticksAt(lo, range)));
            // Example: minElevation 0, lo 4 and f 0.5 give 0 + 4.5 × 0.5 = 2.25 degrees.
            return new Solution(minElevation + (float) ((lo + f) * STEP), ticks);
        }

        /**
         * The row's height at horizontal {@code range}, linearly interpolated; negative infinity when
         * the row never reaches that range.
         */
        private double altitudeAt(int row, double range) {
            double[] col = xs[row];
            int seg = index(col, range);
            // seg is at least 1 when found, so seg - 1 is a valid index.
            if (seg < 0) return Double.NEGATIVE_INFINITY;
            // The 1e-6 floor keeps a zero-length segment from dividing by zero.
            return ys[row][seg - 1] + (range - col[seg - 1]) / Math.max(1e-6, col[seg] - col[seg - 1]) * (ys[row][seg] - ys[row][seg - 1]);
        }

        /**
         * Fractional tick at horizontal {@code range}, interpolated along the row; the row's last tick
         * when it never reaches that range.
         */
        private double ticksAt(int row, double range) {
            double[] col = xs[row];
            int seg = index(col, range);
            if (seg < 0) return col.length - 1;
            return (seg - 1) + (range - col[seg - 1]) / Math.max(1e-6, col[seg] - col[seg - 1]);
        }

        /**
         * The first index from 1 with {@code col[index] >= range}, found by bisection over the
         * increasing x values; -1 when the row is too short or ends before {@code range}.
         */
        private static int index(double[] col, double range) {
            // A row of length 1 holds only the muzzle point.
            if (col.length < 2 || col[col.length - 1] < range) return -1;
            int lo = 1, hi = col.length - 1;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                // Bisection assumes x rises along the row.
                if (col[mid] >= range) hi = mid;
                else lo = mid + 1;
            }
            return lo;
        }

        /**
         * Elevation in degrees and flight time in ticks for a shot; {@link #solve} returns the lowest
         * elevation that clears the target height.
         */
        public record Solution(float elevation, float ticks) {
        }
    }
}
