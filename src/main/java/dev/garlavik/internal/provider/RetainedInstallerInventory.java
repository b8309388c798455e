/*
 * Holds four single-item slots inside an AE2 internal inventory, filters insertions through a
 * caller-supplied predicate, and converts the slot contents to and from an NBT list. Callers read
 * the first N slots with activeStacks, collect the stored contents with drops, and persist them
 * with save and load. load validates the whole list before it writes any slot, so a rejected list
 * leaves the current contents untouched.
 */
package dev.garlavik.internal.provider;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class RetainedInstallerInventory {
    public static final int SLOT_COUNT = 4;

    private final AppEngInternalInventory inventory;

    public RetainedInstallerInventory(
            InternalInventoryHost host,
            BiPredicate<Integer, ItemStack> canInsert
    ) {
        Objects.requireNonNull(canInsert);
        // The third argument 1 pairs with the rule in load that each stack's m_41613_ be exactly
        // 1. The anonymous filter adapts the slot/stack predicate to AE2's insert filter, so an
        // insertion is accepted only where canInsert returns true.
        this.inventory = new AppEngInternalInventory(
                host,
                SLOT_COUNT,
                1,
                new IAEItemFilter() {
                    @Override
                    public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
                        return canInsert.test(slot, stack);
                    }
                }
        );
    }

    public InternalInventory inventory() {
        return inventory;
    }

    /**
     * Returns the first activeSlots slots in order, with no filtering, as an unmodifiable list.
     * activeSlots must be 1 to SLOT_COUNT, so 2 yields slots 0 and 1, while 0 or 5 throws.
     */
    public List<ItemStack> activeStacks(int activeSlots) {
        if (activeSlots < 1 || activeSlots > SLOT_COUNT) {
            throw new IllegalArgumentException("Active Installer slots out of range");
        }
        List<ItemStack> stacks = new ArrayList<>(activeSlots);
        for (int slot = 0; slot < activeSlots; slot++) {
            stacks.add(this.inventory.getStackInSlot(slot));
        }
        return List.copyOf(stacks);
    }

    /**
     * Unlike activeStacks, this covers all four slots, skips stacks for which m_41619_ is true,
     * and adds each remaining stack's m_41777_ result. The returned list is mutable.
     */
    public List<ItemStack> drops() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                stacks.add(stack.m_41777_());
            }
        }
        return stacks;
    }

    public void clear() {
        this.inventory.clear();
    }

    /**
     * Writes one compound for each slot that passes the m_41619_ check and tags it with its Slot
     * index so positions survive gaps: items in slots 0 and 2 give two entries, with Slot 0 and
     * Slot 2.
     */
    public ListTag save() {
        ListTag entries = new ListTag();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (stack.m_41619_()) {
                continue;
            }
            CompoundTag entry = stack.m_41739_(new CompoundTag());
            entry.m_128405_("Slot", slot);
            entries.add(entry);
        }
        return entries;
    }

    public void load(ListTag entries) {
        if (entries.size() > SLOT_COUNT) {
            throw new IllegalArgumentException("Too many Installer entries");
        }
        // Slots not named in the list stay f_41583_ and are still written by the final loop, so a
        // load replaces every slot, not only the listed ones.
        ItemStack[] parsed = new ItemStack[SLOT_COUNT];
        Arrays.fill(parsed, ItemStack.f_41583_);
        HashSet<Integer> seen = new HashSet<>();
        for (int index = 0; index < entries.size(); index++) {
            if (!(entries.get(index) instanceof CompoundTag entry)) {
                throw new IllegalArgumentException("Invalid Installer entry type");
            }
            int slot = entry.m_128451_("Slot");
            ItemStack stack = ItemStack.m_41712_(entry);
            // An entry is rejected if Slot is missing or not an int tag, lies outside 0..3, or
            // repeats an earlier slot (seen.add returns false on a duplicate). It is also rejected
            // if its stack fails m_41619_ or has an m_41613_ other than 1; slot is read above but
            // used only after this check.
            if (!entry.m_128425_("Slot", Tag.TAG_INT)
                    || slot < 0
                    || slot >= SLOT_COUNT
                    || !seen.add(slot)
                    || stack.m_41619_()
                    || stack.m_41613_() != 1
            ) {
                throw new IllegalArgumentException("Invalid retained Installer entry");
            }
            parsed[slot] = stack;
        }

        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            this.inventory.setItemDirect(slot, parsed[slot]);
        }
    }
}
