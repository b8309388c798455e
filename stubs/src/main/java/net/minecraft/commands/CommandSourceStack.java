// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class CommandSourceStack {
    private final CommandSource source;
    private final Level level;
    private final int permissionLevel;

    /** Host: a source in a server level. */
    public CommandSourceStack(CommandSource source, Level level, int permissionLevel) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return level.m_7654_();
    }

    /** getLevel */
    public Level m_81372_() {
        return level;
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        source.m_213846_(message);
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        source.m_213846_(message.get());
    }
}
