// Stand-in for the host's net.minecraft.world.scores.PlayerTeam: a team of the scoreboard.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private final String name;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
    }

    public String m_5758_() {
        return name;
    }
}
