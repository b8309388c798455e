package dev.garlavik.internal.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import dev.garlavik.internal.validation.TestModels;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** Job 16: the escrow holds outputs that could not be handed on yet. */
class BulkOutputEscrowTest {
    private final AEKey ingot = TestModels.key("ingot");
    private final AEKey nugget = TestModels.key("nugget");

    @Test
    void holdsRemovesAndRefusesToGoBelowZero() {
        BulkOutputEscrow escrow = new BulkOutputEscrow();
        escrow.add(ingot, 5);
        escrow.add(nugget, 2);
        escrow.add(ingot, 3);
        assertEquals(List.of(new GenericStack(ingot, 8), new GenericStack(nugget, 2)), escrow.entries());

        escrow.remove(ingot, 8);
        assertEquals(0, escrow.get(ingot));
        assertEquals(1, escrow.distinctKeyCount());

        assertThrows(ArithmeticException.class, () -> escrow.remove(nugget, 3));
        assertEquals(2, escrow.get(nugget));
    }

    @Test
    void rejectsBadEntriesWithoutLosingItsContents() {
        BulkOutputEscrow loaded = new BulkOutputEscrow();
        loaded.add(ingot, 64);
        CompoundTag saved = loaded.writeToNBT();
        ListTag outputs = (ListTag) saved.m_128423_("bulkOutputEscrow");
        outputs.m_128728_(0).m_128356_("#", 0);
        assertThrows(IllegalArgumentException.class, () -> loaded.readFromNBT(saved));
        assertEquals(64, loaded.get(ingot));
        assertTrue(!loaded.isEmpty());
    }
}
