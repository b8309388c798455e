// Stand-in for Minecraft's Level: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public class Level {
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final RecipeManager recipeManager;

    public Level(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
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
