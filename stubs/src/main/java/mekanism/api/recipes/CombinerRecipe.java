// Stand-in for Mekanism's CombinerRecipe: a main and an extra item input to one item output.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class CombinerRecipe extends MekanismRecipe {
    private final ItemStackIngredient mainInput;
    private final ItemStackIngredient extraInput;
    private final ItemStack output;

    protected CombinerRecipe(ResourceLocation id, ItemStackIngredient mainInput, ItemStackIngredient extraInput, ItemStack output) {
        super(id, mainInput, extraInput);
        this.mainInput = mainInput;
        this.extraInput = extraInput;
        // This stub accepts an empty output, which Mekanism's constructor rejects.
        this.output = output.m_41777_();
    }

    public ItemStackIngredient getMainInput() {
        return mainInput;
    }

    public ItemStackIngredient getExtraInput() {
        return extraInput;
    }

    public ItemStack getOutput(ItemStack main, ItemStack extra) {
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
