/*
 * Tests the output escrow's guards on its own. A removal larger than the stored amount throws and
 * leaves the count as it was. A read from saved NBT with an invalid entry throws without replacing
 * what the escrow already holds.
 */
package dev.garlavik.internal.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEKey;

import dev.garlavik.internal.validation.TestModels;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** The escrow refuses to go below zero and keeps its contents against bad NBT. */
class BulkOutputEscrowTest {
    private final AEKey ingot = TestModels.key("ingot");
    private final AEKey nugget = TestModels.key("nugget");

    @Test
    void refusesToGoBelowZero() {
        BulkOutputEscrow escrow = new BulkOutputEscrow();
        escrow.add(nugget, 2);
        // Removing 3 from 2 would go negative, so it throws an arithmetic exception.
        assertThrows(ArithmeticException.class, () -> escrow.remove(nugget, 3));
        // The failed removal changed nothing.
        assertEquals(2, escrow.get(nugget));
    }

    @Test
    void rejectsBadEntriesWithoutLosingItsContents() {
        BulkOutputEscrow loaded = new BulkOutputEscrow();
        loaded.add(ingot, 64);
        CompoundTag saved = loaded.writeToNBT();
        ListTag outputs = (ListTag) saved.m_128423_("bulkOutputEscrow");
        // Changes the first saved entry before it is read back, so the read meets an entry it must
        // reject.
        outputs.m_128728_(0).m_128356_("#", 0);
        assertThrows(IllegalArgumentException.class, () -> loaded.readFromNBT(saved));
        // The rejected read leaves the 64 ingots that were already in the escrow.
        assertEquals(64, loaded.get(ingot));
        assertTrue(!loaded.isEmpty());
    }
}
