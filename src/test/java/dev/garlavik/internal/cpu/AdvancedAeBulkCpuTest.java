package dev.garlavik.internal.cpu;

import static dev.garlavik.internal.cpu.CpuFixture.RAW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.security.IActionSource;
import appeng.crafting.CraftingLink;

import dev.garlavik.GameHost;

import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;

import org.junit.jupiter.api.Test;

/** Job 18: the transaction guard and quarantine on an Advanced AE 1.3.5-1.20.1 quantum computer. */
class AdvancedAeBulkCpuTest {
    static {
        // Advanced AE is in the mod list, so the start's bridge check covers it too.
        GameHost.start("advanced_ae");
    }

    private final CpuFixture fixture = new CpuFixture();
    private AdvCraftingCPUCluster cluster;

    private CraftingLink submit(long ingots) {
        cluster = new AdvCraftingCPUCluster(fixture.grid, null, 0);
        fixture.store(RAW, ingots);
        var result = cluster.submitJob(fixture.grid, CpuFixture.plan(ingots), IActionSource.empty(), fixture.requester);
        assertTrue(result.successful(), result.errorCode());
        return result.link();
    }

    @Test
    void destroyAndBreakDuringCommitAreDeferredAndReplayed() {
        CraftingLink link = submit(64);
        var block = new AdvCraftingBlockEntity();
        block.updateStatus(cluster);
        fixture.requester.onDelivery = () -> {
            cluster.destroy();
            block.breakCluster();
            assertTrue(cluster.isActive());
            assertSame(cluster, block.getCluster());
        };
        fixture.tick();
        assertFalse(cluster.isActive());
        assertEquals(null, block.getCluster());
        assertTrue(link.isDone());
    }

    @Test
    void quarantinedCpuIsNeverKilled() {
        submit(64);
        AdvCraftingCPU cpu = cluster.getActiveCPUs().iterator().next();
        fixture.requester.onDelivery = () -> {
            throw new IllegalStateException("requester broke");
        };
        assertThrows(IllegalStateException.class, fixture::tick);
        assertTrue(((IBulkCpuLifecycle) cpu.craftingLogic).bulk$isQuarantined());
        cluster.killCpu(cpu.getId(), true);
        assertEquals(1, cluster.getActiveCPUs().size());
    }
}
