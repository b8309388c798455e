// Stand-in for AE2's InternalInventory: slots of item stacks.
package appeng.api.inventories;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface InternalInventory extends Iterable<ItemStack> {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Sets the slot without checking the filter. */
    void setItemDirect(int slot, ItemStack stack);

    default void clear() {
        for (int slot = 0; slot < size(); slot++) {
            setItemDirect(slot, ItemStack.f_41583_);
        }
    }

    /** The non-empty stacks. */
    @Override
    default Iterator<ItemStack> iterator() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < size(); slot++) {
            if (!getStackInSlot(slot).m_41619_()) {
                stacks.add(getStackInSlot(slot));
            }
        }
        return stacks.iterator();
    }

    /** This inventory seen as a vanilla Container, for menu slots. */
    default Container toContainer() {
        InternalInventory inventory = this;
        return new Container() {
            @Override
            public ItemStack m_8020_(int slot) {
                return inventory.getStackInSlot(slot);
            }

            @Override
            public void m_6836_(int slot, ItemStack stack) {
                inventory.setItemDirect(slot, stack);
            }
        };
    }
}
