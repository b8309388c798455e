// Stand-in for AE2's IManagedGridNode: the grid node a block entity owns and manages.
package appeng.api.networking;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    /** Makes the node in the level and joins the grid of any neighbouring node. */
    void create(Level level, BlockPos pos);

    void destroy();

    @Nullable
    IGridNode getNode();

    @Nullable
    IGrid getGrid();

    boolean isReady();

    boolean isActive();
}
