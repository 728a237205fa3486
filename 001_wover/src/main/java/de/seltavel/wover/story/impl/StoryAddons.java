package de.seltavel.wover.story.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.HomeBeautyRuleRegistry;
import de.seltavel.wover.story.api.NpcCompanionRegistry;
import de.seltavel.wover.story.api.NpcGiftRegistry;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcRelationshipRegistry;
import de.seltavel.wover.story.api.NpcSpeechRegistry;
import de.seltavel.wover.story.api.NpcTradeRegistry;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.TradeOfferRegistry;
import de.seltavel.wover.story.api.TradeTableRegistry;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.ApiStatus;

/**
 * The file an add-on puts next to its story content: `&lt;namespace&gt;:wover/addon.json`.
 * It holds information about the add-on, like what else it requires to be present.
 */
@ApiStatus.Internal
public final class StoryAddons {
    /// What an add-on needs next to its own presence.
    ///
    /// [#requires] are the mod ids or content namespaces that have to be present for this add-on.
    public record Info(List<String> requires) {
        /**
         * requires is optional and defaults to an empty list, so a file holding just {} parses and
         * never counts as missing anything.
         */
        public static final Codec<Info> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.listOf().optionalFieldOf("requires", List.of()).forGetter(Info::requires)
        ).apply(instance, Info::new));
    }

    private StoryAddons() {
    }

    /// Where the file for the [namespace] is read from.
    public static Identifier file(String namespace) {
        return Identifier.fromNamespaceAndPath(namespace, "wover/addon.json");
    }

    /// The add-ons that have a [Info.requires] pack missing.
    /// A pack counts as present when [present] says so, and that covers mods and data-packs.
    public static Map<String, List<String>> missing(Map<String, Info> addons, Predicate<String> present) {
        Map<String, List<String>> missing = new LinkedHashMap<>();
        addons.forEach((namespace, info) -> {
            // An add-on that lists its own namespace is never reported as missing itself.
            List<String> absent = info.requires().stream()
                    .filter(id -> !id.equals(namespace) && !present.test(id))
                    .toList();
            // Add-ons whose requirements are all present are left out, so an empty result means
            // nothing is missing.
            if (!absent.isEmpty()) missing.put(namespace, absent);
        });
        return missing;
    }

    /// Every add-on file in the [manager][ResourceManager] goes into the returned map under its namespace.
    public static Map<String, Info> read(ResourceManager manager) {
        Map<String, Info> out = new LinkedHashMap<>();
        for (String namespace : manager.getNamespaces()) {
            Optional<Resource> resource = manager.getResource(file(namespace));
            // Namespaces without an add-on file are skipped without a warning.
            if (resource.isEmpty()) continue;
            try (BufferedReader reader = resource.get().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                // A file that does not match the codec is logged and left out of the map, so its
                // requirements are never checked.
                Info.CODEC.parse(JsonOps.INSTANCE, json)
                        .ifSuccess(info -> out.put(namespace, info))
                        .ifError(error -> LibWoverStory.C.LOG.warn("{} is not a valid add-on file: {}",
                                file(namespace), error.message()));
            } catch (Exception ex) {
                LibWoverStory.C.LOG.warn("{} could not be read: {}", file(namespace), ex.toString());
            }
        }
        return out;
    }

    /// Logs every add-on whose requirements are not fulfilled and
    /// returns how many that were.
    public static int logMissing(MinecraftServer server) {
        server.registryAccess();
        // Mod ids are checked first. A data-pack has no mod id, so it only counts as present
        // through registered story content under its namespace.
        Predicate<String> present = id -> FabricLoader.getInstance().isModLoaded(id) || hasContent(server, id);
        Map<String, List<String>> missing = missing(read(server.getResourceManager()), present);
        missing.forEach((namespace, absent) -> LibWoverStory.C.LOG.warn(
                "The add-on {} requires {}, which {} not loaded: its content for them is skipped",
                namespace, absent, absent.size() == 1 ? "is" : "are"));
        // This counts add-ons, not missing ids: one add-on lacking three packs counts as 1.
        return missing.size();
    }

    /// Whether any story content of the [wanted namespace][namespace] is registered.
    private static boolean hasContent(MinecraftServer server, String namespace) {
        RegistryAccess access = server.registryAccess();
        // Only these story registries count. A namespace with content only in other registries is
        // not seen as present.
        List<ResourceKey<? extends Registry<?>>> registries = new ArrayList<>();
        registries.add(NpcRegistry.NPC_REGISTRY);
        registries.add(QuestRegistry.QUEST_REGISTRY);
        registries.add(ScreenRegistry.SCREEN_REGISTRY);
        registries.add(ButtonRegistry.BUTTON_REGISTRY);
        registries.add(TradeTableRegistry.TRADE_TABLE_REGISTRY);
        registries.add(NpcSpeechRegistry.NPC_SPEECH_REGISTRY);
        registries.add(NpcGiftRegistry.NPC_GIFT_REGISTRY);
        registries.add(NpcTradeRegistry.NPC_TRADE_REGISTRY);
        registries.add(TradeOfferRegistry.TRADE_OFFER_REGISTRY);
        registries.add(NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY);
        registries.add(NpcCompanionRegistry.NPC_COMPANION_REGISTRY);
        registries.add(HomeBeautyRuleRegistry.HOME_BEAUTY_RULE_REGISTRY);

        for (var registryKey : registries) {
            // A registry that this access does not hold is skipped instead of failing the check.
            Optional<Registry<Object>> registry = access.lookup(registryKey);
            // This stops at the first entry whose namespace matches, in any of the registries.
            if (registry.isPresent() && registry.get().listElementIds()
                    .anyMatch(id -> id.identifier().getNamespace().equals(namespace))) {
                return true;
            }
        }
        return false;
    }
}
