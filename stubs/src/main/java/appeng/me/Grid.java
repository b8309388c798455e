// Stand-in for AE2's Grid: its nodes and one instance of each registered grid service.
package appeng.me;

import appeng.api.networking.GridServices;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridServiceProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

public class Grid implements IGrid {
    private final Set<IGridNode> nodes = new LinkedHashSet<>();
    private final Map<Class<?>, IGridServiceProvider> services = GridServices.createServices(this);

    /** AE2's tick handler: every grid made and not yet collected. */
    private static final Set<Grid> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public Grid() {
        LIVE.add(this);
    }

    /** Host: the live grids, which the server tick ticks. */
    public static List<Grid> live() {
        synchronized (LIVE) {
            return List.copyOf(LIVE);
        }
    }

    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    @Override
    public Set<IGridNode> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    /** Host: every service's start-of-tick work. */
    public void onServerStartTick() {
        services.values().forEach(IGridServiceProvider::onServerStartTick);
    }

    /** Host: every service's end-of-tick work. */
    public void onServerEndTick() {
        services.values().forEach(IGridServiceProvider::onServerEndTick);
    }

    /** Host: called by GridNode.setGrid. */
    void add(GridNode node) {
        if (nodes.add(node)) {
            services.values().forEach(service -> service.addNode(node));
        }
    }

    void remove(GridNode node) {
        if (nodes.remove(node)) {
            services.values().forEach(service -> service.removeNode(node));
        }
    }
}
