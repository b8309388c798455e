// Stand-in for AE2's ICraftingInventory: only the members this mod calls.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface ICraftingInventory {
    void insert(AEKey what, long amount, Actionable mode);

    /** Returns how much was (or, simulated, would be) taken. */
    long extract(AEKey what, long amount, Actionable mode);
}
