/*
 * Ties one provider slot to the fingerprint of the pattern it held and to an adapter id and a
 * recipe id, with an NBT round trip that drops bad entries instead of failing.
 */
package dev.garlavik.internal.binding;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** One stored slot overlay. */
public record ProcessBinding(
        int slot,
        PatternFingerprint fingerprint,
        ResourceLocation adapterId,
        ResourceLocation recipeId) {
    private static final String SLOT_TAG = "slot";
    private static final String FINGERPRINT_TAG = "fingerprint";
    private static final String ADAPTER_ID_TAG = "adapterId";
    private static final String RECIPE_ID_TAG = "recipeId";

    /**
     * Throws for a negative slot or for any null component; there is no upper slot bound here,
     * which ProviderBindingStore enforces against its own slot count.
     */
    public ProcessBinding {
        if (slot < 0) {
            throw new IllegalArgumentException("slot must be non-negative");
        }
        Objects.requireNonNull(fingerprint, "fingerprint");
        Objects.requireNonNull(adapterId, "adapterId");
        Objects.requireNonNull(recipeId, "recipeId");
    }

    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        data.m_128405_(SLOT_TAG, slot);
        // The fingerprint is nested as its own compound so that PatternFingerprint.load can read
        // it back unchanged.
        data.m_128365_(FINGERPRINT_TAG, fingerprint.save());
        data.m_128359_(ADAPTER_ID_TAG, adapterId.toString());
        data.m_128359_(RECIPE_ID_TAG, recipeId.toString());
        return data;
    }

    public static Optional<ProcessBinding> load(CompoundTag data) {
        Objects.requireNonNull(data, "data");
        // A malformed entry yields empty rather than throwing.
        if (!data.m_128425_(SLOT_TAG, Tag.TAG_INT)
                || !data.m_128425_(FINGERPRINT_TAG, Tag.TAG_COMPOUND)
                || !data.m_128425_(ADAPTER_ID_TAG, Tag.TAG_STRING)
                || !data.m_128425_(RECIPE_ID_TAG, Tag.TAG_STRING)) {
            return Optional.empty();
        }

        int slot = data.m_128451_(SLOT_TAG);
        Optional<PatternFingerprint> fingerprint = PatternFingerprint.load(data.m_128469_(FINGERPRINT_TAG));
        ResourceLocation adapterId = ResourceLocation.m_135820_(data.m_128461_(ADAPTER_ID_TAG));
        ResourceLocation recipeId = ResourceLocation.m_135820_(data.m_128461_(RECIPE_ID_TAG));
        // Each check here mirrors one the constructor would throw on: a null from m_135820_ for
        // either id, or a fingerprint with another version or digest length, gives empty.
        if (slot < 0 || fingerprint.isEmpty() || adapterId == null || recipeId == null) {
            return Optional.empty();
        }
        return Optional.of(new ProcessBinding(slot, fingerprint.orElseThrow(), adapterId, recipeId));
    }
}
