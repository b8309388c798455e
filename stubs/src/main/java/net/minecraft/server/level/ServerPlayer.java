// Stand-in for Minecraft's ServerPlayer: a player on the server with its menu counter.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    /** containerCounter */
    public int f_8940_;

    public ServerPlayer(Level level) {
        super(level);
    }

    /** nextContainerCounter */
    public void m_9217_() {
        f_8940_ = f_8940_ % 100 + 1;
    }

    /** closeContainer: the server menu is closed, and the close is sent to the in-process client. */
    @Override
    public void m_6915_() {
        super.m_6915_();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.f_36096_ = null;
            minecraft.m_91152_(null);
        }
    }

    /** tick: the open menu sends its changes. */
    public void m_8119_() {
        if (f_36096_ != null) {
            f_36096_.m_38946_();
        }
    }
}
