// Stand-in for AE2's GridServices: the registered per-grid service classes, built for each new grid.
package appeng.api.networking;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;

public final class GridServices {
    private static final Map<Class<?>, Class<?>> SERVICES = new LinkedHashMap<>();

    static {
        register(IEnergyService.class, EnergyService.class);
        register(CraftingService.class, CraftingService.class);
        register(IStorageService.class, StorageService.class);
    }

    private GridServices() {
    }

    public static synchronized <T extends IGridService> void register(Class<T> publicInterface,
            Class<? extends T> implClass) {
        if (SERVICES.containsKey(publicInterface)) {
            throw new IllegalArgumentException("Grid service already registered: " + publicInterface.getName());
        }
        SERVICES.put(publicInterface, implClass);
    }

    /** One new instance of each registered service, built with the grid where it takes one. */
    public static synchronized Map<Class<?>, Object> createServices(IGrid grid) {
        Map<Class<?>, Object> services = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, Class<?>> entry : SERVICES.entrySet()) {
            try {
                Object service = null;
                for (Constructor<?> constructor : entry.getValue().getDeclaredConstructors()) {
                    constructor.setAccessible(true);
                    if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == IGrid.class) {
                        service = constructor.newInstance(grid);
                    } else if (constructor.getParameterCount() == 0 && service == null) {
                        service = constructor.newInstance();
                    }
                }
                services.put(entry.getKey(), service);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot create grid service " + entry.getValue().getName(), exception);
            }
        }
        return services;
    }
}
