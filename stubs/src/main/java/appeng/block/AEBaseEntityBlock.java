// Stand-in for AE2's AEBaseEntityBlock: a block bound to its block entity type and tickers; use reaches onActivated and removal drops the block entity's additional drops.
package appeng.block;

import appeng.blockentity.AEBaseBlockEntity;
import appeng.util.Platform;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends Block implements EntityBlock {
    private Class<T> blockEntityClass;
    private BlockEntityType<T> blockEntityType;
    @Nullable
    private BlockEntityTicker<T> clientTicker;
    @Nullable
    private BlockEntityTicker<T> serverTicker;

    protected AEBaseEntityBlock(Properties props) {
        super(props);
    }

    /**
     * Only destroy time is set in this stub; AE2's metal block properties also give these blocks a
     * metal sound.
     */
    protected static Properties metalProps() {
        return Properties.m_284310_().m_60978_(2.2F);
    }

    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> blockEntityType,
            @Nullable BlockEntityTicker<T> clientTicker, @Nullable BlockEntityTicker<T> serverTicker) {
        this.blockEntityClass = blockEntityClass;
        this.blockEntityType = blockEntityType;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    @Nullable
    public T getBlockEntity(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntityClass != null && blockEntityClass.isInstance(blockEntity) ? blockEntityClass.cast(blockEntity) : null;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return blockEntityType == null ? null : blockEntityType.m_155264_(pos, state);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityTicker<E> m_142354_(Level level, BlockState state, BlockEntityType<E> type) {
        if (type != blockEntityType) {
            return null;
        }
        return (BlockEntityTicker<E>) (level.m_5776_() ? clientTicker : serverTicker);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        ItemStack heldItem = player.m_21120_(hand);
        return onActivated(level, pos, player, hand, heldItem.m_41619_() ? null : heldItem, hit);
    }

    public InteractionResult onActivated(Level level, BlockPos pos, Player player, InteractionHand hand,
            @Nullable ItemStack heldItem, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** A replaced block drops its block entity's additional drops, which are then cleared out of it. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!newState.m_60713_(this)) {
            T blockEntity = getBlockEntity(level, pos);
            if (blockEntity != null) {
                List<ItemStack> drops = new ArrayList<>();
                blockEntity.addAdditionalDrops(level, pos, drops);
                blockEntity.m_6211_();
                Platform.spawnDrops(level, pos, drops);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
