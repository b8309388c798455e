// Stand-in for Mekanism's FluidSlurryToSlurryRecipe: a fluid and a slurry to one slurry (washing).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.slurry.SlurryStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient.SlurryStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

public abstract class FluidSlurryToSlurryRecipe extends MekanismRecipe {
    private final FluidStackIngredient fluidInput;
    private final SlurryStackIngredient chemicalInput;
    private final SlurryStack output;

    protected FluidSlurryToSlurryRecipe(ResourceLocation id, FluidStackIngredient fluidInput, SlurryStackIngredient chemicalInput,
            SlurryStack output) {
        super(id, fluidInput, chemicalInput);
        this.fluidInput = fluidInput;
        this.chemicalInput = chemicalInput;
        // This stub accepts an empty slurry output, which Mekanism's constructor rejects.
        this.output = output;
    }

    public boolean test(FluidStack fluid, SlurryStack slurry) {
        return fluidInput.test(fluid) && chemicalInput.test(slurry);
    }

    public FluidStackIngredient getFluidInput() {
        return fluidInput;
    }

    public SlurryStackIngredient getChemicalInput() {
        return chemicalInput;
    }

    public SlurryStack getOutput(FluidStack fluid, SlurryStack slurry) {
        return output.copy();
    }

    public List<SlurryStack> getOutputDefinition() {
        return List.of(output.copy());
    }
}
