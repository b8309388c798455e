/*
 * Runs the mod from start to a finished crafting request and prints the result. The host starts
 * first, and a server is started holding one smelting recipe, raw iron to iron ingot. A provider
 * is placed and given a matching one-to-one processing pattern plus a furnace as its installer.
 * The grid is stocked with 64 raw iron, and a crafting CPU is handed a Plan that runs the pattern
 * 64 times. After a tick, the grid's contents are listed. The Plan record carries the three values
 * a CPU reads from a calculated plan.
 */
package dev.garlavik.example;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.content.GarlaVikContent;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import standin.game.Game;

/**
 * Starts the mod in the stand-in host, places a provider with a smelting pattern and a furnace as
 * its installer, asks an AE2 crafting CPU for 64 iron ingots, ticks the server and prints what the
 * grid holds. Run through the host's launcher (standin.host.MixinHost), which applies the mixins.
 */
public final class SmeltingExample {
    /** What AE2's crafting calculation hands a CPU: the output, the items it takes and the pattern runs. */
    record Plan(GenericStack finalOutput, KeyCounter usedItems, Map<IPatternDetails, Long> patternTimes)
            implements ICraftingPlan {
    }

    public static void main(String[] args) {
        // Comes before everything else, because the provider block looked up below is registered
        // by the start.
        Game.start();
        Item rawIron = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:raw_iron"));
        Item ingot = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:iron_ingot"));
        // The recipe's input and output match the pattern built below, one raw iron to one ingot,
        // so the furnace installer has a recipe to resolve the pattern against.
        MinecraftServer server = Game.startServer(List.of(new SmeltingRecipe(
                new ResourceLocation("minecraft:iron_ingot_from_smelting_raw_iron"), Ingredient.of(rawIron), new ItemStack(ingot))));
        Level level = new Level(server);

        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_7731_(pos, GarlaVikContent.SINGULAR_PATTERN_PROVIDER.get().m_49966_(), 3);
        var provider = (SingularPatternProviderBlockEntity) level.m_7702_(pos);
        // Slot 0 of the provider's internal inventory takes the pattern, and installer slot 0
        // takes the furnace.
        provider.getInternalInventory().setItemDirect(0, PatternDetailsHelper.encodeProcessingPattern(
                new GenericStack[] {new GenericStack(AEItemKey.of(rawIron), 1)},
                new GenericStack[] {new GenericStack(AEItemKey.of(ingot), 1)}));
        provider.getInstallerInventory().setItemDirect(0, new ItemStack(
                ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:furnace"))));
        // This tick must come before getAvailablePatterns().get(0) further down, because an
        // installed pattern turns available only on a tick after its installer arrives; without it
        // the list is empty and get(0) throws.
        Game.tick(server);

        var grid = provider.getMainNode().getGrid();
        var storage = grid.getStorageService().getInventory();
        // MODULATE performs the insert rather than simulating it. The amount, 64, equals the 64
        // runs of a one-input pattern, 64 x 1.
        storage.insert(AEItemKey.of(rawIron), 64, Actionable.MODULATE, IActionSource.empty());
        var used = new KeyCounter();
        used.add(AEItemKey.of(rawIron), 64);
        // The plan asks for 64 ingots, declares the 64 raw iron stocked above as used, and maps
        // the provider's only available pattern to 64 runs.
        var result = new CraftingCPUCluster(grid, level, 0).craftingLogic.trySubmitJob(grid, new Plan(
                new GenericStack(AEItemKey.of(ingot), 64), used, Map.of(provider.getAvailablePatterns().get(0), 64L)),
                IActionSource.empty(), null);
        System.out.println("Job submitted: " + result.successful());
        // One tick; whatever the CPU and provider moved in it appears in the listing below.
        Game.tick(server);

        System.out.println("The grid holds:");
        for (var entry : storage.getAvailableStacks()) {
            System.out.println("  " + entry.getLongValue() + " " + entry.getKey());
        }
        // The example started this server itself, so it stops it.
        Game.stopServer(server);
    }
}
