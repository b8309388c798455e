package dev.garlavik.internal.cpu;

import static dev.garlavik.ProviderWorld.POS;
import static dev.garlavik.ProviderWorld.key;
import static dev.garlavik.ProviderWorld.smeltingPattern;
import static dev.garlavik.ProviderWorld.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.GameHost;
import dev.garlavik.ProviderWorld;
import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;

import java.util.function.BiFunction;

import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** Bulk dispatch with the mod's own provider: a placed provider with a smelting pattern serves a CPU. */
class ProviderBulkDispatchTest {
    static {
        // Advanced AE is in the mod list, so the start's bridge check covers it too.
        GameHost.start("advanced_ae");
    }

    private final CpuFixture.Requester requester = new CpuFixture.Requester();

    /** Submits 64 smeltings through the given CPU and runs one server tick (the level, then the CPUs at its end). */
    private void runJob(BiFunction<Grid, ICraftingPlan, ICraftingSubmitResult> cpu) {
        try (ProviderWorld world = new ProviderWorld()) {
            SingularPatternProviderBlockEntity provider = world.place(POS, true);
            world.install(POS, smeltingPattern());
            Grid grid = (Grid) provider.getMainNode().getGrid();
            grid.getStorageService().getInventory().insert(key("minecraft:raw_iron"), 64, Actionable.MODULATE,
                    IActionSource.empty());
            var result = cpu.apply(grid, CpuFixture.plan(provider.getAvailablePatterns().get(0),
                    key("minecraft:raw_iron"), key("minecraft:iron_ingot"), 64));
            assertTrue(result.successful(), result.errorCode());

            Game.tick(world.server);
            assertEquals(64, requester.received.get(key("minecraft:iron_ingot")));
            assertTrue(result.link().isDone());
            assertFalse(provider.isBusy());
            assertEquals(0, stored(provider, "minecraft:raw_iron"));
        }
    }

    /** An AE2 CPU with one pattern push per tick finishes 64 smeltings in a single bulk step. */
    @Test
    void ae2CpuCompletesTheJobInOneBulkStep() {
        runJob((grid, plan) -> new CraftingCPUCluster(grid, null, 0).craftingLogic
                .trySubmitJob(grid, plan, IActionSource.empty(), requester));
    }

    /** The same on an Advanced AE 1.3.5-1.20.1 quantum computer. */
    @Test
    void advancedAeCpuCompletesTheJobInOneBulkStep() {
        runJob((grid, plan) -> new AdvCraftingCPUCluster(grid, null, 0).submitJob(grid, plan, IActionSource.empty(), requester));
    }
}
