// Stand-in for Minecraft (not served from Maven Central): the stand-in's replacement for the injection points through which the
// real host fires the Fabric API events (mixins into Minecraft). The Fabric API stand-in registers its listeners here; the
// stand-in server and registries call them at the moments the real game does.
package net.minecraft.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagLoader;

public final class Hooks {
    /** After an entry was added to a registry (Fabric: RegistryEntryAddedCallback). */
    public static final List<RegistryEntryAdded> REGISTRY_ENTRY_ADDED = new CopyOnWriteArrayList<>();

    /** After the tag files of a registry were read, before they are resolved; listeners may add entries. */
    public static final List<TagEntriesLoaded> TAG_ENTRIES_LOADED = new CopyOnWriteArrayList<>();

    private Hooks() {
    }

    @FunctionalInterface
    public interface RegistryEntryAdded {
        void added(Registry<?> registry, Holder.Reference<?> holder);
    }

    @FunctionalInterface
    public interface TagEntriesLoaded {
        void loaded(ResourceKey<? extends Registry<?>> registry, Map<Identifier, List<TagLoader.EntryWithSource>> entries);
    }
}
