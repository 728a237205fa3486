// Stand-in for Minecraft (not served from Maven Central): the server's advancements by id, read from the data packs
// (data/<namespace>/advancement/<path>.json, with Advancement.CODEC) when the server loads its data.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private static final FileToIdConverter FILES = FileToIdConverter.json("advancement");
    private Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** Reads every advancement file; one that does not decode is logged and left out, as the game does. */
    public void load(ResourceManager manager) {
        Map<Identifier, AdvancementHolder> byId = new LinkedHashMap<>();
        FILES.listMatchingResources(manager).forEach((file, resource) -> {
            Identifier id = FILES.fileToId(file);
            try (Reader reader = resource.openAsReader()) {
                Advancement.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .ifSuccess(advancement -> byId.put(id, new AdvancementHolder(id, advancement)))
                        .ifError(error -> LOGGER.error("Parsing error loading advancement {}: {}", id, error.message()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Parsing error loading advancement {}", id, e);
            }
        });
        advancements = byId;
    }

    @Nullable
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
