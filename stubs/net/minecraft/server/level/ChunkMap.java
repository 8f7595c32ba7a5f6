// Stand-in for the host's net.minecraft.server.level.ChunkMap: reads saved chunks. The stand-in keeps every
// chunk loaded and saves none, so no saved chunk is ever found.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** read(pos): the saved tag of a chunk, empty when it was never saved. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
