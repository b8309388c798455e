// Stand-in for Minecraft's Level: only the members this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;

public class Level {
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final RecipeManager recipeManager;
    @Nullable
    private MinecraftServer server;

    public Level(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    /** A server level: the server's recipes. */
    public Level(MinecraftServer server) {
        this(server.m_129894_());
        this.server = server;
    }

    /** getServer: null on a client level. */
    @Nullable
    public MinecraftServer m_7654_() {
        return server;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getRecipeManager */
    public RecipeManager m_7465_() {
        return recipeManager;
    }
}
