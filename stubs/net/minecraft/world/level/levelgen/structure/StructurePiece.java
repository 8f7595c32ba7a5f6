// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructurePiece: one piece of a generated
// structure.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    private final BoundingBox box;

    public StructurePiece(BoundingBox box) {
        this.box = box;
    }

    /** getBoundingBox() */
    public BoundingBox m_73547_() {
        return box;
    }
}
