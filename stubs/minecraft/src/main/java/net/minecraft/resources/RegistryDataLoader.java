// Stand-in for Minecraft (not served from Maven Central): loads the data-pack (dynamic) registries: each registered registry reads
// data/<namespace>/<registry dir>/<name>.json from the packs (class path and data-pack folders) and decodes every file with the
// registry's codec, then its tags. Mods add registries with register(key, codec) (Fabric's DynamicRegistries and wover's
// DatapackRegistryBuilder call it). Files that fail are collected and thrown together, as the game does.
package net.minecraft.resources;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public final class RegistryDataLoader {
    private static final List<RegistryData<?>> REGISTRIES = new CopyOnWriteArrayList<>();

    // The data-pack registries of world generation that the built code reads.
    static {
        register(net.minecraft.core.registries.Registries.FEATURE, net.minecraft.world.level.levelgen.feature.Feature.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.PLACED_FEATURE, net.minecraft.world.level.levelgen.placement.PlacedFeature.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.BIOME, net.minecraft.world.level.biome.Biome.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.WORLD_PRESET, net.minecraft.world.level.levelgen.presets.WorldPreset.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.FLAT_LEVEL_GENERATOR_PRESET,
                net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset.DIRECT_CODEC);
    }

    // The data-pack registries of the game that the built code reads (the structure registries).
    static {
        register(net.minecraft.core.registries.Registries.PROCESSOR_LIST,
                net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.TEMPLATE_POOL,
                net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.STRUCTURE, net.minecraft.world.level.levelgen.structure.Structure.DIRECT_CODEC);
        register(net.minecraft.core.registries.Registries.STRUCTURE_SET, net.minecraft.world.level.levelgen.structure.StructureSet.DIRECT_CODEC);
    }

    // The cows' looks, which the cow renderer reads.
    static {
        register(net.minecraft.core.registries.Registries.COW_VARIANT, net.minecraft.world.entity.animal.cow.CowVariant.DIRECT_CODEC);
    }

    private RegistryDataLoader() {
    }

    /** A data-pack registry: its key and the codec of its entries. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }

    /** Adds a data-pack registry; a second call for the same key replaces the codec. */
    public static <T> void register(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
        REGISTRIES.removeIf(data -> data.key() == key);
        REGISTRIES.add(new RegistryData<>(key, elementCodec));
    }

    public static List<RegistryData<?>> registries() {
        return List.copyOf(REGISTRIES);
    }

    /**
     * Creates every registered data-pack registry and fills it from the packs. Entries of one registry may refer to entries of
     * another (or of a built-in registry) by holder.
     *
     * @throws IllegalStateException listing every file that failed to load
     */
    public static RegistryAccess.Frozen load(ResourceManager manager, RegistryAccess builtIn) {
        Map<ResourceKey<? extends Registry<?>>, MappedRegistry<?>> loading = new LinkedHashMap<>();
        for (RegistryData<?> data : REGISTRIES) loading.put(data.key(), new MappedRegistry<>(data.key()));
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, loadingLookup(loading, builtIn));
        Map<String, String> errors = new LinkedHashMap<>();
        for (RegistryData<?> data : REGISTRIES) loadContents(manager, ops, data, loading.get(data.key()), errors);
        loading.values().forEach(registry -> registry.unboundKeys().forEach(key -> errors.put(key.toString(), "Unbound value")));
        if (!errors.isEmpty()) {
            StringBuilder message = new StringBuilder("Failed to load registries due to above errors");
            errors.forEach((where, error) -> message.append("\n  ").append(where).append(": ").append(error));
            throw new IllegalStateException(message.toString());
        }
        loading.values().forEach(registry -> TagLoader.loadAndBind(manager, registry));
        return new RegistryAccess.ImmutableRegistryAccess(loading.values().stream());
    }

    @SuppressWarnings("unchecked")
    private static <T> void loadContents(ResourceManager manager, RegistryOps<JsonElement> ops, RegistryData<T> data,
                                         MappedRegistry<?> target, Map<String, String> errors) {
        MappedRegistry<T> registry = (MappedRegistry<T>) target;
        FileToIdConverter files = FileToIdConverter.registry(data.key());
        manager.listResources(files.prefix(), id -> id.getPath().endsWith(files.extension())).forEach((file, resource) -> {
            ResourceKey<T> key = ResourceKey.create(data.key(), files.fileToId(file));
            String where = data.key().identifier() + ": " + file + " (pack " + resource.sourcePackId() + ")";
            try (Reader reader = resource.openAsReader()) {
                data.elementCodec().parse(ops, JsonParser.parseReader(reader))
                        .ifSuccess(value -> registry.register(key, value))
                        .ifError(error -> errors.put(where, error.message()));
            } catch (Exception e) {
                errors.put(where, String.valueOf(e));
            }
        });
    }

    /**
     * The built-in registries and the ones being loaded; a lookup into the latter hands out holders of entries not read yet and the
     * named sets of tags, filled when the tags bind.
     */
    private static HolderLookup.Provider loadingLookup(Map<ResourceKey<? extends Registry<?>>, MappedRegistry<?>> loading, RegistryAccess builtIn) {
        return new HolderLookup.Provider() {
            @Override
            public Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
                return Stream.concat(builtIn.listRegistryKeys(), loading.keySet().stream());
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                MappedRegistry<T> registry = (MappedRegistry<T>) loading.get(key);
                if (registry == null) return builtIn.lookup(key);
                return Optional.of(new HolderLookup.RegistryLookup.Delegate<T>() {
                    @Override
                    public HolderLookup.RegistryLookup<T> parent() {
                        return registry;
                    }

                    @Override
                    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
                        return Optional.of(registry.getOrCreateHolder(entry));
                    }

                    @Override
                    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                        return Optional.of(registry.getOrThrow(tag));
                    }
                });
            }
        };
    }
}
