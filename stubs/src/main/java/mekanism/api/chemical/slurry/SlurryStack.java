// Stand-in for Mekanism's SlurryStack: an amount of one slurry.
package mekanism.api.chemical.slurry;

import mekanism.api.chemical.ChemicalStack;

public final class SlurryStack extends ChemicalStack<Slurry> {
    /**
     * EMPTY holds a null slurry here, whereas Mekanism's EMPTY holds its registered empty slurry.
     */
    public static final SlurryStack EMPTY = new SlurryStack((Slurry) null, 0);

    public SlurryStack(Slurry chemical, long amount) {
        super(chemical, amount);
    }

    public SlurryStack(SlurryStack stack, long amount) {
        super(stack.getType(), amount);
    }

    @Override
    public SlurryStack copy() {
        return new SlurryStack(this, getAmount());
    }
}
