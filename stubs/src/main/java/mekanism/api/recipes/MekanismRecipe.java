// Stand-in for Mekanism's MekanismRecipe: the base of its recipes, with the id and the inputs that can leave one incomplete.
package mekanism.api.recipes;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mekanism.api.recipes.ingredients.InputIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

public abstract class MekanismRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final List<InputIngredient<?>> inputs;

    protected MekanismRecipe(ResourceLocation id, InputIngredient<?>... inputs) {
        this.id = Objects.requireNonNull(id, "id");
        this.inputs = Arrays.stream(inputs).filter(Objects::nonNull).toList();
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    /** isIncomplete: an input that nothing can match. */
    @Override
    public boolean m_142505_() {
        return inputs.stream().anyMatch(InputIngredient::hasNoMatchingInstances);
    }

    /** getResultItem: empty for the recipes that make no item. */
    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return ItemStack.f_41583_;
    }
}
