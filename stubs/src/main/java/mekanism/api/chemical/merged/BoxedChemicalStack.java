// Stand-in for Mekanism's BoxedChemicalStack: a chemical stack of any form with its form.
package mekanism.api.chemical.merged;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalType;

public final class BoxedChemicalStack {
    private final ChemicalType chemicalType;
    private final ChemicalStack<?> chemicalStack;

    private BoxedChemicalStack(ChemicalType chemicalType, ChemicalStack<?> chemicalStack) {
        this.chemicalType = chemicalType;
        this.chemicalStack = chemicalStack;
    }

    public static BoxedChemicalStack box(ChemicalStack<?> stack) {
        return new BoxedChemicalStack(ChemicalType.getTypeFor(stack), stack);
    }

    public ChemicalType getChemicalType() {
        return chemicalType;
    }

    public ChemicalStack<?> getChemicalStack() {
        return chemicalStack;
    }
}
