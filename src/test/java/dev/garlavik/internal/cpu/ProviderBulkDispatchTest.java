package dev.garlavik.internal.cpu;

import static dev.garlavik.ProviderWorld.POS;
import static dev.garlavik.ProviderWorld.key;
import static dev.garlavik.ProviderWorld.smeltingPattern;
import static dev.garlavik.ProviderWorld.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.ProviderWorld;
import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.testing.Woven;

import org.junit.jupiter.api.Test;

/** Job 15 with the mod's own provider: a placed provider with a smelting pattern serves an AE2 CPU. */
class ProviderBulkDispatchTest {
    @Test
    void craftingJobOf64SmeltingsCompletesInOneBulkStep() {
        if (Woven.outside(this)) return;
        try (ProviderWorld world = new ProviderWorld()) {
            SingularPatternProviderBlockEntity provider = world.place(POS, true);
            world.install(POS, smeltingPattern());
            Grid grid = (Grid) provider.getMainNode().getGrid();
            var cpu = new CraftingCPUCluster(grid, world.level, 0);
            grid.getStorageService().getInventory().insert(key("minecraft:raw_iron"), 64, Actionable.MODULATE,
                    IActionSource.empty());
            var requester = new CpuFixture.Requester();
            var result = cpu.craftingLogic.trySubmitJob(grid, CpuFixture.plan(provider.getAvailablePatterns().get(0),
                    key("minecraft:raw_iron"), key("minecraft:iron_ingot"), 64), IActionSource.empty(), requester);
            assertTrue(result.successful(), result.errorCode());

            world.tick();
            grid.onServerStartTick();
            grid.onServerEndTick();
            assertEquals(64, requester.received.get(key("minecraft:iron_ingot")));
            assertTrue(result.link().isDone());
            assertFalse(provider.isBusy());
            assertEquals(0, stored(provider, "minecraft:raw_iron"));
        }
    }
}
