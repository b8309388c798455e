// Stand-in for AE2's IGridServiceProvider: a per-grid service's server-tick calls.
package appeng.api.networking;

public interface IGridServiceProvider {
    default void onServerStartTick() {
    }

    default void onServerEndTick() {
    }
}
