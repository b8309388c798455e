/*
 * Carries one menu's container id and its slot snapshots. encode writes the id first and then
 * hands the list to the menu's writeSnapshots, and decode reads them back in the same order.
 */
package dev.garlavik.network;

import dev.garlavik.menu.ProviderBindingMenu;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Client-bound Binding Interface snapshot targeted at one open menu.
 */
public record ProviderBindingSnapshotPacket(
    int containerId,
    List<ProviderBindingMenu.SlotSnapshot> snapshots
) {
  /**
   * Rejects negative ids and copies the list, so later changes to the caller's list never reach
   * the packet. List.copyOf also throws on a null list or a null element.
   */
  public ProviderBindingSnapshotPacket {
    if (containerId < 0) {
      throw new IllegalArgumentException("container ID must be non-negative");
    }
    snapshots = List.copyOf(snapshots);
  }

  static void encode(ProviderBindingSnapshotPacket packet, FriendlyByteBuf buffer) {
    buffer.m_130130_(packet.containerId());
    ProviderBindingMenu.writeSnapshots(buffer, packet.snapshots());
  }

  static ProviderBindingSnapshotPacket decode(FriendlyByteBuf buffer) {
    // The id is checked here as well, so a bad id fails before any snapshot bytes are read.
    int containerId = buffer.m_130242_();
    if (containerId < 0) {
      throw new IllegalArgumentException("container ID must be non-negative");
    }
    return new ProviderBindingSnapshotPacket(
        containerId,
        ProviderBindingMenu.readSnapshots(buffer)
    );
  }

  /**
   * A plain equality test; for example, a packet for container 5 checked against open container 6
   * gives false.
   */
  public boolean targetsContainer(int openContainerId) {
    return containerId == openContainerId;
  }
}
