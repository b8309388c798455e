// Stand-in for Mekanism's ChemicalChemicalToChemicalRecipe: two chemical inputs, taken in either order, to one chemical output.
package mekanism.api.recipes.chemical;

import java.util.List;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import net.minecraft.resources.ResourceLocation;

public abstract class ChemicalChemicalToChemicalRecipe<CHEMICAL extends Chemical<CHEMICAL>, STACK extends ChemicalStack<CHEMICAL>,
        INGREDIENT extends ChemicalStackIngredient<CHEMICAL, STACK>> extends MekanismRecipe {
    private final INGREDIENT leftInput;
    private final INGREDIENT rightInput;
    private final STACK output;

    protected ChemicalChemicalToChemicalRecipe(ResourceLocation id, INGREDIENT leftInput, INGREDIENT rightInput, STACK output) {
        super(id, leftInput, rightInput);
        this.leftInput = leftInput;
        this.rightInput = rightInput;
        // This stub accepts an empty output, which Mekanism's constructor rejects.
        this.output = output;
    }

    public boolean test(STACK first, STACK second) {
        return leftInput.test(first) && rightInput.test(second) || rightInput.test(first) && leftInput.test(second);
    }

    public INGREDIENT getLeftInput() {
        return leftInput;
    }

    public INGREDIENT getRightInput() {
        return rightInput;
    }

    @SuppressWarnings("unchecked")
    public STACK getOutput(STACK first, STACK second) {
        return (STACK) output.copy();
    }

    @SuppressWarnings("unchecked")
    public List<STACK> getOutputDefinition() {
        return List.of((STACK) output.copy());
    }
}
