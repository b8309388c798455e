// Stand-in for Minecraft's MultiPlayerGameMode: client actions sent to the in-process server player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    /** Host: the client's connection is the server player it plays as. */
    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /**
     * handleInventoryButtonClick: the server runs the open menu's button, then the menu open after
     * it (none where the button closed it) sends its changes.
     */
    public void m_105208_(int containerId, int buttonId) {
        var menu = serverPlayer.f_36096_;
        if (menu != null && menu.f_38840_ == containerId && menu.m_6875_(serverPlayer)
                && menu.m_6366_(serverPlayer, buttonId) && serverPlayer.f_36096_ != null) {
            serverPlayer.f_36096_.m_38946_();
        }
    }
}
