// Stand-in for Mekanism's PigmentStack: an amount of one pigment.
package mekanism.api.chemical.pigment;

import mekanism.api.chemical.ChemicalStack;

public final class PigmentStack extends ChemicalStack<Pigment> {
    /**
     * EMPTY holds a null pigment here, whereas Mekanism's EMPTY holds its registered empty
     * pigment.
     */
    public static final PigmentStack EMPTY = new PigmentStack((Pigment) null, 0);

    public PigmentStack(Pigment chemical, long amount) {
        super(chemical, amount);
    }

    public PigmentStack(PigmentStack stack, long amount) {
        super(stack.getType(), amount);
    }

    @Override
    public PigmentStack copy() {
        return new PigmentStack(this, getAmount());
    }
}
