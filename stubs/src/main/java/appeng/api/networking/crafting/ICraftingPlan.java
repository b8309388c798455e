// Stand-in for AE2's ICraftingPlan: a calculated job (its output, the items it uses, how often each pattern runs).
package appeng.api.networking.crafting;

import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

public interface ICraftingPlan {
    GenericStack finalOutput();

    KeyCounter usedItems();

    Map<IPatternDetails, Long> patternTimes();
}
