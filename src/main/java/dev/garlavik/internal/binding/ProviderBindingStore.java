/*
 * Keeps at most one ProcessBinding per slot index within a range fixed at creation, stored in a
 * TreeMap so that iteration and save run in ascending slot order. Every public method that takes a
 * slot checks it first and throws IndexOutOfBoundsException outside that range, while load quietly
 * skips such entries. matching returns an overlay only when its stored fingerprint equals the
 * current one, and removeIfFingerprintMismatch drops stale ones.
 */
package dev.garlavik.internal.binding;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Sparse per-slot binding storage for a provider. */
public final class ProviderBindingStore {
    public static final int DATA_VERSION = 1;

    private static final String VERSION_TAG = "version";
    private static final String ENTRIES_TAG = "entries";

    private final int slotCount;
    /**
     * Sparse: slots without an overlay have no key at all, so size counts only the slots that are
     * bound.
     */
    private final Map<Integer, ProcessBinding> bindings = new TreeMap<>();

    private ProviderBindingStore(int slotCount) {
        if (slotCount < 0) {
            throw new IllegalArgumentException("slot count must be non-negative");
        }
        this.slotCount = slotCount;
    }

    public static ProviderBindingStore empty(int slotCount) {
        return new ProviderBindingStore(slotCount);
    }

    /**
     * Loads independently recoverable entries. Unknown versions, malformed entries, out-of-range
     * slots, and duplicates are ignored without invalidating other slot overlays.
     */
    public static ProviderBindingStore load(CompoundTag data, int slotCount) {
        ProviderBindingStore store = empty(slotCount);
        if (!data.m_128425_(VERSION_TAG, Tag.TAG_INT) || data.m_128451_(VERSION_TAG) != DATA_VERSION
                || !data.m_128425_(ENTRIES_TAG, Tag.TAG_LIST)) {
            return store;
        }
        ListTag entries = data.m_128437_(ENTRIES_TAG, Tag.TAG_COMPOUND);
        // Records slots seen more than once, so that a third entry for the same slot cannot slip
        // back in after the second has removed the first.
        HashSet<Integer> duplicateSlots = new HashSet<>();
        for (Tag entry : entries) {
            ProcessBinding.load((CompoundTag) entry).ifPresent(binding -> {
                if (binding.slot() >= slotCount || duplicateSlots.contains(binding.slot())) {
                    return;
                }
                // The first clash drops the slot entirely: with three entries for slot 2, the
                // first is stored, the second finds it and removes it, and the third is skipped
                // through duplicateSlots, leaving slot 2 unbound.
                if (store.bindings.putIfAbsent(binding.slot(), binding) != null) {
                    store.bindings.remove(binding.slot());
                    duplicateSlots.add(binding.slot());
                }
            });
        }
        return store;
    }

    /** Serializes in ascending slot order. */
    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        data.m_128405_(VERSION_TAG, DATA_VERSION);
        ListTag entries = new ListTag();
        for (ProcessBinding binding : bindings.values()) {
            entries.add(binding.save());
        }
        data.m_128365_(ENTRIES_TAG, entries);
        return data;
    }

    public Optional<ProcessBinding> matching(int slot, PatternFingerprint fingerprint) {
        checkSlot(slot);
        ProcessBinding binding = bindings.get(slot);
        // A null fingerprint never equals a stored one, so it always yields empty.
        return binding != null && binding.fingerprint().equals(fingerprint) ? Optional.of(binding) : Optional.empty();
    }

    public void put(ProcessBinding binding) {
        checkSlot(binding.slot());
        // Replaces any overlay already stored for the slot.
        bindings.put(binding.slot(), binding);
    }

    public boolean remove(int slot) {
        checkSlot(slot);
        return bindings.remove(slot) != null;
    }

    /**
     * Removes the overlay of a slot whose stored fingerprint differs from the current one. A null
     * fingerprint represents an empty or non-pattern slot and removes any stored overlay.
     */
    public boolean removeIfFingerprintMismatch(int slot, @Nullable PatternFingerprint currentFingerprint) {
        checkSlot(slot);
        ProcessBinding binding = bindings.get(slot);
        if (binding == null || binding.fingerprint().equals(currentFingerprint)) {
            return false;
        }
        bindings.remove(slot);
        return true;
    }

    public int size() {
        return bindings.size();
    }

    private void checkSlot(int slot) {
        // With slotCount 0, every slot fails this check, and load keeps no entries because every
        // loaded slot is at least 0.
        if (slot < 0 || slot >= slotCount) {
            throw new IndexOutOfBoundsException("slot " + slot + " outside [0, " + slotCount + ")");
        }
    }
}
