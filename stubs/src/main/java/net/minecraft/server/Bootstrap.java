// Stand-in for Minecraft's Bootstrap: fills the stand-in registries with the content the host offers.
package net.minecraft.server;

import appeng.recipes.handlers.InscriberRecipe;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    /**
     * Registers vanilla's items, blocks and recipe types, AE2's inscriber and, where Mekanism is in the mod
     * list, Mekanism's crusher and recipe types; once per class loader.
     */
    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        for (String path : new String[] {"furnace", "sand", "glass", "iron_ore", "raw_iron", "iron_ingot",
                "cobblestone", "stone", "sponge", "coal", "charcoal", "oak_log", "birch_log", "diamond", "redstone"}) {
            item(ResourceLocation.withDefaultNamespace(path));
        }
        for (String path : new String[] {"inscriber", "silicon", "silicon_press", "printed_silicon",
                "printed_logic_processor", "logic_processor"}) {
            item(ResourceLocation.fromNamespaceAndPath("ae2", path));
        }
        // The holders register their entries when first read.
        Object[] registered = {Blocks.f_50057_, RecipeType.f_44108_, RecipeSerializer.f_44091_, InscriberRecipe.TYPE};
        if (ModList.get().isLoaded("mekanism")) {
            item(ResourceLocation.fromNamespaceAndPath("mekanism", "crusher"));
            // Mekanism's recipe types and serializers, which its bundled families look up.
            MekanismRecipeType.registerAll();
        }
    }

    private static void item(ResourceLocation id) {
        ForgeRegistries.ITEMS.register(id, new Item(new Item.Properties()));
    }
}
