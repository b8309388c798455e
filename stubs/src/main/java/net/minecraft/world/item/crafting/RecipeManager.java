// Stand-in for Minecraft's RecipeManager: the loaded recipes by id, only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private Map<ResourceLocation, Recipe<?>> recipes = Map.of();

    /** Host: the recipes of a data load, replacing the earlier ones. */
    public void replaceRecipes(Collection<? extends Recipe<?>> loaded) {
        Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();
        loaded.forEach(recipe -> byId.put(recipe.m_6423_(), recipe));
        recipes = byId;
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    /** getAllRecipesFor */
    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        return recipes.values().stream().filter(recipe -> recipe.m_6671_() == type).map(recipe -> (T) recipe).toList();
    }
}
