// Stand-in for AE2's ICraftingProvider: a grid node service offering patterns and taking their inputs.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;

import java.util.List;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Asks the node's grid to re-read this provider's patterns. */
    static void requestUpdate(IManagedGridNode managedNode) {
        IGridNode node = managedNode.getNode();
        if (node != null && node.getGrid() != null && node.getGrid().getCraftingService() != null) {
            node.getGrid().getCraftingService().refreshNodeCraftingProvider(node);
        }
    }
}
