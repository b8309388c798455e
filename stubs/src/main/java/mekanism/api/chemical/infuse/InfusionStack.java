// Stand-in for Mekanism's InfusionStack: an amount of one infuse type (the infusion chemical).
package mekanism.api.chemical.infuse;

import mekanism.api.chemical.ChemicalStack;

public final class InfusionStack extends ChemicalStack<InfuseType> {
    public static final InfusionStack EMPTY = new InfusionStack((InfuseType) null, 0);

    public InfusionStack(InfuseType chemical, long amount) {
        super(chemical, amount);
    }

    public InfusionStack(InfusionStack stack, long amount) {
        super(stack.getType(), amount);
    }

    @Override
    public InfusionStack copy() {
        return new InfusionStack(this, getAmount());
    }
}
