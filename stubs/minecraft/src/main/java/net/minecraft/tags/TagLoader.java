// Stand-in for Minecraft (not served from Maven Central): reads the tag files of a registry (data/<ns>/tags/<registry dir>/<path>.json,
// {"replace": bool, "values": [...]}) from all packs, resolves nested tags and binds the result to the registry's holders.
package net.minecraft.tags;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.standin.Hooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);
    private static final Codec<TagFile> FILE_CODEC = RecordCodecBuilder.create(i -> i.group(
            TagEntry.CODEC.listOf().fieldOf("values").forGetter(TagFile::entries),
            Codec.BOOL.optionalFieldOf("replace", false).forGetter(TagFile::replace)
    ).apply(i, TagFile::new));

    private TagLoader() {
    }

    private record TagFile(List<TagEntry> entries, boolean replace) {
    }

    /** One entry of a tag and the pack it came from. */
    public record EntryWithSource(TagEntry entry, String source) {
        @Override
        public String toString() {
            return entry + " (from " + source + ")";
        }
    }

    /** The entries of every tag of the registry, in pack order; a file with "replace" drops the entries of lower packs. */
    public static Map<Identifier, List<EntryWithSource>> load(ResourceManager manager, ResourceKey<? extends Registry<?>> registry) {
        FileToIdConverter files = FileToIdConverter.json(Registries.tagsDirPath(registry));
        Map<Identifier, List<EntryWithSource>> tags = new LinkedHashMap<>();
        manager.listResourceStacks(files.prefix(), id -> id.getPath().endsWith(files.extension())).forEach((file, stack) -> {
            Identifier id = files.fileToId(file);
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    TagFile tag = FILE_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
                    List<EntryWithSource> entries = tags.computeIfAbsent(id, k -> new ArrayList<>());
                    if (tag.replace()) entries.clear();
                    tag.entries().forEach(entry -> entries.add(new EntryWithSource(entry, resource.sourcePackId())));
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", id, file, resource.sourcePackId(), e);
                }
            }
        });
        // Each listener in Hooks.TAG_ENTRIES_LOADED gets the registry and the merged entry map
        // before any resolving; Minecraft's own tag loader has no such callback step.
        for (var listener : Hooks.TAG_ENTRIES_LOADED) listener.loaded(registry, tags);
        return tags;
    }

    /** Resolves the entries against the registry; a tag with missing required references is left out and logged. */
    public static <T> Map<TagKey<T>, List<Holder<T>>> build(Registry<T> registry, Map<Identifier, List<EntryWithSource>> entries) {
        Map<Identifier, List<Holder<T>>> built = new LinkedHashMap<>();
        for (Identifier id : entries.keySet()) resolve(registry, entries, id, built, new HashSet<>());
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        built.forEach((id, holders) -> {
            if (holders != null) tags.put(TagKey.create(registry.key(), id), holders);
        });
        return tags;
    }

    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<Identifier, List<EntryWithSource>> entries, Identifier id,
                                               Map<Identifier, List<Holder<T>>> built, Set<Identifier> visiting) {
        if (built.containsKey(id)) return built.get(id);
        if (!visiting.add(id)) {
            LOGGER.error("Couldn't load tag {} as it references itself", id);
            return null;
        }
        Set<Holder<T>> holders = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (EntryWithSource source : entries.get(id)) {
            TagEntry entry = source.entry();
            if (entry.isTag()) {
                List<Holder<T>> nested = entries.containsKey(entry.getId()) ? resolve(registry, entries, entry.getId(), built, visiting) : null;
                if (nested != null) holders.addAll(nested);
                else if (entry.isRequired()) missing.add(source.toString());
            } else {
                var holder = registry.get(entry.getId());
                if (holder.isPresent()) holders.add(holder.get());
                else if (entry.isRequired()) missing.add(source.toString());
            }
        }
        visiting.remove(id);
        List<Holder<T>> result = missing.isEmpty() ? List.copyOf(holders) : null;
        if (result == null) LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, String.join(", ", missing));
        built.put(id, result);
        return result;
    }

    /** Loads the tags of the registry from the packs and binds them. */
    public static <T> void loadAndBind(ResourceManager manager, WritableRegistry<T> registry) {
        registry.bindTags(build(registry, load(manager, registry.key())));
    }
}
