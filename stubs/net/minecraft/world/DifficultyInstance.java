// Stand-in for the host's net.minecraft.world.DifficultyInstance: the difficulty in force at a place.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

}
