package de.seltavel.wunderlib.tag.api.event.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/**
 * The tags of one registry while they are built: what {@link #add} adds joins the entries read
 * from the data packs.
 *
 * @param <T> the type of the registry's entries
 */
public class TagBootstrapContext<T> {
    private final Registry<T> registry;
    private final Map<Identifier, List<TagLoader.EntryWithSource>> entries;
    private final String source;

    public TagBootstrapContext(Registry<T> registry, Map<Identifier, List<TagLoader.EntryWithSource>> entries, String source) {
        this.registry = registry;
        this.entries = entries;
        this.source = source;
    }

    @SafeVarargs
    public final void add(TagKey<T> tag, T... values) {
        for (T value : values) add(tag, registry.getKey(value));
    }

    @SafeVarargs
    public final void add(TagKey<T> tag, ResourceKey<T>... keys) {
        for (ResourceKey<T> key : keys) add(tag, key.identifier());
    }

    /** Adds the value to every one of the tags. */
    @SafeVarargs
    public final void add(T value, TagKey<T>... tags) {
        for (TagKey<T> tag : tags) add(tag, registry.getKey(value));
    }

    /** Adds the value to every one of the tags as an entry the tag loads without. */
    @SafeVarargs
    public final void addOptional(T value, TagKey<T>... tags) {
        for (TagKey<T> tag : tags) add(tag, registry.getKey(value), false);
    }

    private void add(TagKey<T> tag, Identifier id) {
        add(tag, id, true);
    }

    private void add(TagKey<T> tag, Identifier id, boolean required) {
        if (id == null) throw new IllegalArgumentException("Not registered in " + registry.key() + ", cannot join " + tag);
        entries.computeIfAbsent(tag.location(), t -> new ArrayList<>()).add(new TagLoader.EntryWithSource(
                required ? TagEntry.element(id) : TagEntry.optionalElement(id), source));
    }
}
