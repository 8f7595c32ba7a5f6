package com.ixtavel.recruits.entities.ai.navigation;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.pathfinding.AsyncGroundPathNavigation;

import net.minecraft.world.level.Level;

/**
 * The navigation of recruits. While the climb goal moves the recruit on a ladder, the navigation
 * keeps following its path (passing the nodes reached) but does not steer.
 */
public class RecruitPathNavigation extends AsyncGroundPathNavigation {

    private boolean climbControlled;

    public RecruitPathNavigation(AbstractRecruitEntity recruit, Level level) {
        super(recruit, level);
    }

    public void setClimbControlled(boolean climbControlled) {
        this.climbControlled = climbControlled;
    }

    @Override
    public void m_7638_() {
        if (!climbControlled) super.m_7638_();
        else if (!this.m_26571_()) this.m_7636_();
    }
}
