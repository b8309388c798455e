// Stand-in for Forge's PacketDistributor: only PLAYER, the one client of a server player.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(input.get());
    }

    /** Where a packet goes: the player whose client receives it. */
    public record PacketTarget(Object player) {
    }
}
