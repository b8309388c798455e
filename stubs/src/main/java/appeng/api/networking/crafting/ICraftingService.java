// Stand-in for AE2's ICraftingService: only the provider refresh that ICraftingProvider requests.
package appeng.api.networking.crafting;

import appeng.api.networking.IGridNode;

public interface ICraftingService {
    /** Re-reads the patterns of the node's crafting provider. */
    void refreshNodeCraftingProvider(IGridNode node);
}
