// Stand-in for Minecraft's Blocks: only the blocks this mod names, registered with their items.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    /** WET_SPONGE: smelting it also fills a bucket in the furnace's fuel slot. */
    public static final Block f_50057_ = register("wet_sponge");

    /** AIR: no item; what every unset position of a level holds. */
    public static final Block f_50016_ = air();

    private Blocks() {
    }

    private static Block air() {
        Block block = new Block();
        ForgeRegistries.BLOCKS.register(ResourceLocation.withDefaultNamespace("air"), block);
        return block;
    }

    private static Block register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        Block block = new Block();
        ForgeRegistries.BLOCKS.register(id, block);
        ForgeRegistries.ITEMS.register(id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
