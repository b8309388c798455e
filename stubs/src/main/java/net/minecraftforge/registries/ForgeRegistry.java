// Stand-in for Forge's ForgeRegistry: a registry held in two maps, also the vanilla Registry view.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private Map<TagKey<V>, List<V>> tags = Map.of();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        if (values.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        }
        values.put(key, value);
        keys.put(value, key);
    }

    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    @Override
    @Nullable
    public V getValue(ResourceLocation key) {
        // An unknown key gives null here for every registry, while Forge's defaulted registries,
        // such as blocks, items and fluids, give their default entry instead.
        return values.get(key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return values.containsKey(key);
    }

    @Override
    public boolean m_7804_(ResourceLocation key) {
        return containsKey(key);
    }

    @Override
    @Nullable
    public ResourceLocation m_7981_(V value) {
        return getKey(value);
    }

    @Override
    @Nullable
    public V m_7745_(ResourceLocation key) {
        return getValue(key);
    }

    @Override
    public Optional<List<V>> m_203431_(TagKey<V> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public void bindTags(Map<TagKey<V>, List<V>> tags) {
        Map<TagKey<V>, List<V>> bound = new LinkedHashMap<>();
        tags.forEach((tag, members) -> bound.put(tag, List.copyOf(members)));
        this.tags = bound;
    }
}
