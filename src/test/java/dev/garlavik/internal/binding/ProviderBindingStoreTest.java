/*
 * Checks ProviderBindingStore against changed patterns and bad saved data. A binding is keyed by
 * slot and by a PatternFingerprint taken from the pattern stack, so editing the stack drops the
 * binding. A load keeps only entries whose slot appears once, lies inside the store's slot count,
 * and whose version is the one written.
 */
package dev.garlavik.internal.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.internal.validation.TestModels;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Bindings are dropped when the pattern changes, and a load drops bad entries. */
class ProviderBindingStoreTest {
    private static final ResourceLocation ADAPTER = ResourceLocation.fromNamespaceAndPath("applied_causality", "vanilla_smelting");
    private static final ResourceLocation RECIPE = ResourceLocation.withDefaultNamespace("iron_ingot_from_smelting");

    /**
     * The "amount" tag is the only thing that varies, so pattern(1) and pattern(2) give different
     * fingerprints.
     */
    private static ItemStack pattern(int amount) {
        ItemStack stack = new ItemStack(TestModels.item("pattern"));
        stack.m_41784_().m_128405_("amount", amount);
        return stack;
    }

    @Test
    void anEditedPatternLosesItsBinding() {
        PatternFingerprint fingerprint = PatternFingerprint.fromDefinition(pattern(1));
        ProviderBindingStore store = ProviderBindingStore.empty(9);
        store.put(new ProcessBinding(4, fingerprint, ADAPTER, RECIPE));

        // An edited pattern has another fingerprint and loses its overlay.
        PatternFingerprint edited = PatternFingerprint.fromDefinition(pattern(2));
        assertNotEquals(fingerprint, edited);
        // matching finds nothing for the edited fingerprint, and removeIfFingerprintMismatch
        // returns true because it drops the stale binding.
        assertTrue(store.matching(4, edited).isEmpty());
        assertTrue(store.removeIfFingerprintMismatch(4, edited));
    }

    @Test
    void loadDropsDuplicateOutOfRangeAndOtherVersionEntries() {
        PatternFingerprint fingerprint = PatternFingerprint.fromDefinition(pattern(1));
        ProviderBindingStore store = ProviderBindingStore.empty(9);
        store.put(new ProcessBinding(2, fingerprint, ADAPTER, RECIPE));
        store.put(new ProcessBinding(8, fingerprint, ADAPTER, RECIPE));
        CompoundTag saved = store.save();
        ListTag entries = saved.m_128437_("entries", Tag.TAG_COMPOUND);
        // Appends a second entry for slot 2, so the saved list holds slot 2 twice and slot 8 once.
        entries.add(entries.get(0).m_6426_());

        // Slot 2 appears twice and is dropped; slot 8 lies outside a 5-slot store.
        assertEquals(0, ProviderBindingStore.load(saved, 5).size());
        assertEquals(1, ProviderBindingStore.load(saved, 9).size());

        // Raising the saved version to 2 makes the load drop every entry, even with 9 slots.
        saved.m_128405_("version", 2);
        assertEquals(0, ProviderBindingStore.load(saved, 9).size());
    }
}
