package dev.garlavik.internal.cpu;

import static dev.garlavik.internal.cpu.CpuFixture.INGOT;
import static dev.garlavik.internal.cpu.CpuFixture.RAW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

/** Escrow and commit cases on one kind of crafting CPU: AE2's and Advanced AE's run these same bodies. */
abstract class BulkCpuTests {
    final CpuFixture fixture = new CpuFixture();

    /** A new CPU of this kind takes a job of this many ingots, as the grid hands it one. */
    abstract CraftingLink submit(long ingots);

    /** The same CPU is offered another job. */
    abstract ICraftingSubmitResult submitAgain(long ingots);

    abstract void cancel();

    abstract long stored(AEKey what);

    /** What the CPU's status screen lists of this key. */
    abstract long listed(AEKey what);

    abstract IBulkCpuLifecycle lifecycle();

    /** The world is saved and loaded again: the CPU is replaced by the one read back. */
    abstract void saveAndLoad();

    /** Where the CPU kind shows its job's output (AE2's does), it shows this. */
    void assertShowsOutput(@Nullable GenericStack output) {
    }

    /**
     * What the requester cannot take stays in escrow, counts as CPU contents, survives the
     * job's NBT, and is delivered later; the job finishes only when escrow is empty.
     */
    @Test
    void escrowHoldsUndeliveredOutputAcrossSaveAndLoad() {
        fixture.store(RAW, 64);
        fixture.requester.capacity = 10;
        CraftingLink link = submit(64);
        fixture.tick();
        fixture.tick();
        assertEquals(10, fixture.requester.received.get(INGOT));
        assertFalse(link.isDone());
        assertEquals(54, stored(INGOT));
        assertEquals(54, listed(INGOT));
        assertShowsOutput(new GenericStack(INGOT, 54));

        saveAndLoad();
        assertEquals(54, stored(INGOT));
        fixture.requester.capacity = Long.MAX_VALUE;
        fixture.tick();
        assertEquals(64, fixture.requester.received.get(INGOT));
        assertShowsOutput(null);
        assertEquals(0, stored(INGOT));
        assertEquals(0, fixture.stored(INGOT));
    }

    /** During a commit a new job is refused and a cancel waits until the commit ends. */
    @Test
    void submitDuringCommitIsBusyAndCancelIsDeferred() {
        fixture.store(RAW, 128);
        CraftingLink link = submit(64);
        var busy = new ArrayList<String>();
        fixture.requester.onDelivery = () -> {
            busy.add(submitAgain(64).errorCode());
            cancel();
            assertFalse(link.isCanceled());
        };
        fixture.tick();
        assertEquals(List.of("CPU_BUSY"), busy);
        assertTrue(link.isCanceled());
        assertShowsOutput(null);
        assertEquals(64, fixture.stored(RAW));
    }

    /** A commit that throws quarantines the CPU, and the marker survives the CPU's NBT. */
    @Test
    void failedCommitQuarantinesAndTheMarkerPersists() {
        fixture.store(RAW, 128);
        submit(64);
        fixture.requester.onDelivery = () -> {
            throw new IllegalStateException("requester broke");
        };
        assertThrows(IllegalStateException.class, fixture::tick);
        assertTrue(lifecycle().bulk$isQuarantined());
        assertEquals("CPU_BUSY", submitAgain(1).errorCode());
        saveAndLoad();
        assertTrue(lifecycle().bulk$isQuarantined());
    }
}
