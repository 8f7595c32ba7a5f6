// Stand-in for the host's net.minecraft.world.scores.Team: a team entities belong to, by name.
package net.minecraft.world.scores;

public abstract class Team {
    /** getName */
    public abstract String m_5758_();

    public String getName() { return m_5758_(); }
}
