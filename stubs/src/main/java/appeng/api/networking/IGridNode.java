// Stand-in for AE2's IGridNode: a node in a grid, offering its owner's services.
package appeng.api.networking;

import javax.annotation.Nullable;

public interface IGridNode {
    IGrid getGrid();

    boolean isActive();

    @Nullable
    <T> T getService(Class<T> serviceClass);
}
