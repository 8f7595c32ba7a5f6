// Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent: a happening that nearby listeners
// (sculk sensors) may notice; known by its name.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    /** BLOCK_CHANGE */
    public static final GameEvent f_157792_ = new GameEvent("block_change");
    /** BLOCK_CLOSE */
    public static final GameEvent f_157793_ = new GameEvent("block_close");
    /** BLOCK_OPEN */
    public static final GameEvent f_157796_ = new GameEvent("block_open");

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

}
