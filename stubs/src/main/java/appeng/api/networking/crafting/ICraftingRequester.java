// Stand-in for AE2's ICraftingRequester: the machine that asked for a job and takes its output.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.crafting.CraftingLink;

public interface ICraftingRequester {
    /** Returns how much was (or, simulated, would be) taken. */
    long insertCraftedItems(CraftingLink link, AEKey what, long amount, Actionable mode);
}
