// Stand-in for Minecraft's Registry: only the members this mod and the stand-in host call.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> {
    /** containsKey */
    boolean m_7804_(ResourceLocation key);

    /** getKey */
    @Nullable
    ResourceLocation m_7981_(T value);

    /** get */
    @Nullable
    T m_7745_(ResourceLocation key);

    /** getTag: the members of a bound tag, empty where the tag is unknown. */
    Optional<List<T>> m_203431_(TagKey<T> tag);

    /** Host: replaces every tag of this registry, as a data load does. */
    void bindTags(Map<TagKey<T>, List<T>> tags);
}
