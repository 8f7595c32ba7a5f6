// Stand-in for the host's net.minecraft.world.scores.Scoreboard: the teams by name and the team of
// each member, a member named by its scoreboard name.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    /** getPlayerTeam(name): the team of that name. */
    @Nullable
    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    /** addPlayerTeam(name) */
    public PlayerTeam m_83492_(String name) {
        return teams.computeIfAbsent(name, n -> new PlayerTeam(this, n));
    }

    /** addPlayerToTeam(member, team) */
    public boolean m_6546_(String member, PlayerTeam team) {
        teamOf.put(member, team);
        return true;
    }

    /** getPlayersTeam(member) */
    @Nullable
    public PlayerTeam m_83500_(String member) {
        return teamOf.get(member);
    }
}
