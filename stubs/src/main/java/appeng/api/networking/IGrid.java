// Stand-in for AE2's IGrid: a network of nodes with one instance of each grid service.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;

import java.util.Set;

import javax.annotation.Nullable;

public interface IGrid {
    /** The grid's instance of a service registered in GridServices, null where none is. */
    @Nullable
    <T> T getService(Class<T> serviceClass);

    Set<IGridNode> getNodes();

    default IStorageService getStorageService() {
        return getService(IStorageService.class);
    }

    /** Null until a crafting service is registered in GridServices. */
    @Nullable
    default ICraftingService getCraftingService() {
        return getService(ICraftingService.class);
    }
}
