// Stand-in for Forge's GameData: posts the registry events, blocks before items as in game.
package net.minecraftforge.registries;

import net.minecraftforge.fml.ModLoader;

public final class GameData {
    private GameData() {
    }

    public static void postRegisterEvents() {
        for (IForgeRegistry<?> registry : new IForgeRegistry<?>[] {ForgeRegistries.BLOCKS, ForgeRegistries.FLUIDS,
                ForgeRegistries.ITEMS, ForgeRegistries.BLOCK_ENTITY_TYPES, ForgeRegistries.MENU_TYPES,
                ForgeRegistries.RECIPE_TYPES, ForgeRegistries.RECIPE_SERIALIZERS}) {
            ModLoader.get().postEventWrapContainerInModOrder(new RegisterEvent(registry));
        }
    }
}
