// Stand-in for Minecraft's Item: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** Forge: whether a crafting use leaves an item behind. */
    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Item craftingRemainingItem;

        /** Host: the item a crafting use leaves behind. */
        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }
    }
}
