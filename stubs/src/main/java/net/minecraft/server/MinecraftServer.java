// Stand-in for Minecraft's MinecraftServer: its recipes and its thread; work runs on the calling thread.
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer {
    private final RecipeManager recipeManager;
    private final Thread serverThread = Thread.currentThread();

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

    public void execute(Runnable work) {
        work.run();
    }
}
