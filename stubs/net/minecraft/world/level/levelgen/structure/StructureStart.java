// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureStart: a generated structure and
// its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/**
 * Holds just a structure and its pieces; the real class also has a chunk position.
 */
public class StructureStart {
    private final Structure structure;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, List<StructurePiece> pieces) {
        this.structure = structure;
        this.pieces = pieces;
    }

    public Structure getStructure() {
        return structure;
    }

    /** isValid() */
    public boolean m_73603_() {
        return !pieces.isEmpty();
    }

    /** getPieces() */
    public List<StructurePiece> m_73602_() {
        return pieces;
    }
}
