// Stand-in for AE2's IGridServiceProvider: a per-grid service told of its grid's nodes.
package appeng.api.networking;

public interface IGridServiceProvider {
    default void addNode(IGridNode node) {
    }

    default void removeNode(IGridNode node) {
    }

    default void onServerStartTick() {
    }

    default void onServerEndTick() {
    }
}
