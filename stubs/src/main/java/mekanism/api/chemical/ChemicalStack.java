// Stand-in for Mekanism's ChemicalStack: an amount of one chemical, equal when chemical and amount are.
package mekanism.api.chemical;

import java.util.Objects;

import javax.annotation.Nullable;

public abstract class ChemicalStack<CHEMICAL extends Chemical<CHEMICAL>> {
    @Nullable
    private final CHEMICAL chemical;
    private long amount;

    protected ChemicalStack(@Nullable CHEMICAL chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    /** The chemical, null for an empty stack made without one. */
    public CHEMICAL getType() {
        // An empty stack here gives its stored chemical or null; Mekanism gives the empty chemical
        // of the type, never null.
        return chemical;
    }

    public boolean isEmpty() {
        return chemical == null || amount <= 0;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public abstract ChemicalStack<CHEMICAL> copy();

    public boolean isTypeEqual(ChemicalStack<CHEMICAL> other) {
        return other != null && getClass() == other.getClass() && chemical == other.chemical;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChemicalStack<?> stack && getClass() == stack.getClass()
                && chemical == stack.chemical && getAmount() == stack.getAmount();
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(chemical) + Long.hashCode(getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " " + chemical;
    }
}
