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
import de.seltavel.wunderlib.loader.api.WunderLoader;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.ApiStatus;

/**
 * Add-on packs declare what they require in a small file: {@code <ns>:wover/addon.json} in the
 * data pack.
 * <p>
 * {@code requires} lists mods and data packs. A requirement counts as present when a mod of that
 * id is loaded or when one of the story registries holds an entry in that namespace. Missing
 * requirements are only logged.
 */
@ApiStatus.Internal
public final class StoryAddons {
    /**
     * A missing "requires" field reads as an empty list.
     */
    public record Info(List<String> requires) {
        public static final Codec<Info> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("requires", List.of())
                        .forGetter(Info::requires)
        ).apply(i, Info::new));
    }

    private StoryAddons() {
    }

    public static Identifier file(String namespace) {
        return Identifier.fromNamespaceAndPath(namespace, "wover/addon.json");
    }

    /**
     * The requirements of each add-on in {@code declared} that {@code present} rejects, keyed by
     * add-on. An add-on requiring its own namespace is never reported for it.
     */
    public static Map<String, List<String>> missing(Map<String, Info> declared, Predicate<String> present) {
        // Insertion order keeps the report in the order the add-ons were read.
        Map<String, List<String>> result = new LinkedHashMap<>();
        declared.forEach((addon, info) -> {
            List<String> gone = info.requires().stream()
                    .filter(p -> !p.equals(addon) && !present.test(p))
                    .toList();
            // Add-ons with every requirement present are left out of the result entirely.
            if (!gone.isEmpty()) result.put(addon, gone);
        });
        return result;
    }

    /**
     * Every {@code addon.json} in the resource manager's namespaces that parses. One that cannot be
     * read or parsed is logged and skipped.
     */
    public static Map<String, Info> read(ResourceManager manager) {
        Map<String, Info> result = new LinkedHashMap<>();
        // One file per namespace; the namespace is used as the add-on's name.
        for (String namespace : manager.getNamespaces()) {
            Optional<Resource> resource = manager.getResource(file(namespace));
            if (resource.isEmpty()) continue;
            // The catch covers both read failures and malformed JSON. Codec errors are logged
            // separately below, and neither stops the other namespaces from being read.
            try (BufferedReader reader = resource.get().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                Info.CODEC.parse(JsonOps.INSTANCE, json)
                        .ifSuccess(info -> result.put(namespace, info))
                        .ifError(e -> LibWoverStory.C.LOG.warn("{} is not a valid add-on file: {}",
                                file(namespace), e.message()));
            } catch (Exception e) {
                LibWoverStory.C.LOG.warn("{} could not be read: {}", file(namespace), e.toString());
            }
        }
        return result;
    }

    /**
     * Reads every add-on on {@code server} and warns about what is missing. Returns how many add-ons
     * had something missing.
     */
    public static int logMissing(MinecraftServer server) {
        RegistryAccess registries = server.registryAccess();
        // A requirement is present as a loaded mod or as content in the story registries.
        Predicate<String> present = ns -> WunderLoader.isModLoaded(ns) || hasContent(server, ns);
        Map<String, List<String>> missing = missing(read(server.getResourceManager()), present);
        missing.forEach((addon, packs) -> LibWoverStory.C.LOG.warn(
                "The add-on {} requires {}, which {} not loaded: its content for them is skipped",
                addon, packs, packs.size() == 1 ? "is" : "are"));
        // This counts add-ons, not missing requirements.
        return missing.size();
    }

    /**
     * Whether any of the story registries holds an entry in {@code namespace}.
     */
    private static boolean hasContent(MinecraftServer server, String namespace) {
        RegistryAccess.Frozen access = server.registryAccess();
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

        for (ResourceKey<? extends Registry<?>> key : registries) {
            Optional<Registry<Object>> registry = access.lookup(key);
            // One entry in the namespace in any listed registry is enough; a registry absent from
            // the access is skipped.
            if (registry.isPresent() && registry.get().listElementIds()
                    .anyMatch(k -> k.identifier().getNamespace().equals(namespace)))
                return true;
        }
        return false;
    }
}
