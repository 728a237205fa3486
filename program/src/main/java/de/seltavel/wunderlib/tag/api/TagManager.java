package de.seltavel.wunderlib.tag.api;

import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.standin.Hooks;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The tag registries by registry. When the host reads a registry's tag files, the subscribers of
 * its {@link TagRegistry#bootstrapEvent()} add their entries, then the load processors see the
 * result.
 */
public final class TagManager {
    public static final TagRegistry<Block, TagBootstrapContext<Block>> BLOCKS = registerType(BuiltInRegistries.BLOCK);
    public static final TagRegistry<Item, TagBootstrapContext<Item>> ITEMS = registerType(BuiltInRegistries.ITEM);

    private TagManager() {
    }

    public static <T> TagRegistry<T, TagBootstrapContext<T>> registerType(Registry<T> registry) {
        return registerType(registry, Registries.tagsDirPath(registry.key()));
    }

    public static <T> TagRegistry<T, TagBootstrapContext<T>> registerType(Registry<T> registry, String directory) {
        TagRegistry<T, TagBootstrapContext<T>> tags = new TagRegistry<>(registry, directory);
        Hooks.TAG_ENTRIES_LOADED.add((key, entries) -> {
            if (key.equals(registry.key())) tags.bootstrap(new TagBootstrapContext<>(registry, entries, "wunderlib"));
        });
        return tags;
    }

    /** Runs the processor on the tag entries of the registry each time they are read from the data packs. */
    public static void registerLoadProcessor(ResourceKey<? extends Registry<?>> registry,
                                             Consumer<Map<Identifier, List<TagLoader.EntryWithSource>>> processor) {
        Hooks.TAG_ENTRIES_LOADED.add((key, entries) -> {
            if (key.equals(registry)) processor.accept(entries);
        });
    }
}
