// Stand-in for AE2's IAEItemFilter: what an inventory slot accepts.
package appeng.util.inv.filter;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

public interface IAEItemFilter {
    default boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
        return true;
    }
}
