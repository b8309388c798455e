// Stand-in for AE2's InternalInventoryHost: told of every change of its inventories.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

public interface InternalInventoryHost {
    void saveChanges();

    void onChangeInventory(InternalInventory inv, int slot);

    boolean isClientSide();
}
