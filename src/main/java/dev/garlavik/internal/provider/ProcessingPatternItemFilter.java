/*
 * Inventory insert filter that admits only stacks matching one item. The shared INSTANCE gets
 * AE2's processing pattern item from a supplier on every check. forItem, visible only within the
 * package, builds a filter for a fixed item.
 */
package dev.garlavik.internal.provider;

import appeng.api.inventories.InternalInventory;
import appeng.core.definitions.AEItems;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ProcessingPatternItemFilter implements IAEItemFilter {
    /**
     * The supplier is called on each insert check, so the item is looked up at that point rather
     * than when the class loads.
     */
    public static final ProcessingPatternItemFilter INSTANCE = new ProcessingPatternItemFilter(
            () -> AEItems.PROCESSING_PATTERN.m_5456_()
    );
    private final Supplier<Item> processingPatternItem;

    private ProcessingPatternItemFilter(Supplier<Item> processingPatternItem) {
        this.processingPatternItem = Objects.requireNonNull(processingPatternItem, "processingPatternItem");
    }

    static ProcessingPatternItemFilter forItem(Item item) {
        Objects.requireNonNull(item, "item");
        return new ProcessingPatternItemFilter(() -> item);
    }

    @Override
    public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
        // The inventory and slot are ignored; only the stack is tested.
        return stack.m_150930_(this.processingPatternItem.get());
    }
}
