// Stand-in for Minecraft (not served from Maven Central): the registry kept in plain maps: entries by key, id, value, and tags.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.standin.Hooks;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> pending = new LinkedHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // No frozen check: this stub accepts entries at any time, unlike Minecraft, which throws
        // when registering into a frozen registry.
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> holder = intrusive.remove(value);
        if (holder == null) holder = pending.remove(entryKey);
        if (holder == null) holder = new Holder.Reference<>(this, entryKey, value);
        holder.bindKey(entryKey);
        holder.bindValue(value);
        byKey.put(entryKey, holder);
        byLocation.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        byId.add(holder);
        for (var listener : Hooks.REGISTRY_ENTRY_ADDED) listener.added(this, holder);
        return holder;
    }

    /** The holder of a value that is registered later (blocks, items, …: their builtInRegistryHolder()). */
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        // Always creates the holder here, unlike Minecraft, which throws for a registry not built
        // to hold intrusive holders.
        return intrusive.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
    }

    /** The holder of a key whose value is registered later (a reference between data-pack files); see {@link #unboundKeys}. */
    public synchronized Holder.Reference<T> getOrCreateHolder(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = byKey.get(entryKey);
        return holder != null ? holder : pending.computeIfAbsent(entryKey, k -> Holder.Reference.createStandAlone(this, k));
    }

    /** Keys handed out by getOrCreateHolder that were never registered. */
    public synchronized Set<ResourceKey<T>> unboundKeys() {
        return Set.copyOf(pending.keySet());
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = byKey.get(entryKey);
        return holder == null ? null : holder.value();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byKey.get(entryKey));
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /** A tag named before the tags are loaded is created empty and bound when they are. */
    @Override
    public synchronized HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        // Unlike Minecraft, where getOrThrow throws for an unknown tag, this creates and keeps an
        // empty named set.
        return tags.computeIfAbsent(tag, t -> HolderSet.emptyNamed(this, t));
    }

    @Override
    public Set<Identifier> keySet() {
        return Set.copyOf(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byKey.values().stream()
                .map(h -> (Map.Entry<ResourceKey<T>, T>) new AbstractMap.SimpleImmutableEntry<>(h.key(), h.value()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return byKey.containsKey(entryKey);
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public int size() {
        return byKey.size();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return List.copyOf(tags.values()).stream();
    }

    @Override
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> contents) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> byHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> holder : byId) byHolder.put(holder, new HashSet<>());
        for (var entry : contents.entrySet()) {
            for (Holder<T> holder : entry.getValue()) {
                // A direct holder, or one not registered here, is skipped silently and still lands
                // in the tag's contents below; Minecraft throws for both.
                if (holder instanceof Holder.Reference<T> ref && byHolder.containsKey(ref)) byHolder.get(ref).add(entry.getKey());
            }
        }
        byHolder.forEach(Holder.Reference::bindTags);
        for (HolderSet.Named<T> set : tags.values()) set.bind(List.of());
        contents.forEach((tag, holders) -> getOrThrow(tag).bind(holders));
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
