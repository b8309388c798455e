/*
 * Runs the shared escrow and commit tests on Advanced AE's quantum computer cluster, where each
 * submitted job gets its own CPU. The overrides find that CPU after a submit and reach its
 * crafting logic directly. A save and load replaces the whole cluster and finds the CPU again. Two
 * extra tests check that teardown requested during a commit runs after it, and that a quarantined
 * CPU survives a kill.
 */
package dev.garlavik.internal.cpu;

import static dev.garlavik.internal.cpu.CpuFixture.RAW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;

import dev.garlavik.GameHost;

import net.minecraft.nbt.CompoundTag;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;

import org.junit.jupiter.api.Test;

/** The escrow and commit cases on an Advanced AE 1.3.5-1.20.1 quantum computer, which makes a CPU per job. */
class AdvancedAeBulkCpuTest extends BulkCpuTests {
    static {
        // Advanced AE is in the mod list, so the start's bridge check covers it too.
        GameHost.start("advanced_ae");
    }

    /**
     * Replaced by saveAndLoad, so it is not final; the cpu field always refers to a CPU of the
     * current cluster.
     */
    private AdvCraftingCPUCluster cluster = new AdvCraftingCPUCluster(fixture.grid, null, 0);
    private AdvCraftingCPU cpu;

    @Override
    CraftingLink submit(long ingots) {
        // The job goes through the cluster, which creates the CPU for it.
        var result = cluster.submitJob(fixture.grid, CpuFixture.plan(ingots), IActionSource.empty(), fixture.requester);
        assertTrue(result.successful(), result.errorCode());
        // Each test submits one job to a fresh cluster, so the first active CPU is the one running
        // it.
        cpu = cluster.getActiveCPUs().iterator().next();
        return result.link();
    }

    @Override
    ICraftingSubmitResult submitAgain(long ingots) {
        // A second offer goes straight to the existing CPU's logic, not through the cluster, which
        // would make a new CPU.
        return cpu.craftingLogic.trySubmitJob(fixture.grid, CpuFixture.plan(ingots), IActionSource.empty(), fixture.requester);
    }

    @Override
    void cancel() {
        cpu.craftingLogic.cancel();
    }

    @Override
    long stored(AEKey what) {
        return cpu.craftingLogic.getStored(what);
    }

    @Override
    long listed(AEKey what) {
        var items = new KeyCounter();
        cpu.craftingLogic.getAllItems(items);
        return items.get(what);
    }

    @Override
    IBulkCpuLifecycle lifecycle() {
        return (IBulkCpuLifecycle) cpu.craftingLogic;
    }

    @Override
    void saveAndLoad() {
        var saved = new CompoundTag();
        cluster.writeToNBT(saved);
        // Tearing down a quarantined CPU is refused, so destroy is called only when the CPU is not
        // quarantined.
        if (!lifecycle().bulk$isQuarantined()) {
            cluster.destroy(); // the old CPU stops ticking; a quarantined one refuses teardown
        }
        // The fresh cluster reads the saved NBT and its CPU is found again, so later calls reach
        // the reloaded CPU.
        cluster = new AdvCraftingCPUCluster(fixture.grid, null, 0);
        cluster.readFromNBT(saved);
        cpu = cluster.getActiveCPUs().iterator().next();
    }

    @Test
    void destroyAndBreakDuringCommitAreDeferredAndReplayed() {
        fixture.store(RAW, 64);
        CraftingLink link = submit(64);
        // The block is linked to the cluster so that breakCluster has a cluster to break.
        var block = new AdvCraftingBlockEntity();
        block.updateStatus(cluster);
        fixture.requester.onDelivery = () -> {
            cluster.destroy();
            block.breakCluster();
            // Inside the commit both requests are only recorded: the cluster stays active and the
            // block keeps its link.
            assertTrue(cluster.isActive());
            assertSame(cluster, block.getCluster());
        };
        fixture.tick();
        // After the tick the deferred destroy and break have run, and the finished job's link is
        // done.
        assertFalse(cluster.isActive());
        assertEquals(null, block.getCluster());
        assertTrue(link.isDone());
    }

    @Test
    void quarantinedCpuIsNeverKilled() {
        fixture.store(RAW, 64);
        submit(64);
        fixture.requester.onDelivery = () -> {
            throw new IllegalStateException("requester broke");
        };
        assertThrows(IllegalStateException.class, fixture::tick);
        // Even a forced kill leaves the quarantined CPU among the active ones.
        cluster.killCpu(cpu.getId(), true);
        assertEquals(1, cluster.getActiveCPUs().size());
    }
}
