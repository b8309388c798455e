/*
 * Tests the snapshot wire format of ProviderBindingMenu. A snapshot with an oversize binding, once
 * capped, travels as a short label with no targets. Buffers with a wrong slot count, or with a
 * target count past the per-slot limit, are refused with IllegalArgumentException.
 */
package dev.garlavik.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.internal.binding.ProcessBindingTarget;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.menu.ProviderBindingMenu.SlotSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The snapshot wire format the binding screen rests on: the budget cap and refused data. */
class SnapshotWireTest {
    /**
     * Pads the list to nine snapshots, because the reader refuses any other slot count, as the
     * eight-slot case below shows.
     */
    private static List<SlotSnapshot> snapshots(SlotSnapshot first) {
        List<SlotSnapshot> snapshots = new ArrayList<>(List.of(first));
        while (snapshots.size() < 9) {
            snapshots.add(new SlotSnapshot(ValidationDiagnostic.NO_RECIPE, Optional.empty(), List.of(), Optional.empty()));
        }
        return snapshots;
    }

    /**
     * Writes the snapshots, then reads them back from a new buffer over the written bytes.
     */
    private static List<SlotSnapshot> roundTrip(List<SlotSnapshot> snapshots) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        ProviderBindingMenu.writeSnapshots(out, snapshots);
        return ProviderBindingMenu.readSnapshots(new FriendlyByteBuf(out.array()));
    }

    @Test
    void anOversizeBindingTravelsAsAShortLabel() {
        // A recipe path of 32,000 characters, far over the 256-byte label limit checked below.
        var huge = new ProcessBindingTarget(ResourceLocation.fromNamespaceAndPath("applied_causality", "vanilla_smelting"),
                ResourceLocation.withDefaultNamespace("a".repeat(32_000)));
        var capped = ProviderBindingMenu.capSnapshotsForWire(
                snapshots(new SlotSnapshot(ValidationDiagnostic.AVAILABLE, Optional.empty(), List.of(huge), Optional.of(huge))));
        String label = roundTrip(capped).get(0).selectedBindingLabel().orElseThrow();
        assertTrue(label.endsWith("...") && label.getBytes(StandardCharsets.UTF_8).length <= 256, label);
        // Capping also empties the candidate list of the oversize slot.
        assertEquals(List.of(), capped.get(0).targets());
    }

    @Test
    void malformedSnapshotDataIsRefused() {
        FriendlyByteBuf eightSlots = new FriendlyByteBuf();
        // A slot count of 8, one short of the required nine, is refused before any slot is read.
        eightSlots.m_130130_(8);
        assertThrows(IllegalArgumentException.class, () -> ProviderBindingMenu.readSnapshots(eightSlots));
        FriendlyByteBuf tooManyTargets = new FriendlyByteBuf();
        tooManyTargets.m_130130_(9);
        tooManyTargets.m_130130_(0);
        // A target count one above MAX_CANDIDATES_PER_SLOT is refused from the count alone, before
        // any target is read.
        tooManyTargets.m_130130_(ProviderBindingMenu.MAX_CANDIDATES_PER_SLOT + 1);
        assertThrows(IllegalArgumentException.class, () -> ProviderBindingMenu.readSnapshots(tooManyTargets));
    }
}
