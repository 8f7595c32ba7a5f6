// Stand-in for the host's net.minecraft.world.entity.raid.Raid: a raid on a village, by id, that runs until
// it is won, lost or stopped.
package net.minecraft.world.entity.raid;

import net.minecraft.core.BlockPos;

public class Raid {
    public enum Status { ONGOING, VICTORY, LOSS, STOPPED }

    private final int id;
    private final BlockPos center;
    /** The host's side: whether the first wave has come, and how the raid stands. */
    public boolean started = true;
    public Status status = Status.ONGOING;

    public Raid(int id, BlockPos center) {
        this.id = id;
        this.center = center;
    }

    /** getId() */
    public int m_37781_() {
        return id;
    }

    /** getCenter() */
    public BlockPos m_37780_() {
        return center;
    }

    /** isStarted() */
    public boolean m_37782_() {
        return started;
    }

    /** isOver() */
    public boolean m_37706_() {
        return status != Status.ONGOING;
    }

    /** isVictory() */
    public boolean m_37767_() {
        return status == Status.VICTORY;
    }

    /** isLoss() */
    public boolean m_37768_() {
        return status == Status.LOSS;
    }

    /** isStopped() */
    public boolean m_37762_() {
        return status == Status.STOPPED;
    }
}
