// Stand-in for Minecraft's Container: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    default void m_6596_() {
    }

    /** getMaxStackSize */
    default int m_6893_() {
        return 64;
    }

    /** removeItem: splits up to amount off the slot's stack. */
    default ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        int taken = Math.min(amount, stack.m_41613_());
        ItemStack result = stack.m_255036_(taken);
        ItemStack rest = stack.m_255036_(stack.m_41613_() - taken);
        m_6836_(slot, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        m_6596_();
        return result;
    }
}
