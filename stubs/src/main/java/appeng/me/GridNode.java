// Stand-in for AE2's GridNode: a node of one grid, with its owner's services.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import java.util.Map;

import javax.annotation.Nullable;

public class GridNode implements IGridNode {
    private final Map<Class<?>, Object> services;
    private Grid grid;

    public GridNode(Map<Class<?>, Object> services) {
        this.services = Map.copyOf(services);
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    /** Host: leaves its grid, if any, and joins the given one. */
    public void setGrid(@Nullable Grid grid) {
        if (this.grid != null) {
            this.grid.remove(this);
        }
        this.grid = grid;
        if (grid != null) {
            grid.add(this);
        }
    }

    @Override
    public boolean isActive() {
        return grid != null;
    }

    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }
}
