// Stand-in for Minecraft's MultiPlayerGameMode: client actions sent to the in-process server player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class MultiPlayerGameMode {
    private final ServerPlayer connection;

    /** Host: the client's connection is the server player it plays as. */
    public MultiPlayerGameMode(ServerPlayer connection) {
        this.connection = connection;
    }

    /**
     * handleInventoryButtonClick: the server runs the open menu's button, then the menu open after
     * it (none where the button closed it) sends its changes.
     */
    public void m_105208_(int containerId, int buttonId) {
        var menu = connection.f_36096_;
        if (menu != null && menu.f_38840_ == containerId && menu.m_6875_(connection)
                && menu.m_6366_(connection, buttonId) && connection.f_36096_ != null) {
            connection.f_36096_.m_38946_();
        }
    }
}
