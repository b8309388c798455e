// Stand-in for Mekanism's ChemicalCrystallizerRecipe: one chemical of any form to one item.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalType;
import mekanism.api.chemical.merged.BoxedChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class ChemicalCrystallizerRecipe extends MekanismRecipe {
    private final ChemicalStackIngredient<?, ?> input;
    private final ChemicalType chemicalType;
    private final ItemStack output;

    protected ChemicalCrystallizerRecipe(ResourceLocation id, ChemicalStackIngredient<?, ?> input, ItemStack output) {
        super(id, input);
        this.input = input;
        this.chemicalType = ChemicalType.getTypeFor(input);
        // This stub accepts an empty output, which Mekanism's constructor rejects with an
        // IllegalArgumentException.
        this.output = output.m_41777_();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean test(ChemicalStack<?> stack) {
        return ChemicalType.getTypeFor(stack) == chemicalType && ((ChemicalStackIngredient) input).test(stack);
    }

    public boolean test(BoxedChemicalStack stack) {
        return stack.getChemicalType() == chemicalType && test(stack.getChemicalStack());
    }

    public ChemicalStackIngredient<?, ?> getInput() {
        return input;
    }

    public ItemStack getOutput(BoxedChemicalStack input) {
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
