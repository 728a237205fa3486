package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/// A registry reference with optional tag: an id, or '#tag'.
///
/// @param <T> type of the registry entries
public record ContentRef<T>(
        ResourceKey<? extends Registry<T>> registry,
        Identifier id,
        boolean tag
) {
    public static <T> Codec<ContentRef<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(s -> {
            // A leading `#` marks a tag and is stripped before parsing; `toString` adds it back,
            // so decoding and encoding round-trip.
            boolean tag = s.startsWith("#");
            var id = Identifier.tryParse(tag ? s.substring(1) : s);
            // `tryParse` gives null for an invalid id, which becomes a decode error.
            return id == null
                    ? DataResult.error(() -> "Not a valid id or tag: " + s)
                    : DataResult.success(new ContentRef<>(registry, id, tag));
        }, ContentRef::toString);
    }

    /// A single reference or a list of references: a lone entry is not required to be wrapped in a list.
    public static <T> Codec<List<ContentRef<T>>> listCodec(ResourceKey<? extends Registry<T>> registry) {
        var single = codec(registry);
        // The list form is tried first; a lone entry is wrapped with `List::of`. Encoding always
        // writes a list.
        return Codec.withAlternative(single.listOf(), single, List::of);
    }


    public static <T> ContentRef<T> of(ResourceKey<T> key) {
        // Turns the registry location of the key into the key of that registry.
        return new ContentRef<>(ResourceKey.createRegistryKey(key.registry()), key.identifier(), false);
    }

    public static <T> ContentRef<T> of(TagKey<T> tag) {
        return new ContentRef<>(tag.registry(), tag.location(), true);
    }


    public TagKey<T> tagKey() {return TagKey.create(registry, id);}

    public boolean matches(Holder<T> entry) {
        // A tag ref matches any member of the tag; a plain ref matches only that exact id.
        return tag ? entry.is(tagKey()) : entry.is(id);
    }

    @Override
    public String toString() {
        return (tag ? "#" : "") + id;
    }
}
