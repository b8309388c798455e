// Stand-in for Minecraft's ServerPlayerGameMode: a player breaking a block, as the server does it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** destroyBlock: the block is removed first (its onRemove runs), then it drops its loot with the removed block entity. */
    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        BlockEntity blockEntity = level.m_7702_(pos);
        if (state.m_60713_(Blocks.f_50016_) || !level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) {
            return false;
        }
        Block.m_49881_(state, level, pos, blockEntity);
        return true;
    }
}
