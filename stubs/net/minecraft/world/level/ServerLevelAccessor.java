// Stand-in for the host's net.minecraft.world.level.ServerLevelAccessor: a level a mob is spawned into on the server.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
}
