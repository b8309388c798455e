// Stand-in for Forge's ForgeRegistries: the registries this mod reads, as maps.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = create("item");
    public static final IForgeRegistry<Fluid> FLUIDS = create("fluid");
    public static final IForgeRegistry<Block> BLOCKS = create("block");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = create("block_entity_type");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = create("menu");
    public static final IForgeRegistry<RecipeType<?>> RECIPE_TYPES = create("recipe_type");
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = create("recipe_serializer");

    private ForgeRegistries() {
    }

    /**
     * Each registry starts empty here, holding only what is registered at run time, while Forge's
     * come filled with the vanilla entries.
     */
    private static <V> IForgeRegistry<V> create(String name) {
        return new ForgeRegistry<>(ResourceLocation.withDefaultNamespace(name));
    }
}
