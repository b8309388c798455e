// Stand-in for Minecraft's BlockPosArgument: three whole block coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<BlockPos> {
    /** blockPos */
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** getLoadedBlockPos: the stand-in level is loaded everywhere. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, BlockPos.class);
    }

    @Override
    public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        // Only plain integers are read, unlike Minecraft, which also takes relative ~ and local ^
        // coordinates.
        int x = reader.readInt();
        int[] yz = new int[2];
        for (int i = 0; i < 2; i++) {
            if (!reader.canRead() || reader.peek() != ' ') {
                throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
            }
            reader.skip();
            yz[i] = reader.readInt();
        }
        return new BlockPos(x, yz[0], yz[1]);
    }
}
