// Stand-in for AE2's AppEngInternalInventory: filtered slots with a per-slot limit that tell their host of changes.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class AppEngInternalInventory implements InternalInventory {
    @Nullable
    private final InternalInventoryHost host;
    private final ItemStack[] stacks;
    private final int maxStack;
    @Nullable
    private final IAEItemFilter filter;

    public AppEngInternalInventory(@Nullable InternalInventoryHost host, int size, int maxStack,
            @Nullable IAEItemFilter filter) {
        this.host = host;
        this.stacks = new ItemStack[size];
        this.maxStack = maxStack;
        this.filter = filter;
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack;
        if (host != null && !host.isClientSide()) {
            host.onChangeInventory(this, slot);
            host.saveChanges();
        }
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter == null || filter.allowInsert(this, slot, stack);
    }

    /** Saves the non-empty slots as a list under the name, each with its "Slot". */
    public void writeToNBT(CompoundTag data, String name) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (!stacks[slot].m_41619_()) {
                CompoundTag item = stacks[slot].m_41739_(new CompoundTag());
                item.m_128405_("Slot", slot);
                items.add(item);
            }
        }
        data.m_128365_(name, items);
    }

    /** Loads what writeToNBT saved, slot by slot; nothing changes where the name is absent. */
    public void readFromNBT(CompoundTag data, String name) {
        if (!data.m_128441_(name)) {
            return;
        }
        ItemStack[] loaded = new ItemStack[stacks.length];
        Arrays.fill(loaded, ItemStack.f_41583_);
        for (Tag entry : data.m_128437_(name, Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) entry;
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.length) {
                loaded[slot] = ItemStack.m_41712_(item);
            }
        }
        for (int slot = 0; slot < stacks.length; slot++) {
            setItemDirect(slot, loaded[slot]);
        }
    }
}
