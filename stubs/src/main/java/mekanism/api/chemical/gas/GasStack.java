// Stand-in for Mekanism's GasStack: an amount of one gas.
package mekanism.api.chemical.gas;

import mekanism.api.chemical.ChemicalStack;

public final class GasStack extends ChemicalStack<Gas> {
    /**
     * EMPTY holds a null gas in this stub, whereas Mekanism's EMPTY holds its registered empty
     * gas.
     */
    public static final GasStack EMPTY = new GasStack((Gas) null, 0);

    public GasStack(Gas chemical, long amount) {
        super(chemical, amount);
    }

    public GasStack(GasStack stack, long amount) {
        super(stack.getType(), amount);
    }

    @Override
    public GasStack copy() {
        return new GasStack(this, getAmount());
    }
}
