// Stand-in for Mekanism's GasToGasRecipe: one gas to one gas (centrifuging).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.GasStackIngredient;
import net.minecraft.resources.ResourceLocation;

public abstract class GasToGasRecipe extends MekanismRecipe {
    private final GasStackIngredient input;
    private final GasStack output;

    protected GasToGasRecipe(ResourceLocation id, GasStackIngredient input, GasStack output) {
        super(id, input);
        this.input = input;
        // This stub accepts an empty gas output, which Mekanism rejects.
        this.output = output;
    }

    public boolean test(GasStack stack) {
        return input.test(stack);
    }

    public GasStackIngredient getInput() {
        return input;
    }

    public GasStack getOutput(GasStack input) {
        return output.copy();
    }

    public List<GasStack> getOutputDefinition() {
        return List.of(output.copy());
    }
}
