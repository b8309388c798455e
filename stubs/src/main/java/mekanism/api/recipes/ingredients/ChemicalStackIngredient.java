// Stand-in for Mekanism's ChemicalStackIngredient: a chemical input of a Mekanism recipe, one interface per form.
package mekanism.api.recipes.ingredients;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.infuse.InfuseType;
import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.chemical.slurry.Slurry;
import mekanism.api.chemical.slurry.SlurryStack;

public interface ChemicalStackIngredient<CHEMICAL extends Chemical<CHEMICAL>, STACK extends ChemicalStack<CHEMICAL>>
        extends InputIngredient<STACK> {
    interface GasStackIngredient extends ChemicalStackIngredient<Gas, GasStack> {
    }

    interface InfusionStackIngredient extends ChemicalStackIngredient<InfuseType, InfusionStack> {
    }

    interface PigmentStackIngredient extends ChemicalStackIngredient<Pigment, PigmentStack> {
    }

    interface SlurryStackIngredient extends ChemicalStackIngredient<Slurry, SlurryStack> {
    }
}
