// Stand-in for Minecraft (not served from Maven Central): the stand-in's replacement for the injection points through which the
// real host fires the Fabric API events (mixins into Minecraft). The Fabric API stand-in registers its listeners here; the
// stand-in server and registries call them at the moments the real game does.
package net.minecraft.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;

public final class Hooks {
    /** After an entry was added to a registry (Fabric: RegistryEntryAddedCallback). */
    public static final List<RegistryEntryAdded> REGISTRY_ENTRY_ADDED = new CopyOnWriteArrayList<>();
    /** After the tag files of a registry were read, before they are resolved; listeners may add entries. */
    public static final List<TagEntriesLoaded> TAG_ENTRIES_LOADED = new CopyOnWriteArrayList<>();
    /** After the tags of the registries were bound (Fabric: CommonLifecycleEvents.TAGS_LOADED). */
    public static final List<TagsLoaded> TAGS_LOADED = new CopyOnWriteArrayList<>();
    /** Server lifecycle (Fabric: ServerLifecycleEvents.SERVER_STARTING … SERVER_STOPPED). */
    public static final List<Consumer<MinecraftServer>> SERVER_STARTING = new CopyOnWriteArrayList<>();
    public static final List<Consumer<MinecraftServer>> SERVER_STARTED = new CopyOnWriteArrayList<>();
    public static final List<Consumer<MinecraftServer>> SERVER_STOPPING = new CopyOnWriteArrayList<>();
    public static final List<Consumer<MinecraftServer>> SERVER_STOPPED = new CopyOnWriteArrayList<>();
    /** After each server tick (Fabric: ServerTickEvents.END_SERVER_TICK). */
    public static final List<Consumer<MinecraftServer>> END_SERVER_TICK = new CopyOnWriteArrayList<>();
    /** After the data packs were reloaded (Fabric: ServerLifecycleEvents.END_DATA_PACK_RELOAD). */
    public static final List<DataPackReloaded> END_DATA_PACK_RELOAD = new CopyOnWriteArrayList<>();

    private Hooks() {
    }

    /** Calls every listener of a lifecycle list. */
    public static void fire(List<Consumer<MinecraftServer>> listeners, MinecraftServer server) {
        for (Consumer<MinecraftServer> listener : listeners) listener.accept(server);
    }

    @FunctionalInterface
    public interface RegistryEntryAdded {
        void added(Registry<?> registry, Holder.Reference<?> holder);
    }

    @FunctionalInterface
    public interface TagEntriesLoaded {
        void loaded(ResourceKey<? extends Registry<?>> registry, Map<Identifier, List<TagLoader.EntryWithSource>> entries);
    }

    @FunctionalInterface
    public interface TagsLoaded {
        void loaded(RegistryAccess registries, boolean client);
    }

    @FunctionalInterface
    public interface DataPackReloaded {
        void reloaded(MinecraftServer server, ResourceManager resources, boolean success);
    }
}
