// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: a block's shape, here either the full
// block or nothing.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean empty;

    public VoxelShape(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty() */
    public boolean m_83281_() {
        return empty;
    }
}
