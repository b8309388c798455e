// Stand-in for Minecraft's BlockPlaceContext: where a player places a block item.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    @Nullable
    private final Player player;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hit = hit;
    }

    /** getLevel */
    public Level m_43725_() {
        return level;
    }

    /** getPlayer */
    @Nullable
    public Player m_43723_() {
        return player;
    }

    /** getItemInHand */
    public ItemStack m_43722_() {
        return stack;
    }

    /** getClickedPos: the aimed position itself, which the stand-in treats as replaceable. */
    public BlockPos m_8083_() {
        return hit.m_82425_();
    }
}
