// Stand-in for Mekanism's ItemStackToItemStackRecipe: one item input to one item output (enriching, crushing, smelting).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class ItemStackToItemStackRecipe extends MekanismRecipe {
    private final ItemStackIngredient input;
    private final ItemStack output;

    protected ItemStackToItemStackRecipe(ResourceLocation id, ItemStackIngredient input, ItemStack output) {
        super(id, input);
        this.input = input;
        // This stub accepts an empty output, which Mekanism's constructor rejects.
        this.output = output.m_41777_();
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    public ItemStack getOutput(ItemStack input) {
        return output.m_41777_();
    }

    public List<ItemStack> getOutputDefinition() {
        return List.of(output.m_41777_());
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return output.m_41777_();
    }
}
