/*
 * Checks in one test what the mod's registry, common setup and creative tab handlers produce. For
 * the normal and the creative variant in turn, it checks that the registered block, item and block
 * entity type share one id. It also checks that a new block entity has that type, the matching
 * creative flag, a ticker and the block's item. It then checks the provider binding menu type and
 * posts the tab contents event for every tab to see where the items go.
 */
package dev.garlavik.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;


import dev.garlavik.GameHost;
import dev.garlavik.block.SingularPatternProviderBlock;
import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Registry events, common setup and the creative tab event. */
class ContentTest {
    @Test
    void registersBindsBothBlocksAndFillsOnlyTheFunctionalBlocksTab() {
        GameHost.start();
        // A level over a bare server with an empty RecipeManager is all the ticker lookup below
        // needs.
        Level level = new Level(new MinecraftServer(new RecipeManager()));
        // false is checked first and then true; the path of the id picks the normal or the
        // creative registration.
        for (boolean creative : new boolean[] {false, true}) {
            String path = creative ? "creative_singular_pattern_provider" : "singular_pattern_provider";
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(GameHost.MOD_ID, path);
            var block = (SingularPatternProviderBlock) ForgeRegistries.BLOCKS.getValue(id);
            Item item = ForgeRegistries.ITEMS.getValue(id);
            BlockEntityType<?> type = ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id);
            assertSame(creative ? GarlaVikContent.CREATIVE_SINGULAR_PATTERN_PROVIDER.get()
                    : GarlaVikContent.SINGULAR_PATTERN_PROVIDER.get(), block);
            // The item the block reports must be the very item registered under the same id.
            assertSame(item, block.m_5456_());
            // Common setup bound each block to its own type, its server ticker and its item.
            var blockEntity = (SingularPatternProviderBlockEntity) block.m_142194_(new BlockPos(0, 0, 0), block.m_49966_());
            assertSame(type, blockEntity.m_58903_());
            // The creative flag on the block entity follows the block it came from.
            assertEquals(creative, blockEntity.isCreative());
            // A non-null ticker for the block entity's own type shows the server ticker was bound.
            assertNotNull(block.m_142354_(level, block.m_49966_(), blockEntity.m_58903_()));
            assertSame(item, blockEntity.getItemFromBlockEntity());
        }
        assertSame(GarlaVikContent.PROVIDER_BINDING_MENU.get(), ForgeRegistries.MENU_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath(GameHost.MOD_ID, "provider_binding")));

        // Each tab's event is posted in mod order. The tab f_256791_ must receive exactly the
        // normal provider item and then the creative one, in that order, and every other tab must
        // receive nothing. tab.toString() names the failing tab.
        for (var tab : CreativeModeTabs.tabKeys()) {
            var event = new BuildCreativeModeTabContentsEvent(tab);
            ModLoader.get().postEventWrapContainerInModOrder(event);
            List<Item> items = event.getEntries().stream().map(ItemStack::m_41720_).toList();
            assertEquals(tab.equals(CreativeModeTabs.f_256791_)
                    ? List.of(GarlaVikContent.SINGULAR_PATTERN_PROVIDER_ITEM.get(),
                            GarlaVikContent.CREATIVE_SINGULAR_PATTERN_PROVIDER_ITEM.get())
                    : List.of(), items, tab.toString());
        }
    }
}
