// Stand-in for Minecraft (not served from Maven Central): a reload listener that decodes every JSON file of a folder with a codec
// (plain JSON, or the server's registry ops for content that names registry entries) and hands the values by id to apply.
package net.minecraft.server.packs.resources;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes every matching JSON file with the codec into a map by id, logging and skipping failures,
 * then hands that map to apply.
 */
public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);

    private final DynamicOps<JsonElement> ops;
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this(JsonOps.INSTANCE, codec, lister);
    }

    protected SimpleJsonResourceReloadListener(DynamicOps<JsonElement> ops, Codec<T> codec, FileToIdConverter lister) {
        this.ops = ops;
        this.codec = codec;
        this.lister = lister;
    }

    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> values = new LinkedHashMap<>();
        lister.listMatchingResources(manager).forEach((file, resource) -> {
            Identifier id = lister.fileToId(file);
            try (Reader reader = resource.openAsReader()) {
                codec.parse(ops, JsonParser.parseReader(reader))
                        .ifSuccess(value -> values.put(id, value))
                        .ifError(error -> LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, file, error.message()));
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", id, file, e);
            }
        });
        return values;
    }

    protected abstract void apply(Map<Identifier, T> values, ResourceManager manager, ProfilerFiller profiler);

    /**
     * Prepares and applies in one step on the calling thread with an empty profiler; Minecraft
     * instead prepares off the game thread and applies afterwards.
     */
    @Override
    public void reload(ResourceManager manager) {
        apply(prepare(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY);
    }
}
