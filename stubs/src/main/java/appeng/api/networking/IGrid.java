// Stand-in for AE2's IGrid: a grid's services.
package appeng.api.networking;

import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    /** Throws IllegalArgumentException for a service that no one registered. */
    <T extends IGridService> T getService(Class<T> type);

    default IStorageService getStorageService() {
        return getService(IStorageService.class);
    }
}
