// Stand-in for the host's net.minecraftforge.network.PacketDistributor: picks the players a client-bound message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(players.apply(input.get()));
    }

    /**
     * Forge's PacketTarget holds a packet sender and a direction; this one only lists the
     * recipients.
     */
    public record PacketTarget(List<ServerPlayer> players) {}
}
