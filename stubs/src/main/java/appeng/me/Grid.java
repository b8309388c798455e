// Stand-in for AE2's Grid: a grid with one instance of every registered service, ticked by the server.
package appeng.me;

import java.util.Map;

import appeng.api.networking.GridServices;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridService;
import appeng.api.networking.IGridServiceProvider;

public class Grid implements IGrid {
    private final Map<Class<?>, Object> services = GridServices.createServices(this);

    @Override
    public <T extends IGridService> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            throw new IllegalArgumentException("Service " + type.getName() + " is not registered");
        }
        return type.cast(service);
    }

    public void onServerStartTick() {
        for (Object service : services.values()) {
            if (service instanceof IGridServiceProvider provider) {
                provider.onServerStartTick();
            }
        }
    }

    public void onServerEndTick() {
        for (Object service : services.values()) {
            if (service instanceof IGridServiceProvider provider) {
                provider.onServerEndTick();
            }
        }
    }
}
