// Stand-in for Minecraft's MinecraftServer: its recipes and its thread; work handed from another thread waits for its tick.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final RecipeManager recipeManager;
    private final Thread serverThread = Thread.currentThread();
    private final List<Level> levels = new ArrayList<>();
    private final Queue<Runnable> queued = new ConcurrentLinkedQueue<>();
    private Commands commands;

    /** Host: a server owned by the thread that makes it. */
    public MinecraftServer(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Work handed on the server thread runs at once; from another thread it is queued for the server's tick. */
    public void execute(Runnable work) {
        if (m_18695_()) {
            work.run();
        } else {
            queued.add(work);
        }
    }

    /** Host: the server thread runs the work queued since the last tick. */
    public void runQueuedWork() {
        for (Runnable work; (work = queued.poll()) != null; ) {
            work.run();
        }
    }

    /** Host: the server's levels; a level made on this server adds itself. */
    public List<Level> levels() {
        return levels;
    }

    /** Host: the commands built when the server started. */
    public Commands commands() {
        return commands;
    }

    /** Host: set once the server has started. */
    public void setCommands(Commands commands) {
        this.commands = commands;
    }
}
