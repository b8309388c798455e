// Stand-in for Minecraft's ServerPlayer: a player on the server with its menu counter.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** containerCounter */
    public int f_8940_;

    public ServerPlayer(Level level) {
        super(level);
    }

    /** nextContainerCounter */
    public void m_9217_() {
        f_8940_ = f_8940_ % 100 + 1;
    }

    /** tick: the open menu sends its changes. */
    public void m_8119_() {
        if (f_36096_ != null) {
            f_36096_.m_38946_();
        }
    }
}
