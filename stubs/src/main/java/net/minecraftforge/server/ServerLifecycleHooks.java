// Stand-in for Forge's ServerLifecycleHooks: the running server, and the start and stop events.
package net.minecraftforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

public final class ServerLifecycleHooks {
    @Nullable
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host: a server starts; a listener that throws stops the start, and no server is left running. */
    public static void handleServerStarting(MinecraftServer server) {
        currentServer = server;
        try {
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        } catch (RuntimeException failure) {
            currentServer = null;
            throw failure;
        }
    }

    /** Host: a server has stopped. */
    public static void handleServerStopped(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        currentServer = null;
    }
}
