package com.ixtavel.recruits.entities.ai.controller.siegeengineer;

import com.ixtavel.recruits.compat.smallships.GroundCannon;
import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.ai.controller.ship.CaptainShipController;
import com.ixtavel.recruits.entities.ai.navigation.RecruitPathNavigation;
import com.ixtavel.recruits.pathfinding.AsyncGroundPathNavigation;
import com.ixtavel.recruits.pathfinding.AsyncPath;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a {@link GroundCannon}. The engineer rides the seat (gunner) and works the controls
 * like a player:
 * <ul>
 *   <li>movement: A = turn left, D = turn right, W = forward</li>
 *   <li>barrel: UP / DOWN keys</li>
 *   <li>fire: {@code cannon.fire()}</li>
 * </ul>
 * Aim is a ballistic solve with target leading plus drag/gravity elevation, using the values
 * from {@link GroundCannon.Rules}.
 */
public class SiegeWeaponGroundCannonController implements ISiegeController {

   public final boolean DEBUG = false;

   /** Squared distance to the goal at which the cannon counts as arrived. */
   public static final int REACH = 50;
   /** Path recalculation pacing, ticks. */
   public static final int RECALCULATION_TIME = 200;

   /** Don't engage targets closer than this (squared distance). */
   public static final float MIN_ENGAGE_DISTANCE = 64.0F; // 8 blocks
   /** Don't engage targets farther than this (squared distance). */
   public static final float MAX_ENGAGE_DISTANCE = 5625.0F; // 75 blocks

   // Aim/turn tolerances, degrees.
   private static final float YAW_DEADBAND = 0.6F;     // A/D keys fine radius
   private static final float PITCH_DEADBAND = 0.4F;   // UP/DOWN keys fine radius
   private static final float YAW_FIRE_TOLERANCE = 1.5F;
   private static final float PITCH_FIRE_TOLERANCE = 1.0F;

   private static final int MAX_FLIGHT_TICKS = 200;
   private static final double RAD_TO_DEG = 180.0 / Math.PI;

   /** Motion state of the mark: the centre is dead-reckoned forward and the offset from it is
    *  rotated by the turn made in the same time. Returns the future position to lead. */
   private record Mark(double x, double y, double z, float yaw, float speed, float rotSpeed,
                       double offsetX, double offsetZ) {
      Vec3 lead(float ticks) {
         double[] centre = CaptainShipController
               .lead(x, y, z, yaw, speed, rotSpeed, ticks);
         // rotSpeed is in degrees per tick. At 1.5 over 20 ticks, the offset turns 30° with the
         // hull.
         double turnRadians = Math.toRadians(rotSpeed * ticks);
         double cos = Math.cos(turnRadians);
         double sin = Math.sin(turnRadians);
         double dx = offsetX * cos - offsetZ * sin;
         double dz = offsetX * sin + offsetZ * cos;
         return new Vec3(centre[0] + dx, centre[1], centre[2] + dz);
      }
   }

   public final SiegeEngineerEntity siegeEngineer;
   @Nullable public GroundCannon cannon;

   private final Level world;
   private final AsyncGroundPathNavigation pathNavigation;
   private Node currentNode;

   public Vec3 movementPos;
   public Path path;
   private int recalcPath;

   // key state for the current tick
   private boolean forward;
   private boolean left;
   private boolean right;
   private boolean barrelUp;
   private boolean barrelDown;

   // the ordered facing: turn to it before anything else, until lined up or the ticks run out.
   private float faceYaw;

   private int faceTicks;

   public Vec3 targetPos;
   /** Solved yaw/pitch for the current {@link #targetPos}, computed by {@link #solve}. */
   private float desiredYaw;
   private float desiredPitch;
   private boolean hasSolution;
   /** Already told the owner the cannon is out of ammo, so the warning isn't repeated.
    *  Cleared after the next successful shot. */
   private boolean noAmmoMessage;
   /** The entity to aim at, when set; otherwise the engineer's current target is used. */
   @Nullable private Entity targetEntity;
   /** Tick of the last shot. The initial value keeps the arithmetic in {@link #fuzeTicks}
    *  valid before the first shot. */
   private int firedAt = -1 << 30;

   public SiegeWeaponGroundCannonController(SiegeEngineerEntity siegeEngineer, Level world) {
      this.pathNavigation = new RecruitPathNavigation(siegeEngineer, world);
      this.world = world;
      this.siegeEngineer = siegeEngineer;
      pathNavigation.m_7008_(false);
   }

   @Override
   public void tryMount(Entity vehicle) {
      if (GroundCannon.isGroundCannon(vehicle)) {
         this.cannon = new GroundCannon(vehicle, siegeEngineer);
         // Load the ballistic rules before they are read.
         GroundCannon.Rules.load();
      }
   }

   @Override
   public void tryDismount() {
      this.reset();
      this.cannon = null;
   }

   @Override
   public void tick() {
      // Works only server-side, and only while the engineer rides this cannon.
      if (this.world.m_5776_() || cannon == null || siegeEngineer.m_20202_() != cannon.getEntity()) {
         return;
      }
      if (!cannon.isGunnerDriver()) {
         // Only the gunner-driver works the controls.
         return;
      }

      tickControls();
      // Keys are sent every tick, including all-false, so a key cleared in tickControls is also
      // released on the cannon.
      cannon.pressKeys(forward, false, left, right);
      cannon.pressBarrelKeys(barrelUp, barrelDown);
   }

   private void tickControls() {
      // Every key starts released each tick. Only the branch that runs presses any.
      forward = false;
      left = false;
      right = false;
      barrelUp = false;
      barrelDown = false;

      // An ordered facing comes first: turn to it, with no combat or movement until the
      // cannon is lined up or the order runs out.
      if (faceTicks > 0) {
         faceTicks--;
         steerYaw(faceYaw);
         // A 3° match ends the order early, so combat and movement resume the next tick.
         if (Math.abs(Mth.m_14118_(gunYaw(), faceYaw)) < 3.0F)
            faceTicks = 0;
         return;
      }
      if (updateAttacking()) return;
      updateMovement();
   }

   /** Drive the aim + firing when there's a target in range; returns whether combat owns the controls
    *  this tick so {@link #tickControls} skips the movement. */
   @Override
   public boolean updateAttacking() {
      if (cannon == null || !siegeEngineer.getShouldRanged()) return false;

      calculateTargetPos();
      if (targetPos == null) {
         // Combat keeps the controls while the last shell's fuze burns, so the cannon does not
         // drive off mid-flight.
         return cannon.isFuzing();
      }

      Mark mark = getMark();
      Vec3 aim = solve(mark);
      if (!hasSolution) {
         return cannon.isFuzing();
      }

      siegeEngineer.m_21563_().m_24946_(aim.f_82479_, aim.f_82480_, aim.f_82481_);
      steerYaw(desiredYaw);
      steerPitch(desiredPitch);
      // The fire tolerances are wider than the steering deadbands. Keys release inside the
      // deadband, so the gun settles within the fire window.
      boolean aligned = Math.abs(Mth.m_14118_(gunYaw(), desiredYaw)) <= YAW_FIRE_TOLERANCE
            && Math.abs(gunPitch() - desiredPitch) <= PITCH_FIRE_TOLERANCE;
      if (aligned && cannon.isReady()) {
         if (cannon.fire()) {
            // Recorded for fuzeTicks' estimate of the burning fuze.
            firedAt = siegeEngineer.f_19797_;
            // Cleared so that a later empty cannon is reported again.
            noAmmoMessage = false;
         } else if (!cannon.hasAmmo() && !noAmmoMessage) {
            // Tell the owner once that the cannon is empty.
            noAmmoMessage = true;
            if (siegeEngineer.getOwner() != null)
               siegeEngineer.getOwner().m_213846_(Component.m_237110_(
                     "chat.recruits.text.noCannonAmmo", siegeEngineer.m_7755_().getString()));
         }
      }
      return true;
   }

   /** Pick the target point every second: a strategic fire position, or a nearby enemy. */
   private void calculateTargetPos() {
      // Runs once every 20 ticks. Between runs the previous targetPos stays in force.
      if (siegeEngineer.f_19797_ % 20 != 0) {
         return;
      }

      if (siegeEngineer.getShouldStrategicFire() && siegeEngineer.getStrategicFirePos() != null) {
         setTargetPos(siegeEngineer.getStrategicFirePos().m_252807_());
      } else {
         siegeEngineer.checkForPotentialEnemies();
      }

      // Engagement band: drop targets that are too close or too far.
      if (targetPos != null) {
         double dx = targetPos.f_82479_ - cannon.getEntity().m_20185_();
         double dz = targetPos.f_82481_ - cannon.getEntity().m_20189_();
         double d2 = dx * dx + dz * dz;
         // Horizontal distance only, squared against squared bounds: 64 is 8² and 5625 is 75².
         if (d2 < MIN_ENGAGE_DISTANCE || d2 > MAX_ENGAGE_DISTANCE) {
            targetPos = null;
         }
      }
   }

   /** Sets the entity the cannon aims at; for a Small Ships ship the aim point is its hull. */
   public void setTargetEntity(@Nullable Entity target) {
      this.targetEntity = target;
   }

   /** The aim point for this pass: {@link #targetEntity} when alive, else the engineer's
    *  current target, else {@link #targetPos}. Strategic fire always uses {@link #targetPos}. */
   private Mark getMark() {
      // Strategic fire ignores entities and aims only at targetPos.
      Entity entity = siegeEngineer.getShouldStrategicFire() ? null : targetEntity;
      if (entity == null || !entity.m_6084_()) {
         LivingEntity target = siegeEngineer.getShouldStrategicFire()
               ? null : siegeEngineer.m_5448_();
         entity = target != null && target.m_6084_() ? target : null;
      }
      if (entity == null) {
         // targetPos is non-null here, because updateAttacking returns before this when it is
         // null. The mark is still.
         return new Mark(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 0, 0, 0, 0, 0);
      }
      Entity ship = SmallShipsBridge.isShip(entity) ? entity
            : SmallShipsBridge.isShip(entity.m_20202_()) ? entity.m_20202_()
            : null;
      if (ship != null) {
         float yaw = ship.m_146908_();
         float speed = SmallShipsBridge.getSpeed(ship);
         float rotSpeed = SmallShipsBridge.getRotSpeed(ship);
         // The ship itself: lead its centre and aim at 60% of the hull height.
         if (ship == entity) {
            float[] hull = hullOf(ship);
            // For a hull spanning 0 to 2.5 above the ship, the aim point is 1.5 above it.
            return new Mark(ship.m_20185_(), ship.m_20186_() + hull[0] + (hull[1] - hull[0]) * 0.6, ship.m_20189_(), yaw, speed, rotSpeed, 0, 0);
         }
         // A passenger: lead the ship's centre and carry the passenger's offset through the turn,
         // aiming at the passenger's mid-height.
         return new Mark(ship.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, ship.m_20189_(), yaw, speed, rotSpeed,
               entity.m_20185_() - ship.m_20185_(), entity.m_20189_() - ship.m_20189_());
      }

      // Ground mob: dead-reckon its walk from its own delta.
      double dx = entity.m_20185_() - entity.f_19854_;
      double dz = entity.m_20189_() - entity.f_19856_;
      // Speed is in blocks per tick, taken from one tick's position change.
      float speed = (float) Math.hypot(dx, dz);
      // Below 0.01 blocks per tick the movement direction is unreliable, so the entity's own
      // facing is used.
      float yaw = speed > 0.01F
            ? CaptainShipController.yawTo(dx, dz)
            : entity.m_146908_();
      return new Mark(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(), yaw, speed, 0, 0, 0);
   }

   /** Cached hull Y band (bottom, top) relative to the ship's position, for the last ship asked;
    *  falls back to 0..2 when the ship has no hull boxes. */
   private final float[] targetHull = new float[2];
   private int targetHullOf = -1;
   private float[] hullOf(Entity boat) {
      // The cache is keyed only by entity id. The same ship's boxes are read once and not
      // refreshed.
      if (targetHullOf != boat.m_19879_()) {
         targetHullOf = boat.m_19879_();
         float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
         for (AABB box : SmallShipsBridge.getHullBoxes(boat)) {
            lo = Math.min(lo, (float) (box.f_82289_ - boat.m_20186_()));
            hi = Math.max(hi, (float) (box.f_82292_ - boat.m_20186_()));
         }
         // lo above hi means no boxes were returned.
         targetHull[0] = lo > hi ? 0 : lo;
         targetHull[1] = lo > hi ? 2 : hi;
      }
      return targetHull;
   }

   /** The fuze time to lead by. While the last shot's fuze is still burning, the remaining time
    *  is estimated from the time since firing; otherwise the midpoint of the fuze range. */
   private float fuzeTicks() {
      float min = GroundCannon.Rules.fuzeMin;
      float max = GroundCannon.Rules.fuzeMax;
      int elapsed = siegeEngineer.f_19797_ - firedAt;
      // Because firedAt starts near -2^30, elapsed is far above max until the first shot, so this
      // branch is skipped until then.
      if (elapsed >= 0 && elapsed <= max && cannon.isFuzing()) {
         // Estimates the fuze's remaining time as the midpoint of the still-possible burn window
         // minus the time already burnt. With fuzeMin 40 and fuzeMax 80: at elapsed 10 this gives
         // (40 + 80) / 2 - 10 = 50; at elapsed 50 it gives (51 + 80) / 2 - 50 = 15.5. It never
         // goes below zero.
         return Math.max(0, (Math.max(min, elapsed + 1) + max) / 2f - elapsed);
      }
      return (min + max) / 2f;
   }

   /** The lead solve: pitch iterates because each pitch changes the flight time, which moves the
    *  intercept. A still mark is done in pass one.
    *  Leaves {@link #desiredYaw}/{@link #desiredPitch} set, or {@link #hasSolution} cleared. */
   private Vec3 solve(Mark mark) {
      Vec3 muzzle = cannon.getMuzzle();
      Vec3 pivot = cannon.getEntity().m_20182_();

      // Horizontal reach of the muzzle past the pivot.
      double gapX = muzzle.f_82479_ - pivot.f_82479_;
      double gapZ = muzzle.f_82481_ - pivot.f_82481_;
      double gap = Math.sqrt(gapX * gapX + gapZ * gapZ);

      double v0 = cannon.getNextShotSpeed();
      float tFuze = fuzeTicks();
      Vec3 aim = mark.lead(tFuze);
      hasSolution = false;
      // Three passes is a fixed cap with no convergence check. The intercept is refined twice
      // after the first solve.
      for (int pass = 0; pass < 3; pass++) {
         double dx = aim.f_82479_ - pivot.f_82479_;
         double dz = aim.f_82481_ - pivot.f_82481_;
         // Range is measured from the muzzle's horizontal reach rather than from the pivot. Height
         // is measured from the muzzle itself.
         double range = Math.sqrt(dx * dx + dz * dz) - gap;
         double dy = aim.f_82480_ - muzzle.f_82480_;

         float[] pitch = solvePitch(range, dy, v0, GroundCannon.Rules.drag, GroundCannon.Rules.gravity);
         if (pitch == null) {
            hasSolution = false;
            return aim;
         }
         // atan2 gives the angle from +X. Subtracting 90 turns it into entity yaw, where 0 faces
         // +Z.
         desiredYaw = (float) (Mth.m_14136_(dz, dx) * RAD_TO_DEG) - 90f;
         desiredPitch = pitch[0];
         hasSolution = true;

         // A mark with no speed and no turn leads to the same point for any time, so more passes
         // would change nothing.
         if (mark.speed() == 0 && mark.rotSpeed() == 0) {
            return aim;
         }
         // Lead by the fuze plus the flight time of this solution.
         if (pass < 2) {
            aim = mark.lead(tFuze + pitch[1]);
         }
      }
      return aim;
   }

   /**
    * Lowest launch elevation between -10° and 30° that reaches horizontal distance {@code x} at
    * or above height {@code y}, found by bisection over the simulated flight.
    *
    * @return {@code {pitchDegrees, flightTimeTicks}} (pitch in the cannon's negative-is-up convention),
    *         or null if {@code x}/{@code y} is unreachable.
    */
   @Nullable
   public static float[] solvePitch(double x, double y, double v0, double drag, double gravity) {
      // A target inside the muzzle's reach has no forward range and cannot be solved.
      if (x <= 0) return null;
      float lo = -10, hi = 30;
      // The steepest allowed shot must reach the target height at all.
      double[] fall = heightAt(hi, x, v0, drag, gravity);
      if (fall == null) return null;
      // If even the 30° shot arrives below y, no allowed elevation reaches the target. The
      // bisection relies on a higher elevation giving a higher arrival height.
      if (fall[0] < y) return null;
      // Even the flattest shot is above the target: accept it only if it passes close enough.
      double[] rise = heightAt(lo, x, v0, drag, gravity);
      if (rise != null && rise[0] >= y) {
         // The flattest shot can still land well above the mark, so it is only accepted within 1.5
         // blocks over y. Negating lo gives +10, which means barrel down in the cannon's
         // convention.
         return rise[0] - y < 1.5 ? new float[] {-lo, (float) rise[1]} : null;
      }
      double[] best = fall;
      // Sixteen halvings of the 40° span leave about 0.0006° of error.
      for (int i = 0; i < 16; i++) {
         float mid = (lo + hi) * 0.5F;
         double[] r = heightAt(mid, x, v0, drag, gravity);
         // A stalled shot is treated like one that lands too low, so the lower bound is raised.
         if (r == null || r[0] < y) {
            lo = mid;
         } else {
            hi = mid;
            best = r;
         }
      }
      // hi always reaches y, and best holds hi's flight time. The pitch is negated into
      // negative-is-up.
      return new float[] {-hi, (float) best[1]};
   }

   /** Simulates a shot launched at {@code elevation} degrees (positive = up) and returns
    *  {@code {height, flightTicks}} relative to the muzzle when its horizontal travel first reaches
    *  {@code x}, or null if it doesn't get there within {@link #MAX_FLIGHT_TICKS}. */
   @Nullable
   private static double[] heightAt(float elevation, double x, double v0, double drag, double gravity) {
      double rad = Math.toRadians(elevation);
      double vx = v0 * Math.cos(rad);
      double vy = v0 * Math.sin(rad);
      double px = 0, py = 0;
      for (int t = 1; t <= MAX_FLIGHT_TICKS; t++) {
         double nx = px + vx, ny = py + vy;
         if (nx >= x) {
            double k = (x - px) / (nx - px);
            // Interpolates within the last tick. For example, px 9, nx 11 and x 10 give k = 0.5,
            // with height and time taken halfway through that tick.
            return new double[] {py + (ny - py) * k, (t - 1) + k};
         }
         px = nx; py = ny;
         // Drag is applied before gravity is subtracted. Changing this order changes every solved
         // pitch.
         vx *= drag; vy = vy * drag - gravity;
         // With drag below 1, vx only shrinks, so once it is this small the shot will never cover
         // x.
         if (vx < 1.0E-3) return null; // stalled before reaching x
      }
      return null;
   }

   private float gunYaw() {
      return cannon.getEntity().m_146908_();
   }

   private float gunPitch() {
      return cannon.getEntity().m_146909_();
   }

   private void steerYaw(float target) {
      float diff = Mth.m_14118_(gunYaw(), target);
      // The wrapped difference makes the gun turn the shorter way round. Inside the deadband
      // neither key is held.
      right = diff > YAW_DEADBAND;
      left = diff < -YAW_DEADBAND;
   }

   private void steerPitch(float target) {
      // negative pitch = barrel up.
      float diff = target - gunPitch();
      barrelUp = diff < -PITCH_DEADBAND;
      barrelDown = diff > PITCH_DEADBAND;
   }

   /** Turn the cannon to this facing for up to 200 ticks, before combat or movement resume. */
   @Override
   public void startFaceRotation(float yaw) {
      // Stored wrapped so it is comparable with the gun's yaw.
      this.faceYaw = Mth.m_14177_(yaw);
      this.faceTicks = 200;
   }

   private void updateMovement() {
      calculateMovementPos();
      if (movementPos == null) {
         path = null;
         currentNode = null;
         return;
      }

      // Uses the engineer's own Y, so only horizontal distance counts.
      double distanceToGoal = siegeEngineer.m_20275_(movementPos.m_7096_(), siegeEngineer.m_20186_(), movementPos.m_7094_());
      // Following the owner or a protected unit keeps a longer leash; others stop at REACH.
      double desiredReach = (siegeEngineer.getFollowState() == 1 || siegeEngineer.getFollowState() == 5) ? 100.0 : REACH;
      if (distanceToGoal < desiredReach) {
         path = null;
         currentNode = null;
         return;
      }

      // Recalculates every 200 ticks. calculatePath zeroes the counter so the next tick
      // recalculates.
      if (--recalcPath <= 0) {
         recalcPath = RECALCULATION_TIME;
         path = pathNavigation.m_26524_(movementPos.f_82479_, movementPos.f_82480_, movementPos.f_82481_, 0);
         currentNode = null;
      }
      // An async path is not read until processed. Until then the cannon steers straight at
      // movementPos.
      if (path != null && currentNode == null && (!(path instanceof AsyncPath ap) || ap.isProcessed())
            && !path.m_77392_()) {
         currentNode = path.m_77401_();
      }
      if (path != null && currentNode != null) {
         Entity e = cannon.getEntity();
         // The node counts as reached within 2 blocks horizontally (4 squared).
         if (e.m_20275_(currentNode.f_77271_ + 0.5, e.m_20186_(), currentNode.f_77273_ + 0.5) < 4) {
            path.m_77374_();
            currentNode = path.m_77392_() ? null : path.m_77401_();
         }
      }

      // Head for the current waypoint (or the goal directly when there's no path yet).
      Vec3 steerTo = currentNode != null
            ? new Vec3(currentNode.f_77271_ + 0.5, 0, currentNode.f_77273_ + 0.5)
            : movementPos;
      Entity e = cannon.getEntity();
      float desired = (float) (Mth.m_14136_(steerTo.f_82481_ - e.m_20189_(), steerTo.f_82479_ - e.m_20185_()) * RAD_TO_DEG) - 90f;
      steerYaw(desired);
      // The barrel is levelled while driving.
      steerPitch(0);
      // Forward once roughly lined up with the desired heading.
      forward = Math.abs(Mth.m_14118_(gunYaw(), desired)) < 20f;
   }

   private void calculateMovementPos() {
      movementPos = null;
      switch (siegeEngineer.getFollowState()) {
         case 0 -> { // Move to the ordered position.
            if (siegeEngineer.getShouldMovePos() && siegeEngineer.getMovePos() != null) {
               movementPos = siegeEngineer.getMovePos().m_252807_();
            }
         }
         case 1 -> { // Follow the owner.
            LivingEntity owner = siegeEngineer.getOwner();
            if (owner != null) movementPos = owner.m_20182_();
         }
         case 2, 3, 4 -> // Stay at the hold position.
            movementPos = siegeEngineer.getHoldPos();
         case 5 -> { // Protect — the unit being defended.
            LivingEntity prot = siegeEngineer.getProtectingMob();
            if (prot != null) movementPos = prot.m_20182_();
         }
         default -> { }
      }
   }

   @Override
   public void calculatePath() {
      recalcPath = 0;
   }

   @Override
   public void reset() {
      barrelDown = false;
      barrelUp = false;
      right = false;
      left = false;
      forward = false;
      faceTicks = 0; // drop any facing order
      if (cannon != null) {
         cannon.releaseKeys(); // release all keys held on the cannon
      }
   }

   @Override
   public Entity getSiegeEntity() {
      return cannon == null ? null : cannon.getEntity();
   }

   @Override
   public Vec3 getTargetPos() {
      return targetPos;
   }

   @Override
   public void setTargetPos(Vec3 pos) {
      this.targetPos = pos;
   }

   @Override
   public boolean needsRepair() {
      return false;
   }

   @Override
   public boolean canRepair() {
      return false;
   }

   @Override
   public void tryRepair() {
   }
}
