// Stand-in for AE2's AENetworkBlockEntity: a block entity with one grid node, made on ready.
package appeng.blockentity.grid;

import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.me.helpers.ManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no node data in NBT, unlike AE2, whose network block entities save and load their node.
 */
public class AENetworkBlockEntity extends AEBaseBlockEntity implements IActionHost {
    private final IManagedGridNode mainNode = new ManagedGridNode();

    public AENetworkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public void onReady() {
        super.onReady();
        if (f_58857_ != null && !isClientSide()) {
            mainNode.create(f_58857_, m_58899_());
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        mainNode.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        mainNode.destroy();
    }
}
