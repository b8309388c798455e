// Stand-in for Minecraft's Block: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class Block implements ItemLike {
    /** asItem: the block item made for this block, null (air) where there is none. */
    @Override
    public Item m_5456_() {
        return BlockItem.BY_BLOCK.get(this);
    }
}
