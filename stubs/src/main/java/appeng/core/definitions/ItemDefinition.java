// Stand-in for AE2's ItemDefinition: a registered AE2 item.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemDefinition<T extends Item> implements ItemLike {
    private final ResourceLocation id;
    private final T item;

    public ItemDefinition(ResourceLocation id, T item) {
        this.id = id;
        this.item = item;
        // Registers now; AE2 registers its items in registry events.
        ForgeRegistries.ITEMS.register(id, item);
    }

    @Override
    public T m_5456_() {
        return item;
    }
}
