// Stand-in for Minecraft (not served from Maven Central): a pack the repository found, with its metadata (pack.mcmeta) and how
// to open its files.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
    }

    /** The pack, or null when its pack.mcmeta can't be read. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        // The type and selection config are ignored in this stub, while the game checks
        // compatibility against the pack type and keeps the selection config on the pack.
        Metadata metadata = readPackMetadata(location, resources);
        return metadata == null ? null : new Pack(location, resources, metadata);
    }

    /** Reads pack.mcmeta: {"pack": {"description": …}, "overlays": {"entries": [{"directory": …}]}}; null when it can't. */
    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openMetadata(location)) {
            var file = pack.getRootResource("pack.mcmeta");
            if (file == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            JsonObject json;
            try (InputStream in = file.get()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonElement description = json.getAsJsonObject("pack").get("description");
            Component text = description == null ? Component.empty()
                    : ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, description).result().orElse(Component.empty());
            List<String> overlays = json.has("overlays")
                    ? json.getAsJsonObject("overlays").getAsJsonArray("entries").asList().stream()
                            .map(e -> e.getAsJsonObject().get("directory").getAsString()).toList()
                    : List.of();
            // Compatibility is always COMPATIBLE and no features are requested, whatever
            // pack.mcmeta says, unlike the game, which derives compatibility from the pack's
            // format and reads requested features from the file's features section.
            return new Metadata(text, PackCompatibility.COMPATIBLE, Set.of(), overlays);
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), e);
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public PackSource getPackSource() {
        return location.source();
    }

    /** The pack's files, as its supplier opens them with the metadata (a mod's pack composes its overlays over them). */
    public Stream<PackResources> open() {
        return Stream.of(resources.openFull(location, metadata));
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    public record Metadata(Component description, PackCompatibility compatibility, Set<Identifier> requestedFeatures, List<String> overlays) {
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);

        default PackResources openMetadata(PackLocationInfo location) {
            return openPrimary(location);
        }
    }
}
