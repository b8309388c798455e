/*
 * Runs the shared escrow and commit tests on a plain AE2 crafting CPU cluster, whose crafting
 * logic is reached directly. It also shows the job's output on the status screen. Extra tests
 * check the per-grid dispatch budget and that a destroy or block break during a commit is
 * deferred.
 */
package dev.garlavik.internal.cpu;

import static dev.garlavik.internal.cpu.CpuFixture.INGOT;
import static dev.garlavik.internal.cpu.CpuFixture.RAW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.CraftingLink;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.internal.budget.IBulkDispatchBudget;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Bulk dispatch, escrow and commit cases on an AE2 crafting CPU, run through the weaving class loader. */
class Ae2BulkCpuTest extends BulkCpuTests {
    /**
     * A fresh cluster; saveAndLoad swaps in a new one read from the saved logic.
     */
    private CraftingCPUCluster cpu = new CraftingCPUCluster(fixture.grid, null, 0);

    @Override
    CraftingLink submit(long ingots) {
        // A first submit is the same call as a later offer on this CPU, but it must succeed; a
        // refusal fails the test with its error code.
        var result = submitAgain(ingots);
        assertTrue(result.successful(), result.errorCode());
        return result.link();
    }

    @Override
    ICraftingSubmitResult submitAgain(long ingots) {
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
        // Only the crafting logic's NBT is written and read into a new cluster's logic.
        cpu.craftingLogic.writeToNBT(saved);
        if (!lifecycle().bulk$isQuarantined()) {
            cpu.destroy(); // the old CPU stops ticking; a quarantined one refuses teardown
        }
        cpu = new CraftingCPUCluster(fixture.grid, null, 0);
        cpu.craftingLogic.readFromNBT(saved);
    }

    @Override
    void assertShowsOutput(GenericStack output) {
        // AE2's cluster reports the job's final output, so the shared tests check it here; it is
        // null once nothing is left.
        assertEquals(output, cpu.getFinalJobOutput());
    }

    /** The grid's budget of 4096 dispatches per tick stops dispatch, and resets next tick. */
    @Test
    void perGridBudgetStopsDispatchWithinTheTickAndResetsOnTheNext() {
        fixture.store(RAW, 64);
        CraftingLink link = submit(64);
        var budget = fixture.grid.getService(IBulkDispatchBudget.class);
        // The start of the tick opens the budget. Taking and committing all 4096 reservations uses
        // it up before the CPUs run at the tick's end.
        fixture.grid.onServerStartTick();
        for (int i = 0; i < 4096; i++) {
            budget.tryReserve().commit();
        }
        // The budget is empty: a further reservation returns null.
        assertNull(budget.tryReserve());
        fixture.grid.onServerEndTick();
        // The CPU found no budget during this tick's pass, so nothing was dispatched or delivered.
        assertEquals(0, fixture.requester.received.get(INGOT));
        assertFalse(link.isDone());
        fixture.tick();
        // All 64 arrive in one tick once the budget resets. The provider refuses single pushes, so
        // this progress can only come from bulk dispatch.
        assertEquals(64, fixture.requester.received.get(INGOT));
        assertTrue(link.isDone());
    }

    /** A cluster destroy and a block break during a commit are replayed after it. */
    @Test
    void destroyAndBreakDuringCommitAreDeferredAndReplayed() {
        var block = new CraftingBlockEntity();
        // The block is linked to this cluster so that breaking it affects the CPU under test.
        block.updateStatus(cpu);
        fixture.store(RAW, 64);
        submit(64);
        fixture.requester.onDelivery = () -> {
            cpu.destroy();
            block.breakCluster();
            // Inside the commit the destroy and the break are only recorded: the cluster stays
            // active and linked.
            assertTrue(cpu.isActive());
            assertSame(cpu, block.getCluster());
        };
        fixture.tick();
        assertFalse(cpu.isActive());
        assertNull(block.getCluster());
        // The deferred teardown does not cut the delivery short: all 64 ingots still reach the
        // requester.
        assertEquals(64, fixture.requester.received.get(INGOT));
    }
}
