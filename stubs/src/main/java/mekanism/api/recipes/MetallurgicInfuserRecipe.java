// Stand-in for Mekanism's MetallurgicInfuserRecipe: one item and one infusion to one item.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.InfusionStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class MetallurgicInfuserRecipe extends MekanismRecipe {
    private final ItemStackIngredient itemInput;
    private final InfusionStackIngredient chemicalInput;
    private final ItemStack output;

    protected MetallurgicInfuserRecipe(ResourceLocation id, ItemStackIngredient itemInput, InfusionStackIngredient chemicalInput,
            ItemStack output) {
        super(id, itemInput, chemicalInput);
        this.itemInput = itemInput;
        this.chemicalInput = chemicalInput;
        // This stub accepts an empty item output, which Mekanism's constructor rejects with an
        // IllegalArgumentException.
        this.output = output.m_41777_();
    }

    public boolean test(ItemStack item, InfusionStack infusion) {
        return itemInput.test(item) && chemicalInput.test(infusion);
    }

    public ItemStackIngredient getItemInput() {
        return itemInput;
    }

    public InfusionStackIngredient getChemicalInput() {
        return chemicalInput;
    }

    public ItemStack getOutput(ItemStack item, InfusionStack infusion) {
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
