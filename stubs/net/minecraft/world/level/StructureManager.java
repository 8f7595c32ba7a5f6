// Stand-in for the host's net.minecraft.world.level.StructureManager: the structures generated in a level (the
// host adds them).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public final List<StructureStart> starts = new ArrayList<>();

    /** getStructureWithPieceAt(pos, tag): the structure of the tag with a piece holding pos, or null. */
    public StructureStart m_220491_(BlockPos pos, TagKey<Structure> tag) {
        for (StructureStart start : starts) {
            if (!start.getStructure().is(tag)) continue;
            for (StructurePiece piece : start.m_73602_()) {
                if (piece.m_73547_().m_71051_(pos)) return start;
            }
        }
        return null;
    }
}
