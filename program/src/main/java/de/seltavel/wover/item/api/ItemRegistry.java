package de.seltavel.wover.item.api;

import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.ItemKey;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * The items one mod registers, in registration order, with the item tags recorded for them in datagen.
 */
public final class ItemRegistry {
    private static final Map<String, ItemRegistry> BY_MOD = new LinkedHashMap<>();

    public final ModCore C;
    private final Map<ResourceKey<Item>, Item> entries = new LinkedHashMap<>();
    private final Map<Item, List<TagKey<Item>>> tags = new LinkedHashMap<>();
    private final Set<Item> optionalTags = new LinkedHashSet<>();

    private ItemRegistry(ModCore core) {
        this.C = core;
    }

    /** The registry of the mod; one per mod id and namespace (a mod may define content in several namespaces). */
    public static synchronized ItemRegistry forMod(ModCore core) {
        return BY_MOD.computeIfAbsent(core.modId + " " + core.namespace, id -> new ItemRegistry(core));
    }

    /** The key of an item of this mod that may not be registered yet. */
    public <I extends Item> ItemKey<I> key(String path, Class<I> type) {
        return new ItemKey<>(this, C.id(path), type);
    }

    /** The key of the entity type an item of this mod brings along, named like the item. */
    public ResourceKey<EntityType<?>> entityKey(String path) {
        return ResourceKey.create(Registries.ENTITY_TYPE, C.id(path));
    }

    /** Registers the item in the game's registry and records the item tags datagen gave it. */
    public synchronized <I extends Item> void register(DefinitionContext ctx, ResourceKey<Item> key, I item,
                                                       @Nullable TagKey<Item>[] itemTags) {
        ctx.requireOpen();
        Registry.register(BuiltInRegistries.ITEM, key, item);
        entries.put(key, item);
        if (itemTags != null) tags.put(item, List.of(itemTags));
    }

    /** The item's tags are written as optional entries, since the item may not load. */
    public synchronized void markOptionalTags(Item item) {
        optionalTags.add(item);
    }

    public synchronized boolean hasOptionalTags(Item item) {
        return optionalTags.contains(item);
    }

    public synchronized List<TagKey<Item>> tags(Item item) {
        return tags.getOrDefault(item, List.of());
    }

    /** The registered items, in registration order. */
    public synchronized Stream<Map.Entry<ResourceKey<Item>, Item>> allEntries() {
        return new ArrayList<>(entries.entrySet()).stream();
    }
}
