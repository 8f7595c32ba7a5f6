// Stand-in for the host's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a structure piece
// placed from a template pool element; the element prints as the template it places.
package net.minecraft.world.level.levelgen.structure;

public class PoolElementStructurePiece extends StructurePiece {
    private final Object element;

    public PoolElementStructurePiece(BoundingBox box, String template) {
        super(box);
        this.element = new Object() {
            @Override
            public String toString() {
                return "Single[Left[" + template + "]]";
            }
        };
    }

    /** getElement() */
    public Object m_209918_() {
        return element;
    }
}
