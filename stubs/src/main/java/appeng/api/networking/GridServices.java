// Stand-in for AE2's GridServices: the services each new grid gets its own instance of.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GridServices {
    private static final Map<Class<?>, Class<?>> SERVICES = new LinkedHashMap<>();

    static {
        register(IStorageService.class, StorageService.class);
        register(ICraftingService.class, CraftingService.class);
        register(IEnergyService.class, EnergyService.class);
    }

    private GridServices() {
    }

    /** A service implementation takes either no argument or the grid it serves. */
    public static synchronized <T extends IGridServiceProvider> void register(Class<? super T> publicInterface,
            Class<T> implClass) {
        if (SERVICES.putIfAbsent(publicInterface, implClass) != null) {
            throw new IllegalArgumentException("Service already registered: " + publicInterface);
        }
    }

    /** Host: one new instance of every registered service for the grid, by public interface. */
    public static synchronized Map<Class<?>, IGridServiceProvider> createServices(IGrid grid) {
        Map<Class<?>, IGridServiceProvider> services = new LinkedHashMap<>();
        SERVICES.forEach((api, impl) -> {
            try {
                Constructor<?> constructor = impl.getConstructors()[0];
                services.put(api, (IGridServiceProvider) (constructor.getParameterCount() == 0
                        ? constructor.newInstance() : constructor.newInstance(grid)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create grid service " + impl, e);
            }
        });
        return services;
    }
}
