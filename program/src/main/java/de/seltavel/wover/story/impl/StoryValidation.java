package de.seltavel.wover.story.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.TradeTableRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * Checks the story definitions for references to things that do not exist. Each definition is
 * encoded back to JSON and walked; fields that name something (the field-to-kind table) are resolved
 * against the registries and the game.
 *
 * <p>
 * The walk knows no file format, only which field names carry references.
 */
@ApiStatus.Internal
public final class StoryValidation {
    /**
     * What a reference names - singular, because {@link #noun()} is used in the problem messages.
     */
    public enum Kind {
        /**
         * Used as the singular noun in problem messages, for example "refers to the trade table
         * example:x", so a new constant needs a noun that reads in that sentence.
         */
        NPC("character"),
        SCREEN("screen"),
        QUEST("quest"),
        TRADE_TABLE("trade table"),
        BLOCK("block"),
        STRUCTURE("structure"),
        LOOT_TABLE("loot table"),
        ITEM("item"),
        MODEL("model"),
        TEXTURE("texture"),
        PORTRAIT("portrait");

        private final String noun;

        Kind(String noun) {
            this.noun = noun;
        }

        public String noun() {
            return noun;
        }

        /**
         * Story kinds: a dangling reference of one of these in the loading namespace is fatal in
         * {@link #failOnDangling}, everything else is only logged.
         */
        public boolean isStory() {
            // Only these four decide whether failOnDangling throws; blocks, structures, loot
            // tables, items and assets are never fatal, only warned.
            return this == NPC || this == SCREEN || this == QUEST || this == TRADE_TABLE;
        }
    }

    public record Problem(String file, String field, Kind kind, Identifier missing) {
        public String message() {
            return file + ": " + field + " refers to the " + kind.noun() + " " + missing
                    + ", which does not exist";
        }
    }

    /**
     * "is there such a thing" - the registries answer for story kinds, structures and loot tables,
     * the game for blocks and items.
     */
    @FunctionalInterface
    public interface Known {
        boolean has(Kind kind, Identifier id);
    }

    /**
     * Field name to what it names.
     */
    private static final Map<String, Kind> FIELDS = new LinkedHashMap<>();

    static {
        // One field name maps to one kind. Putting a name again in a later line overwrites the
        // earlier kind.
        for (String npc : new String[]{"npc", "speaker", "giver", "with", "from_npc", "other", "points_to"}) {
            FIELDS.put(npc, Kind.NPC);
        }
        for (String screen : new String[]{"screen", "back", "back_to", "introduction", "comeback_screen"}) {
            FIELDS.put(screen, Kind.SCREEN);
        }
        FIELDS.put("quest", Kind.QUEST);
        FIELDS.put("table", Kind.TRADE_TABLE);
        FIELDS.put("vessel", Kind.BLOCK);
        FIELDS.put("altar", Kind.BLOCK);
        FIELDS.put("shrine", Kind.STRUCTURE);
        FIELDS.put("loot_table", Kind.LOOT_TABLE);
    }

    private StoryValidation() {
    }

    /**
     * Walks {@code json} and checks every reference found in it; paths are reported dotted.
     */
    public static List<Problem> scan(String file, JsonElement json, Known known) {
        List<Problem> problems = new ArrayList<>();
        walk(file, "", "", json, known, problems);
        return problems;
    }

    private static void walk(
            String file, String path, String name,
            JsonElement element, Known known, List<Problem> out
    ) {
        if (element instanceof JsonArray array) {
            for (int i = 0; i < array.size(); i++) {
                // Array elements keep the field name of the array, so an object inside an "item"
                // array still counts as a child of "item" for kindOf.
                walk(file, path + "[" + i + "]", name, array.get(i), known, out);
            }
        } else if (element instanceof JsonObject object) {
            // an object with a namespaced "type" outside wover: follows its own format, so its
            // fields are not read as references (its children are still walked)
            boolean ours = interpreted(object);
            // Checked whether or not the object is interpreted, so "npcs" keys are checked even
            // under a foreign "type".
            boolean npcMap = "npcs".equals(name);
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String child = path.isEmpty() ? entry.getKey() : path + "." + entry.getKey();
                // the keys of an "npcs" object are character ids
                if (npcMap) {
                    check(file, child, Kind.NPC, entry.getKey(), known, out);
                }
                Kind kind = ours ? kindOf(name, entry.getKey()) : null;
                if (kind != null) {
                    // The value is checked as a reference and then still walked below, so an
                    // object under a reference field is searched for further references.
                    references(file, child, kind, entry.getValue(), known, out);
                }
                walk(file, child, entry.getKey(), entry.getValue(), known, out);
            }
        }
    }

    /**
     * Interpreted unless "type" is a string containing ':' outside the "wover:" prefix. A missing,
     * non-primitive or unnamespaced type, or a number like 3, counts as interpreted.
     */
    private static boolean interpreted(JsonObject object) {
        JsonElement type = object.get("type");
        return type == null
                || !type.isJsonPrimitive()
                || !type.getAsString().contains(":")
                || type.getAsString().startsWith("wover:");
    }

    /**
     * {@code "structure"} is a structure only inside {@code "home"}; {@code "id"} is an item only
     * inside {@code "item"}, {@code "buy"}, {@code "buy_b"} and {@code "sell"}.
     */
    private static Kind kindOf(String parent, String field) {
        if ("structure".equals(field)) {
            return "home".equals(parent) ? Kind.STRUCTURE : null;
        }
        if ("id".equals(field)) {
            return "item".equals(parent) || "buy".equals(parent) || "buy_b".equals(parent) || "sell".equals(parent)
                    ? Kind.ITEM : null;
        }
        return FIELDS.get(field);
    }

    /**
     * Only strings, and strings nested in arrays at any depth, count as references; numbers,
     * booleans and objects are ignored here.
     */
    private static void references(
            String file, String path, Kind kind, JsonElement value,
            Known known, List<Problem> out
    ) {
        if (value instanceof JsonArray array) {
            for (int i = 0; i < array.size(); i++) {
                references(file, path + "[" + i + "]", kind, array.get(i), known, out);
            }
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            check(file, path, kind, value.getAsString(), known, out);
        }
    }

    /**
     * A text that Identifier.tryParse rejects yields no problem. A text without a namespace parses
     * into the minecraft namespace, so it is only fatal when failOnDangling checks "minecraft".
     */
    private static void check(
            String file, String path, Kind kind, String text,
            Known known, List<Problem> out
    ) {
        // a leading "#" names a tag, not a definition
        if (text.startsWith("#")) {
            return;
        }
        Identifier id = Identifier.tryParse(text);
        if (id != null && !known.has(kind, id)) {
            out.add(new Problem(file, path, kind, id));
        }
    }

    /**
     * Story kinds, structures and loot tables answer from the registries, blocks and items from the
     * built-in registries; asset kinds always count as known.
     */
    public static Known knownIn(HolderLookup.Provider registries) {
        // Loot tables are looked up in the same provider as everything else.
        return knownIn(registries, registries);
    }

    /**
     * Same, with loot tables resolved against {@code loot}.
     */
    public static Known knownIn(HolderLookup.Provider registries, HolderLookup.Provider loot) {
        // Assets are not checked here; missingAssets checks them against the resources.
        return (kind, id) -> switch (kind) {
            case NPC -> bound(registries, NpcRegistry.NPC_REGISTRY, id);
            case SCREEN -> bound(registries, ScreenRegistry.SCREEN_REGISTRY, id);
            case QUEST -> bound(registries, QuestRegistry.QUEST_REGISTRY, id);
            case TRADE_TABLE -> bound(registries, TradeTableRegistry.TRADE_TABLE_REGISTRY, id);
            case BLOCK -> BuiltInRegistries.BLOCK.containsKey(id);
            case STRUCTURE -> bound(registries, Registries.STRUCTURE, id);
            case LOOT_TABLE -> bound(loot, Registries.LOOT_TABLE, id);
            case ITEM -> BuiltInRegistries.ITEM.containsKey(id);
            case MODEL, TEXTURE, PORTRAIT -> true;
        };
    }

    /**
     * A bound holder, not just an entry. A registry that is not available counts every id as known.
     */
    private static <T> boolean bound(
            HolderLookup.Provider registries, ResourceKey<? extends Registry<T>> registry, Identifier id
    ) {
        // A key that is registered but has no bound value counts as missing, like an absent key.
        Optional<? extends HolderLookup.RegistryLookup<T>> lookup = registries.lookup(registry);
        return lookup.isEmpty()
                || lookup.get().get(ResourceKey.create(registry, id))
                .filter(Holder.Reference::isBound)
                .isPresent();
    }

    /**
     * For an id a:b/c and a registry whose path is r this gives "data/a/r/b/c.json". It only
     * labels problems and is never opened.
     */
    public static String fileOf(ResourceKey<? extends Registry<?>> registry, Identifier id) {
        return "data/" + id.getNamespace() + "/" + registry.identifier().getPath()
                + "/" + id.getPath() + ".json";
    }

    /**
     * Every problem in the current character, screen and quest definitions; {@code only} selects which
     * entries are checked.
     */
    public static List<Problem> check(
            HolderLookup.Provider registries,
            BiPredicate<ResourceKey<? extends Registry<?>>, Identifier> only
    ) {
        return check(registries, registries, only);
    }

    public static List<Problem> check(
            HolderLookup.Provider registries, HolderLookup.Provider loot,
            BiPredicate<ResourceKey<? extends Registry<?>>, Identifier> only
    ) {
        Known known = knownIn(registries, loot);
        List<Problem> problems = new ArrayList<>();
        scanRegistry(registries, NpcRegistry.NPC_REGISTRY, NpcDefinition.CODEC, only, known, problems);
        scanRegistry(registries, ScreenRegistry.SCREEN_REGISTRY, ScreenDefinition.CODEC, only, known, problems);
        scanRegistry(registries, QuestRegistry.QUEST_REGISTRY, QuestDefinition.CODEC, only, known, problems);
        return problems;
    }

    private static <T> void scanRegistry(
            HolderLookup.Provider registries, ResourceKey<? extends Registry<T>> registry,
            Codec<T> codec,
            BiPredicate<ResourceKey<? extends Registry<?>>, Identifier> only,
            Known known, List<Problem> out
    ) {
        Optional<? extends HolderLookup.RegistryLookup<T>> lookup = registries.lookup(registry);
        if (lookup.isEmpty()) {
            return;
        }
        // Encoding goes through the registries' RegistryOps so that references to registry entries
        // come out as ids the walk can check.
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        lookup.get().listElements()
                .filter(Holder.Reference::isBound)
                .forEach(holder -> {
                    Identifier id = holder.key().identifier();
                    // Filtered before encoding, so excluded entries cost no encode.
                    if (!only.test(registry, id)) {
                        return;
                    }
                    DataResult<JsonElement> json = codec.encodeStart(ops, holder.value());
                    // A definition that fails to encode is logged at debug only and adds no
                    // problem, so it passes validation unchecked.
                    if (json.result().isEmpty()) {
                        LibWoverStory.C.LOG.debug(
                                "{} could not be checked: {}", id, json.error().map(e -> e.message()).orElse("?"));
                        return;
                    }
                    out.addAll(scan(fileOf(registry, id), json.result().get(), known));
                });
    }

    /**
     * Hands every character, screen, button and quest definition, encoded to JSON, with the file
     * it is labelled by to {@code each}. Definitions that fail to encode are skipped.
     */
    public static void eachDefinition(HolderLookup.Provider registries, BiConsumer<String, JsonElement> each) {
        eachEncoded(registries, NpcRegistry.NPC_REGISTRY, NpcDefinition.CODEC, each);
        eachEncoded(registries, ScreenRegistry.SCREEN_REGISTRY, ScreenDefinition.CODEC, each);
        eachEncoded(registries, ButtonRegistry.BUTTON_REGISTRY, ButtonDefinition.CODEC, each);
        eachEncoded(registries, QuestRegistry.QUEST_REGISTRY, QuestDefinition.CODEC, each);
    }

    private static <T> void eachEncoded(
            HolderLookup.Provider registries, ResourceKey<? extends Registry<T>> registry, Codec<T> codec,
            BiConsumer<String, JsonElement> each
    ) {
        Optional<? extends HolderLookup.RegistryLookup<T>> lookup = registries.lookup(registry);
        if (lookup.isEmpty()) return;
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        lookup.get().listElements().filter(Holder.Reference::isBound).forEach(holder -> codec
                .encodeStart(ops, holder.value()).result()
                .ifPresent(json -> each.accept(fileOf(registry, holder.key().identifier()), json)));
    }

    /**
     * Logs every problem; returns how many were found.
     */
    public static int logAll(HolderLookup.Provider registries) {
        return logAll(registries, registries);
    }

    public static int logAll(HolderLookup.Provider registries, HolderLookup.Provider loot) {
        List<Problem> problems = check(registries, loot, (registry, id) -> true);
        for (Problem problem : problems) {
            LibWoverStory.C.LOG.error(problem.message());
        }
        return problems.size();
    }

    /**
     * Checks the {@code written} entries of {@code registry}: a missing story reference in
     * {@code namespace} throws, every other problem is logged as a warning.
     */
    public static void failOnDangling(
            HolderLookup.Provider registries,
            ResourceKey<? extends Registry<?>> registry, Collection<? extends ResourceKey<?>> written,
            String namespace
    ) {
        // The filter keeps only entries of the given registry whose id is among those written.
        List<Identifier> ids = written.stream().map(ResourceKey::identifier).toList();
        List<Problem> problems = check(registries, (r, id) -> r.equals(registry) && ids.contains(id));
        List<Problem> fatal = new ArrayList<>();
        for (Problem problem : problems) {
            if (problem.kind().isStory() && problem.missing().getNamespace().equals(namespace)) {
                fatal.add(problem);
            } else {
                // Warnings for the non-fatal problems are logged before any throw, so they appear
                // even when loading fails.
                LibWoverStory.C.LOG.warn(problem.message());
            }
        }
        if (!fatal.isEmpty()) {
            StringBuilder message = new StringBuilder(
                    "The story data refers to content that does not exist (" + fatal.size() + "):");
            for (Problem problem : fatal) {
                message.append("\n  ").append(problem.message());
            }
            // One exception lists every fatal problem, one per line, with the count in the first
            // line.
            throw new IllegalStateException(message.toString());
        }
    }

    // -- Assets ----------------------------------------------------------
    //
    // Every asset an `NpcDefinition` names is checked against the resources by path only - nothing
    // is loaded.

    public static List<Problem> missingAssets(
            Identifier id, NpcDefinition def,
            Predicate<Identifier> exists
    ) {
        // Problems are labelled with the character's data file, although the missing paths are
        // resource paths.
        String file = fileOf(NpcRegistry.NPC_REGISTRY, id);
        List<Problem> problems = new ArrayList<>();
        NpcDefinition.Appearance look = def.appearance();
        // the built-in humanoid model has no file of its own
        if (!look.model().equals(StoryNpc.HUMANOID_MODEL)) {
            // a model name resolves to wover/npc_model/<path>.json
            Identifier model = Identifier.fromNamespaceAndPath(
                    look.model().getNamespace(), "wover/npc_model/" + look.model().getPath() + ".json");
            if (!exists.test(model)) {
                problems.add(new Problem(file, "appearance.model", Kind.MODEL, model));
            }
        }
        // Texture and emissive are passed to exists unchanged, with no prefix or extension added.
        if (!exists.test(look.texture())) {
            problems.add(new Problem(file, "appearance.texture", Kind.TEXTURE, look.texture()));
        }
        look.emissive().filter(e -> !exists.test(e))
                .ifPresent(e -> problems.add(new Problem(file, "appearance.emissive", Kind.TEXTURE, e)));
        // a portrait name resolves to textures/gui/wover/<path>.png
        look.portrait().ifPresent(p -> {
            Identifier picture = Identifier.fromNamespaceAndPath(
                    p.getNamespace(), "textures/gui/wover/" + p.getPath() + ".png");
            if (!exists.test(picture)) {
                problems.add(new Problem(file, "appearance.portrait", Kind.PORTRAIT, picture));
            }
        });
        return problems;
    }

    /**
     * Logs every missing asset; returns how many were missing.
     */
    public static int logMissingAssets(
            HolderLookup.Provider registries, Predicate<Identifier> exists
    ) {
        var lookup = registries.lookup(NpcRegistry.NPC_REGISTRY);
        if (lookup.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (var holder : lookup.get().listElements().filter(Holder.Reference::isBound).toList()) {
            for (Problem problem : missingAssets(holder.key().identifier(), holder.value(), exists)) {
                LibWoverStory.C.LOG.error(
                        problem.file() + ": " + problem.field() + " names the " + problem.kind().noun()
                                + " " + problem.missing() + ", which is not in the resources");
                // Counts problems, not characters; one character can add up to four.
                count++;
            }
        }
        return count;
    }
}
