// Stand-in for the host's net.minecraft.server.level.TicketType: the kind of a chunk ticket, with the type of
// the value that tells tickets of one kind apart.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class TicketType<T> {
    /** A ticket held at a block position. */
    public static final TicketType<BlockPos> f_9447_ = new TicketType<>();
}
