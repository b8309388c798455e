// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockItem extends Item {
    /** Host: each block's item, as Block.asItem reads it. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** place: sets the block, applies the stack's BlockEntityTag and uses up one item. */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!level.m_7731_(pos, block.m_49966_(), 11)) {
            return InteractionResult.FAIL;
        }
        m_40582_(level, context.m_43723_(), pos, context.m_43722_());
        context.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /** updateCustomBlockEntityTag: merges the stack's BlockEntityTag into the placed block entity and loads it. */
    public static boolean m_40582_(Level level, @Nullable Player player, BlockPos pos, ItemStack stack) {
        CompoundTag tag = stack.m_41783_() == null ? null : stack.m_41783_().m_128469_("BlockEntityTag");
        BlockEntity blockEntity = level.m_7702_(pos);
        if (tag == null || tag.isEmpty() || blockEntity == null) {
            return false;
        }
        CompoundTag data = blockEntity.m_187482_();
        CompoundTag before = data.m_6426_();
        data.m_128391_(tag);
        if (data.equals(before)) {
            return false;
        }
        blockEntity.m_142466_(data);
        blockEntity.m_6596_();
        return true;
    }
}
