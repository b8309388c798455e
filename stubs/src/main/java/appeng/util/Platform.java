// Stand-in for AE2's Platform: only the members this mod calls.
package appeng.util;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class Platform {
    private Platform() {
    }

    /** Drops the stacks at the position as item entities (on the server only). */
    public static void spawnDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        if (!level.m_5776_()) {
            drops.forEach(stack -> Block.m_49840_(level, pos, stack));
        }
    }
}
