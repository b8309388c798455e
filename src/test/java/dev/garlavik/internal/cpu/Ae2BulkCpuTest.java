package dev.garlavik.internal.cpu;

import static dev.garlavik.internal.cpu.CpuFixture.INGOT;
import static dev.garlavik.internal.cpu.CpuFixture.RAW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.CraftingLink;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import dev.garlavik.internal.budget.IBulkDispatchBudget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Jobs 15 to 17 on an AE2 crafting CPU, run through the weaving class loader. */
class Ae2BulkCpuTest {
    private final CpuFixture fixture = new CpuFixture();

    private CraftingLink submit(CraftingCPUCluster cpu, long ingots) {
        var result = cpu.craftingLogic.trySubmitJob(fixture.grid, CpuFixture.plan(ingots), IActionSource.empty(),
                fixture.requester);
        assertTrue(result.successful(), result.errorCode());
        return result.link();
    }

    /** Job 15: the grid's budget of 4096 dispatches per tick stops dispatch, and resets next tick. */
    @Test
    void perGridBudgetStopsDispatchWithinTheTickAndResetsOnTheNext() {
        var cpu = new CraftingCPUCluster(fixture.grid, null, 0);
        fixture.store(RAW, 64);
        CraftingLink link = submit(cpu, 64);
        var budget = fixture.grid.getService(IBulkDispatchBudget.class);
        fixture.grid.onServerStartTick();
        for (int i = 0; i < IBulkDispatchBudget.MAX_BULK_DISPATCHES_PER_TICK; i++) {
            budget.tryReserve().commit();
        }
        assertNull(budget.tryReserve());
        fixture.grid.onServerEndTick();
        assertEquals(0, fixture.requester.received.get(INGOT));
        assertFalse(link.isDone());
        fixture.tick();
        assertEquals(64, fixture.requester.received.get(INGOT));
        assertTrue(link.isDone());
    }

    /**
     * Job 16: what the requester cannot take stays in escrow, counts as CPU contents, survives the
     * job's NBT, and is delivered later; the job finishes only when escrow is empty.
     */
    @Test
    void escrowHoldsUndeliveredOutputAcrossSaveAndLoad() {
        var cpu = new CraftingCPUCluster(fixture.grid, null, 0);
        fixture.store(RAW, 64);
        fixture.requester.capacity = 10;
        CraftingLink link = submit(cpu, 64);
        fixture.tick();
        fixture.tick();
        assertEquals(10, fixture.requester.received.get(INGOT));
        assertFalse(link.isDone());
        assertEquals(54, cpu.craftingLogic.getStored(INGOT));
        var items = new KeyCounter();
        cpu.craftingLogic.getAllItems(items);
        assertEquals(54, items.get(INGOT));
        assertEquals(new GenericStack(INGOT, 54), cpu.getFinalJobOutput());

        var saved = new CompoundTag();
        cpu.craftingLogic.writeToNBT(saved);
        cpu.destroy();
        var reloaded = new CraftingCPUCluster(fixture.grid, null, 0);
        reloaded.craftingLogic.readFromNBT(saved);
        assertEquals(54, reloaded.craftingLogic.getStored(INGOT));
        fixture.requester.capacity = Long.MAX_VALUE;
        fixture.tick();
        assertEquals(64, fixture.requester.received.get(INGOT));
        assertNull(reloaded.getFinalJobOutput());
        assertEquals(0, reloaded.craftingLogic.getStored(INGOT));
        assertEquals(0, fixture.stored(INGOT));
    }

    /** Job 17: during a commit a new job is refused and a cancel waits until the commit ends. */
    @Test
    void submitDuringCommitIsBusyAndCancelIsDeferred() {
        var cpu = new CraftingCPUCluster(fixture.grid, null, 0);
        fixture.store(RAW, 128);
        CraftingLink link = submit(cpu, 64);
        var busy = new ArrayList<String>();
        fixture.requester.onDelivery = () -> {
            var second = cpu.craftingLogic.trySubmitJob(fixture.grid, CpuFixture.plan(64), IActionSource.empty(), null);
            busy.add(second.errorCode());
            cpu.craftingLogic.cancel();
            assertFalse(link.isCanceled());
        };
        fixture.tick();
        assertEquals(List.of("CPU_BUSY"), busy);
        assertTrue(link.isCanceled());
        assertNull(cpu.getFinalJobOutput());
        assertEquals(64, fixture.stored(RAW));
    }

    /** Job 17: a cluster destroy and a block break during a commit are replayed after it. */
    @Test
    void destroyAndBreakDuringCommitAreDeferredAndReplayed() {
        var cpu = new CraftingCPUCluster(fixture.grid, null, 0);
        var block = new CraftingBlockEntity();
        block.updateStatus(cpu);
        fixture.store(RAW, 64);
        submit(cpu, 64);
        fixture.requester.onDelivery = () -> {
            cpu.destroy();
            block.breakCluster();
            assertTrue(cpu.isActive());
            assertSame(cpu, block.getCluster());
        };
        fixture.tick();
        assertFalse(cpu.isActive());
        assertNull(block.getCluster());
        assertEquals(64, fixture.requester.received.get(INGOT));
    }

    /** Job 17: a commit that throws quarantines the CPU, and the marker survives the CPU's NBT. */
    @Test
    void failedCommitQuarantinesAndTheMarkerPersists() {
        var cpu = new CraftingCPUCluster(fixture.grid, null, 0);
        fixture.store(RAW, 128);
        submit(cpu, 64);
        fixture.requester.onDelivery = () -> {
            throw new IllegalStateException("requester broke");
        };
        assertThrows(IllegalStateException.class, fixture::tick);
        assertTrue(((IBulkCpuLifecycle) cpu.craftingLogic).bulk$isQuarantined());
        assertEquals("CPU_BUSY", cpu.craftingLogic.trySubmitJob(fixture.grid, CpuFixture.plan(1),
                IActionSource.empty(), null).errorCode());
        var saved = new CompoundTag();
        cpu.craftingLogic.writeToNBT(saved);
        var reloaded = new CraftingCPUCluster(fixture.grid, null, 0);
        reloaded.craftingLogic.readFromNBT(saved);
        assertTrue(((IBulkCpuLifecycle) reloaded.craftingLogic).bulk$isQuarantined());
    }
}
