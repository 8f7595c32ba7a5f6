// Stand-in for the host's net.minecraft.world.entity.player.Abilities: what a player's game mode allows.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild: creative mode, building and using without cost. */
    public boolean f_35937_;
}
