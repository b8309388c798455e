// Stand-in helper for AE2's item and fluid keys: a registered object with an optional tag, compared by value.
package appeng.api.stacks;

import java.util.Objects;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

abstract class RegisteredKey<T> extends AEKey {
    private final IForgeRegistry<T> registry;
    final T value;
    @Nullable
    final CompoundTag tag;

    RegisteredKey(IForgeRegistry<T> registry, T value, @Nullable CompoundTag tag) {
        this.registry = registry;
        this.value = value;
        this.tag = tag == null || tag.isEmpty() ? null : tag.m_6426_();
    }

    /** Reads the id and tag that toTag writes; null where the id names nothing registered. */
    @Nullable
    static <T, K> K fromTag(IForgeRegistry<T> registry, CompoundTag data, BiFunction<T, CompoundTag, K> factory) {
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("id"));
        T value = id == null ? null : registry.getValue(id);
        return value == null ? null : factory.apply(value, data.m_128425_("tag", Tag.TAG_COMPOUND) ? data.m_128469_("tag") : null);
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    @Override
    public ResourceLocation getId() {
        return Objects.requireNonNull(registry.getKey(value), "unregistered " + value);
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag data = new CompoundTag();
        data.m_128359_("id", getId().toString());
        if (tag != null) {
            data.m_128365_("tag", tag.m_6426_());
        }
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other != null && other.getClass() == getClass()
                && value == ((RegisteredKey<?>) other).value && Objects.equals(tag, ((RegisteredKey<?>) other).tag);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(value) + Objects.hashCode(tag);
    }
}
