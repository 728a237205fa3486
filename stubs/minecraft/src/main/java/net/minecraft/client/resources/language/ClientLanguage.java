// Stand-in for Minecraft (not served from Maven Central): the client's language: the translations of the language files
// (assets/<namespace>/lang/<language>.json) of every resource pack, a later pack's entry over an earlier one's.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLanguage extends Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientLanguage.class);
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    /** The translations of the named languages, in order (a later language's entry wins), from every namespace's files. */
    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> filenames) {
        Map<String, String> translations = new HashMap<>();
        for (String filename : filenames) {
            for (String namespace : resourceManager.getNamespaces()) {
                appendFrom(filename, resourceManager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/" + filename + ".json")), translations);
            }
        }
        return new ClientLanguage(Map.copyOf(translations));
    }

    private static void appendFrom(String languageName, List<Resource> resources, Map<String, String> output) {
        for (Resource resource : resources) {
            try (InputStream input = resource.open()) {
                Language.loadFromJson(input, output::put);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Failed to load translations for {} from pack {}", languageName, resource.sourcePackId(), e);
            }
        }
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    @Override
    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
