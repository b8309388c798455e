// Stand-in for Minecraft's Item: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** Forge: whether a crafting use leaves an item behind; none of the host's items does. */
    public boolean hasCraftingRemainingItem() {
        return false;
    }

    public static class Properties {
        private int maxStackSize = 64;
    }
}
