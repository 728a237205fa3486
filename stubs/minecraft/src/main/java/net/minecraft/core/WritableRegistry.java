// Stand-in for Minecraft (not served from Maven Central): a registry that takes new entries and tag bindings.
package net.minecraft.core;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** Replaces all tags of this registry with the given contents. */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);
}
