/*
 * Creates one SimpleChannel whose protocol string must match exactly on client and server, and
 * registers a single client-bound message for binding snapshots. install must run before
 * sendMenuSnapshot is used. A flag makes repeated calls return early, so message index 0 is
 * registered only once.
 */
package dev.garlavik.network;

import dev.garlavik.client.GarlaVikClient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Owns the Applied Causality network channel and its packet registration.
 */
public final class GarlaVikNetwork {
  private static final String PROTOCOL = "1";

  /**
   * Both acceptance predicates compare against PROTOCOL, so a peer reporting any other version
   * string is refused.
   */
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      ResourceLocation.fromNamespaceAndPath("applied_causality", "provider_binding"),
      () -> PROTOCOL,
      PROTOCOL::equals,
      PROTOCOL::equals
  );

  private static boolean installed;

  private GarlaVikNetwork() {
  }

  public static void install() {
    if (installed) {
      return;
    }
    installed = true;
    // The handler runs on the main thread. DistExecutor runs the client call only on the client,
    // so the client class is reached on that side alone.
    CHANNEL.messageBuilder(ProviderBindingSnapshotPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ProviderBindingSnapshotPacket::encode)
        .decoder(ProviderBindingSnapshotPacket::decode)
        .consumerMainThread((packet, ignored) ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> GarlaVikClient.applyProviderBindingSnapshot(packet)
            ))
        .add();
  }

  public static void sendMenuSnapshot(
      ServerPlayer player,
      ProviderBindingSnapshotPacket packet
  ) {
    // Sends the packet to the given player only.
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
  }
}
