// Stand-in for AE2's ManagedGridNode: makes its node when the owner is ready; nodes next to each other share one grid.
package appeng.me.helpers;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.me.Grid;
import appeng.me.GridNode;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class ManagedGridNode implements IManagedGridNode {
    private final Set<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    @Nullable
    private GridNode node;

    @Override
    public IManagedGridNode setFlags(GridFlags... flags) {
        this.flags.clear();
        this.flags.addAll(List.of(flags));
        return this;
    }

    @Override
    public <T> IManagedGridNode addService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
        return this;
    }

    @Override
    public void create(Level level, BlockPos pos) {
        if (node != null) {
            return;
        }
        node = new GridNode(services);
        Grid grid = null;
        for (int[] d : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
            if (level.m_7702_(pos.m_7918_(d[0], d[1], d[2])) instanceof AENetworkBlockEntity neighbour
                    && neighbour.getMainNode().getNode() != null) {
                Grid other = (Grid) neighbour.getMainNode().getGrid();
                if (grid == null) {
                    grid = other;
                } else if (other != grid) {
                    for (IGridNode moved : List.copyOf(other.getNodes())) {
                        ((GridNode) moved).setGrid(grid);
                    }
                }
            }
        }
        node.setGrid(grid != null ? grid : new Grid());
    }

    @Override
    public void destroy() {
        if (node != null) {
            node.setGrid(null);
            node = null;
        }
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return node;
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public boolean isReady() {
        return node != null;
    }

    /**
     * Active here means only joined to a grid; AE2 also requires power and, where needed, a
     * channel.
     */
    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }
}
