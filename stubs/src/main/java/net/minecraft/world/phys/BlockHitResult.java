// Stand-in for Minecraft's BlockHitResult: the block a player aims at.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final BlockPos pos;

    /** Host: a hit on the given block. */
    public BlockHitResult(BlockPos pos) {
        this.pos = pos;
    }

    /** getBlockPos */
    public BlockPos m_82425_() {
        return pos;
    }
}
