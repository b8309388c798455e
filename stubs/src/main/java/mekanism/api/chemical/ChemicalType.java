// Stand-in for Mekanism's ChemicalType: the four chemical forms, named as their JSON keys name them.
package mekanism.api.chemical;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

public enum ChemicalType {
    GAS("gas"),
    INFUSION("infuse_type"),
    PIGMENT("pigment"),
    SLURRY("slurry");

    private final String name;

    ChemicalType(String name) {
        this.name = name;
    }

    /** getSerializedName */
    public String m_7912_() {
        return name;
    }

    public static ChemicalType getTypeFor(ChemicalStack<?> stack) {
        // Any other stack, null included, counts as slurry here, while Mekanism throws
        // IllegalStateException for an unknown type.
        return stack instanceof GasStack ? GAS : stack instanceof InfusionStack ? INFUSION
                : stack instanceof PigmentStack ? PIGMENT : SLURRY;
    }

    public static ChemicalType getTypeFor(ChemicalStackIngredient<?, ?> ingredient) {
        return ingredient instanceof ChemicalStackIngredient.GasStackIngredient ? GAS
                : ingredient instanceof ChemicalStackIngredient.InfusionStackIngredient ? INFUSION
                : ingredient instanceof ChemicalStackIngredient.PigmentStackIngredient ? PIGMENT : SLURRY;
    }
}
