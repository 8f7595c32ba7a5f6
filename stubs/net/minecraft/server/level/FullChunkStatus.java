// Stand-in for the host's net.minecraft.server.level.FullChunkStatus: how far a chunk is loaded, from not
// at all (INACCESSIBLE) to ticking its entities.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING
}
