// Stand-in for AE2's AEItems: only the items this mod uses.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    public static final ItemDefinition<Item> PROCESSING_PATTERN = new ItemDefinition<>(
            ResourceLocation.fromNamespaceAndPath("ae2", "processing_pattern"), new Item(new Item.Properties()));

    private AEItems() {
    }
}
