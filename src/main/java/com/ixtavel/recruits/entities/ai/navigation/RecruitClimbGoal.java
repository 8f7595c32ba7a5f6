/*
 * Drives a recruit along climbable blocks on its navigation path every tick and manages the
 * trapdoors it opens on the way. The goal stays active while shouldClimb holds or a trapdoor it
 * opened is still tracked, so closing can finish after the climb itself ends. Each tick hands
 * climb control to RecruitPathNavigation when climbing, lets climb pick a horizontal target and a
 * vertical speed from the path nodes in the recruit's column, and then runs tickTrapdoor. The
 * fields openedTrapdoor, passedTrapdoor and trapdoorTicks are shared by openTrapdoorsAhead,
 * tickTrapdoor and the stop method, and only one hatch is tracked at a time.
 */
package com.ixtavel.recruits.entities.ai.navigation;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.pathfinding.AsyncPath;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Moves recruits along climbable blocks on their path: steers horizontally toward the climbing column
/// or its exit, sets the vertical motion, opens wooden trapdoors on the next path nodes and shuts them
/// again behind the recruit.
public class RecruitClimbGoal extends Goal {
    /**
     * Vertical speeds in blocks per tick, written straight into the recruit's velocity while it is
     * inside a climbable block.
     */
    private static final double CLIMB_UP_SPEED = 0.2;
    private static final double CLIMB_DOWN_SPEED = 0.15;
    private static final double HORIZONTAL_SPEED = 0.15;
    /**
     * Offset of the anchor point from the block centre along the ladder's facing; for example, a
     * facing with a z step of -1 moves z from 0.5 to 0.4.
     */
    private static final double WALL_DISTANCE = 0.1;
    /**
     * Number of consecutive checkProgress calls that may stay within PROGRESS_DISTANCE before the
     * navigation is stopped.
     */
    private static final int STUCK_TICKS = 60;
    private static final double PROGRESS_DISTANCE = 0.5;
    /**
     * Ticks an opened trapdoor may stay open while the recruit has not yet walked through and out
     * of it.
     */
    private static final int TRAPDOOR_CLOSE_TIMEOUT = 60;

    private final AbstractRecruitEntity recruit;
    @Nullable
    private Vec3 lastPos;
    private int ticksWithoutProgress;
    @Nullable
    private BlockPos openedTrapdoor;
    /**
     * Set once the recruit's bounding box has touched the tracked hatch, and reset whenever a new
     * hatch is opened.
     */
    private boolean passedTrapdoor;
    private int trapdoorTicks;

    public RecruitClimbGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    @Override
    public boolean m_8036_() {
        // The tracked trapdoor keeps the goal active, so its tick can retry closing a hatch that
        // is still blocked.
        return this.shouldClimb() || this.openedTrapdoor != null;
    }

    @Override
    public boolean m_8045_() {
        return this.shouldClimb() || this.openedTrapdoor != null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // Resets stuck detection so time spent in an earlier run doesn't count against this one.
        this.lastPos = null;
        this.ticksWithoutProgress = 0;
    }

    @Override
    public void m_8041_() {
        this.setClimbControlled(false);
        // setTrapdoorOpen refuses to close while a living entity is inside, so the reference is
        // only dropped once the block really reads closed; otherwise the goal starts again and
        // keeps retrying.
        if (this.openedTrapdoor != null) {
            this.setTrapdoorOpen(this.openedTrapdoor, false);
            if (!this.isTrapdoorOpen(this.openedTrapdoor)) {
                this.openedTrapdoor = null;
            }
        }
    }

    @Override
    public void m_8037_() {
        boolean climb = this.shouldClimb();
        this.setClimbControlled(climb);
        if (climb) {
            this.climb();
        }

        // Runs even when not climbing, because an opened hatch must still be closed after the
        // recruit has left the column.
        this.tickTrapdoor();
    }

    private boolean shouldClimb() {
        if (this.recruit.m_20159_()) {
            return false;
        }

        Path path = this.recruit.m_21573_().m_26570_();
        if (path == null) {
            return false;
        }

        // An unfinished async path has no nodes to read, so the recruit only keeps climbing if it
        // is already on a ladder and not on the ground, which keeps it from dropping.
        if (isCalculating(path)) {
            return this.isOnLadder() && !this.recruit.m_20096_();
        }

        if (path.m_77392_()) {
            return false;
        }

        if (this.isOnLadder()) {
            return true;
        }

        // only start from outside when the next node leads down into a climbable block
        Node to = path.m_77401_();
        // The next node must be at least half a block below the recruit's y; for example, at y
        // 64.0 a node at 63 passes, but a node at 64 fails.
        if (to.f_77272_ >= this.recruit.m_20186_() - 0.5 || !this.canClimbAt(to.f_77271_, to.f_77272_, to.f_77273_)) {
            return false;
        }

        int after = path.m_77399_() + 1;
        // The node after it must not rise above it, and a missing later node is accepted.
        return after >= path.m_77398_() || path.m_77375_(after).f_77272_ <= to.f_77272_;
    }

    /// An async path that is still being computed has no usable nodes yet.
    private static boolean isCalculating(Path path) {
        return path instanceof AsyncPath asyncPath && !asyncPath.isProcessed();
    }

    private boolean isOnLadder() {
        BlockPos feet = this.recruit.m_20183_();
        // The block below is also checked while airborne, so a recruit whose feet are just above
        // the top of a ladder still counts as on it.
        return this.canClimbAt(feet.m_123341_(), feet.m_123342_(), feet.m_123343_())
                || (!this.recruit.m_20096_() && this.canClimbAt(feet.m_123341_(), feet.m_123342_() - 1, feet.m_123343_()));
    }

    private boolean canClimbAt(int x, int y, int z) {
        return ClimbableBlocks.get().canClimbAt(this.recruit.m_9236_(), x, y, z);
    }

    private void climb() {
        // Parks the move control at the recruit's own position with zero speed, so it doesn't push
        // against the velocity set at the end.
        this.recruit.m_21566_().m_6849_(this.recruit.m_20185_(), this.recruit.m_20186_(), this.recruit.m_20189_(), 0.0);

        Path path = this.recruit.m_21573_().m_26570_();
        BlockPos feet = this.recruit.m_20183_();

        boolean inClimbable = this.canClimbAt(feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
        double vy = this.recruit.m_20184_().f_82480_;
        Vec3 target;
        // With no usable path the recruit holds at the column anchor and hovers if it is inside a
        // climbable block.
        if (path == null || isCalculating(path) || path.m_77392_()) {
            target = this.anchor(feet);
            if (inClimbable) {
                vy = 0.0;
            }
        } else if (!this.isOnLadder()) {
            Node to = path.m_77401_();
            target = this.anchor(new BlockPos(to.f_77271_, to.f_77272_, to.f_77273_));
            this.openTrapdoorsAhead(path);
            this.checkProgress();
        } else {
            // Walks forward over the path nodes that share the recruit's x and z; last is the
            // furthest of them and exit is the first node that leaves the column.
            int index = path.m_77399_();
            Node last = null;
            while (index < path.m_77398_()
                    && path.m_77375_(index).f_77271_ == feet.m_123341_()
                    && path.m_77375_(index).f_77273_ == feet.m_123343_()) {
                last = path.m_77375_(index++);
            }

            Node exit = index < path.m_77398_() ? path.m_77375_(index) : null;

            // without nodes in this column, take the exit's height if it isn't above or is adjacent
            int goalY = feet.m_123342_();
            if (last != null) {
                goalY = exit != null && exit.f_77272_ > last.f_77272_ ? exit.f_77272_ : last.f_77272_;
            } else if (exit.f_77272_ <= feet.m_123342_()
                    || Math.abs(exit.f_77271_ - feet.m_123341_()) <= 1
                    && Math.abs(exit.f_77273_ - feet.m_123343_()) <= 1) {
                goalY = exit.f_77272_;
            }

            double dy = goalY - this.recruit.m_20186_();
            Vec3 column = this.anchor(feet);
            Vec3 out = exit == null ? column : new Vec3(exit.f_77271_ + 0.5, exit.f_77272_, exit.f_77273_ + 0.5);
            // Above the current block the recruit climbs; below it, or more than 0.05 below the
            // goal inside a climbable block, it descends; otherwise it steps out toward the exit.
            if (goalY > feet.m_123342_()) {
                target = column;
                if (inClimbable) {
                    vy = CLIMB_UP_SPEED;
                }
            } else if (goalY < feet.m_123342_() || (inClimbable && dy < -0.05)) {
                target = column;
                if (inClimbable) {
                    // Descent is capped at CLIMB_DOWN_SPEED but shrinks near the goal, so dy of
                    // -0.08 gives -0.08 and the recruit doesn't overshoot.
                    vy = Math.max(-CLIMB_DOWN_SPEED, dy);
                }
            } else {
                target = out;
                if (inClimbable && !this.recruit.m_20096_()) {
                    vy = 0.0;
                }
            }

            this.openTrapdoorsAhead(path);
            this.checkProgress();
        }

        double dx = target.f_82479_ - this.recruit.m_20185_();
        double dz = target.f_82481_ - this.recruit.m_20189_();
        // The speed is capped at HORIZONTAL_SPEED and at half of the remaining distance; a
        // distance of 2 gives 0.15, while 0.2 gives 0.1, and the floor keeps the division finite
        // at zero distance.
        double factor = Math.min(0.5, HORIZONTAL_SPEED / Math.max(Math.sqrt(dx * dx + dz * dz), 0.0001));
        this.recruit.m_20334_(dx * factor, vy, dz * factor);
    }

    /// Centre of the block, nudged along the facing of a ladder or trapdoor at or below the position.
    private Vec3 anchor(BlockPos pos) {
        Level level = this.recruit.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Falling back to the block below aligns a recruit standing just above a ladder's top with
        // that ladder.
        if (!hasPlate(state)) {
            state = level.m_8055_(pos.m_7495_());
        }

        double x = pos.m_123341_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        if (hasPlate(state)) {
            // Ladders and trapdoors both carry the horizontal facing property, so one lookup
            // serves both.
            Direction facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);
            x += facing.m_122429_() * WALL_DISTANCE;
            z += facing.m_122431_() * WALL_DISTANCE;
        }

        return new Vec3(x, pos.m_123342_(), z);
    }

    private static boolean hasPlate(BlockState state) {
        return state.m_60734_() instanceof LadderBlock
                || state.m_60734_() instanceof TrapDoorBlock;
    }

    /// Stops the navigation when the recruit hasn't moved for a while, so the path gets recomputed.
    private void checkProgress() {
        Vec3 pos = this.recruit.m_20182_();
        // Compares squared distances, so moving more than 0.5 blocks (0.25 squared) counts as
        // progress.
        if (this.lastPos == null || pos.m_82557_(this.lastPos) > PROGRESS_DISTANCE * PROGRESS_DISTANCE) {
            this.lastPos = pos;
            this.ticksWithoutProgress = 0;
        } else if (++this.ticksWithoutProgress >= STUCK_TICKS) {
            this.lastPos = null;
            this.ticksWithoutProgress = 0;
            // Stopping the navigation drops the current path so a new one gets computed.
            this.recruit.m_21573_().m_26573_();
        }
    }

    private void setClimbControlled(boolean controlled) {
        if (this.recruit.m_21573_() instanceof RecruitPathNavigation navigation) {
            navigation.setClimbControlled(controlled);
        }
    }

    /// Opens closed wooden trapdoors on the next two path nodes, shutting the previously opened one
    /// when another gets opened.
    private void openTrapdoorsAhead(Path path) {
        // Covers the next node and the one after, clamped to the path's end.
        int end = Math.min(path.m_77399_() + 2, path.m_77398_());
        for (int i = path.m_77399_(); i < end; i++) {
            Node node = path.m_77375_(i);
            BlockPos pos = new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_);
            if (ClimbableBlocks.isClosedWoodenTrapdoor(this.recruit.m_9236_().m_8055_(pos))) {
                // Only one hatch is tracked, so opening a different one first closes the previous
                // one.
                if (this.openedTrapdoor != null && !this.openedTrapdoor.equals(pos)) {
                    this.setTrapdoorOpen(this.openedTrapdoor, false);
                }

                this.setTrapdoorOpen(pos, true);
                this.openedTrapdoor = pos;
                this.passedTrapdoor = false;
                this.trapdoorTicks = TRAPDOOR_CLOSE_TIMEOUT;
            }
        }
    }

    /// Shuts a trapdoor again once the recruit has walked through it, or after a timeout.
    private void tickTrapdoor() {
        if (this.openedTrapdoor == null) {
            return;
        }

        // The hatch box is the trapdoor's full block cell.
        AABB hatch = new AABB(this.openedTrapdoor);
        AABB body = this.recruit.m_20191_();
        if (body.m_82381_(hatch)) {
            this.passedTrapdoor = true;
        }

        // The recruit has left once it has passed the hatch and no longer touches the cell grown
        // by half a block, so the hatch doesn't shut while it is still at the edge.
        boolean left = this.passedTrapdoor && !body.m_82381_(hatch.m_82400_(0.5));
        // The timeout counts down only on ticks where the recruit has not left.
        if (left || --this.trapdoorTicks <= 0) {
            this.setTrapdoorOpen(this.openedTrapdoor, false);
            if (!this.isTrapdoorOpen(this.openedTrapdoor)) {
                this.openedTrapdoor = null;
            }
        }
    }

    private boolean isTrapdoorOpen(BlockPos pos) {
        BlockState state = this.recruit.m_9236_().m_8055_(pos);
        return state.m_60734_() instanceof TrapDoorBlock && state.m_61143_(TrapDoorBlock.f_57514_);
    }

    private void setTrapdoorOpen(BlockPos pos, boolean open) {
        Level level = this.recruit.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof TrapDoorBlock) || state.m_61143_(TrapDoorBlock.f_57514_) == open) {
            return;
        }

        if (!open && !level.m_45976_(LivingEntity.class, new AABB(pos)).isEmpty()) {
            return; // never close a trapdoor onto anybody standing in it
        }

        // Flag 2 sends the new state to clients.
        level.m_7731_(pos, state.m_61124_(TrapDoorBlock.f_57514_, open), 2);
        // Plays the open or close sound with a pitch between 0.9 and 1.0 and emits the matching
        // game event with the recruit as its source.
        level.m_5594_(null, pos, open ? SoundEvents.f_12629_ : SoundEvents.f_12628_, SoundSource.BLOCKS, 1.0F,
                level.m_213780_().m_188501_() * 0.1F + 0.9F);
        level.m_142346_(this.recruit, open ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
    }
}
