package de.seltavel.wover.story.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.trigger.NpcInteractTrigger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.ApiStatus;

/// Looks at the loaded story content and reports what does not fit together.
///
/// `run(...)` works on an [Input] alone; the server only serves the inputs
/// (`input(...)`): the loaded registries and, for the raw files, the JSON
/// parsed from the resources.
///
/// Everything found here is a world-builder mistake, not a crash of the server:
/// a button with no screen is never offered to a player, a screen nothing leads
/// to is never seen, two root screens that wait for the same thing race each
/// other, and the same file shipped by two packs is shadowed by one.
@ApiStatus.Internal
public final class StoryChecks {
    public enum Check {
        /// A button appears on a screen the story never defined.
        UNKNOWN_SCREEN("unknown_screen"),
        /// A button appears on no existing screen - it is never offered at all.
        BUTTON_WITHOUT_SCREEN("button_without_screen"),
        /// Nothing leads to this screen: no root, no button, no back, no open_screen.
        UNREACHABLE_SCREEN("unreachable_screen"),
        /// The same definition shows up twice (two packs, or twice in appears_on).
        DUPLICATE("duplicate"),
        /// Several root screens wait for the same trigger with the same order and
        /// number of conditions, so the id alone decides.
        AMBIGUOUS_ROOT("ambiguous_root"),
        /// A story entry that is skipped.
        SKIPPED_ENTRY("skipped_entry"),
        /// An introduction screen that is not spoken by its character.
        INTRODUCTION_SPEAKER("introduction_speaker");

        private final String id;

        Check(String id) {
            this.id = id;
        }

        /// The stable id of the check.
        public String id() {
            return id;
        }
    }

    /// One thing the check noticed.
    public record Finding(Check check, Identifier subject, String message) {}

    /// A definition whose file is shipped by several packs; only the file of the
    /// last pack counts.
    public record Shadowed(Identifier id, String file, List<String> packs) {}

    public record Input(
            Map<Identifier, ScreenDefinition> screens,
            Map<Identifier, ButtonDefinition> buttons,
            Set<Identifier> opened,
            List<Shadowed> shadowed,
            List<ExtensionViews.Skip> skips,
            Map<Identifier, Identifier> introductions
    ) {
        /// Convenience for callers that check no introductions.
        public Input(
                Map<Identifier, ScreenDefinition> screens,
                Map<Identifier, ButtonDefinition> buttons,
                Set<Identifier> opened,
                List<Shadowed> shadowed,
                List<ExtensionViews.Skip> skips
        ) {
            this(screens, buttons, opened, shadowed, skips, Map.of());
        }
    }

    private StoryChecks() {
    }

    /**
     * The checks may run in any order because the list is sorted at the end: by check in
     * declaration order, then subject namespace and path, then message. Two runs over the same
     * content therefore print the same report.
     */
    public static List<Finding> run(Input input) {
        List<Finding> out = new ArrayList<>();
        buttons(input, out);
        unreachable(input, out);
        duplicates(input, out);
        ambiguous(input, out);
        introductions(input, out);
        for (ExtensionViews.Skip skip : input.skips()) {
            out.add(new Finding(
                    Check.SKIPPED_ENTRY,
                    skip.entry(),
                    "The story entry " + skip.entry() + " is skipped: " + skip.why()
            ));
        }
        //keep the report in a stable order
        out.sort(Comparator.comparing((Finding f) -> f.check())
                .thenComparing(f -> f.subject().getNamespace())
                .thenComparing(f -> f.subject().getPath())
                .thenComparing(Finding::message));
        return out;
    }

    /**
     * Repeats in appears_on are collapsed first, so a screen listed twice counts once. For
     * appears_on [a, a, b] with only a missing, 1 of 2 distinct screens is missing, giving one
     * UNKNOWN_SCREEN and no BUTTON_WITHOUT_SCREEN. An empty appears_on leaves nothing missing and
     * is not reported here.
     */
    private static void buttons(Input in, List<Finding> out) {
        in.buttons().forEach((id, button) -> {
            List<String> missing = new ArrayList<>();
            for (ResourceKey<ScreenDefinition> screen : new LinkedHashSet<>(button.appearsOn())) {
                if (!in.screens().containsKey(screen.identifier())) missing.add(screen.identifier().toString());
            }
            if (missing.isEmpty()) return;
            // This compares against the distinct count. Against the raw list, [a, a] with a
            // missing would give 1 against 2 and never count as fully missing.
            if (missing.size() == new LinkedHashSet<>(button.appearsOn()).size()) {
                out.add(new Finding(
                        Check.BUTTON_WITHOUT_SCREEN,
                        id,
                        "The button " + id + " is never offered: none of its screens exist ("
                                + String.join(", ", missing) + ")"
                ));
            } else {
                for (String screen : missing) {
                    out.add(new Finding(
                            Check.UNKNOWN_SCREEN,
                            id,
                            "The button " + id + " appears on the screen " + screen + ", which does not exist"
                    ));
                }
            }
        });
    }

    ///What a screen can be reached from, counted conservatively: a button only
    ///yields its "leads_to" when at least one of the screens it appears on
    ///exists, because a button no screen offers is never chosen no matter what
    ///it leads to.
    private static void unreachable(Input in, List<Finding> out) {
        // The reached set may hold ids that are no screen at all; only keys of screens are tested
        // against it below. A root screen counts as reaching itself, and a back link reaches its
        // target.
        Set<Identifier> reached = new HashSet<>(in.opened());
        //introduction screens count as reached
        reached.addAll(in.introductions().values());
        in.screens().forEach((id, screen) -> {
            if (screen.isRoot()) reached.add(id);
            screen.back().ifPresent(b -> reached.add(b.identifier()));
        });
        in.buttons().forEach((id, button) -> {
            boolean anyScreenExists = button.appearsOn().stream()
                    .anyMatch(s -> in.screens().containsKey(s.identifier()));
            // A button with an empty appears_on also stops here, so its leads_to never marks a
            // screen as reached.
            if (!anyScreenExists) return;
            button.leadsTo().target().ifPresent(t -> reached.add(t.identifier()));
        });
        // Sorted so the findings come out in id order.
        in.screens().keySet().stream()
                .filter(id -> !reached.contains(id))
                .sorted(ID_ORDER)
                .forEach(id -> out.add(new Finding(
                        Check.UNREACHABLE_SCREEN,
                        id,
                        "The screen " + id + " is unreachable: no trigger, no button, no back and no open_screen effect leads to it"
                )));
    }

    ///Reports introductions whose screen is not spoken by the character itself.
    private static void introductions(Input in, List<Finding> out) {
        // An introduction naming a screen that does not exist is skipped here, not reported. A
        // screen without a speaker is reported with "has no speaker".
        in.introductions().forEach((npc, screenId) -> {
            ScreenDefinition screen = in.screens().get(screenId);
            if (screen == null) return;
            Optional<Identifier> speaker = screen.speaker().map(ResourceKey::identifier);
            if (speaker.filter(npc::equals).isPresent()) return;
            out.add(new Finding(
                    Check.INTRODUCTION_SPEAKER,
                    npc,
                    "The introduction " + screenId + " of the character " + npc
                            + (speaker.isPresent()
                            ? " is spoken by " + speaker.get()
                            : " has no speaker") + ", not by the character"
            ));
        });
    }

    /**
     * Orders by namespace first, then path, so all ids of one namespace stay together.
     */
    private static final Comparator<Identifier> ID_ORDER = Comparator
            .comparing(Identifier::getNamespace)
            .thenComparing(Identifier::getPath);

    private static void duplicates(Input in, List<Finding> out) {
        //appears_on: a list may name a screen twice
        in.buttons().forEach((id, button) -> {
            Set<ResourceKey<ScreenDefinition>> seen = new HashSet<>();
            // Every repeat beyond the first yields its own finding: [a, a, a] gives two.
            for (ResourceKey<ScreenDefinition> screen : button.appearsOn()) {
                if (!seen.add(screen)) {
                    out.add(new Finding(
                            Check.DUPLICATE,
                            id,
                            "The button " + id + " lists the screen " + screen.identifier()
                                    + " twice in appears_on"
                    ));
                }
            }
        });
        // The last pack in the list is named as the one that counts, so packs must not be empty.
        // `input(...)` only adds stacks of two or more files.
        for (Shadowed s : in.shadowed()) {
            out.add(new Finding(
                    Check.DUPLICATE,
                    s.id(),
                    "The file " + s.file() + " is shipped by several packs ("
                            + String.join(", ", s.packs()) + "); only the one of "
                            + s.packs().get(s.packs().size() - 1) + " counts"
            ));
        }
    }

    ///Two root screens that can only be told apart by their id: same
    ///trigger, same order, the same number of conditions.
    private static void ambiguous(Input in, List<Finding> out) {
        //for each trigger the root screens that start on it
        Map<String, List<Identifier>> byTrigger = new TreeMap<>();
        in.screens().forEach((id, screen) -> {
            // A set, so a screen listing the same trigger twice joins that trigger's list once and
            // cannot form a group with itself.
            Set<String> own = new LinkedHashSet<>();
            for (StoryTrigger trigger : screen.triggers()) own.add(triggerKey(trigger));
            own.forEach(key -> byTrigger.computeIfAbsent(key, k -> new ArrayList<>()).add(id));
        });
        Set<String> reported = new HashSet<>();
        // `byTrigger` is a TreeMap, so triggers are visited in key order and the report stays
        // stable.
        byTrigger.forEach((trigger, ids) -> {
            if (ids.size() < 2) return;
            //group by order and number of conditions
            Map<String, List<Identifier>> same = new LinkedHashMap<>();
            // The ids are sorted, so the same screens always build the same names string,
            // whichever trigger they meet on.
            for (Identifier id : ids.stream().sorted(ID_ORDER).toList()) {
                ScreenDefinition screen = in.screens().get(id);
                // The group key joins order and condition count, e.g. order 10 with 2 conditions
                // gives "10/2".
                same.computeIfAbsent(
                        screen.order() + "/" + screen.condition().size(),
                        k -> new ArrayList<>()
                ).add(id);
            }
            same.forEach((key, group) -> {
                if (group.size() < 2) return;
                ScreenDefinition first = in.screens().get(group.get(0));
                String names = String.join(", ", group.stream().map(Identifier::toString).toList());
                // The key holds the names and order/count but not the trigger. Screens that share
                // several triggers are therefore reported once, under the first trigger in key
                // order.
                if (!reported.add(names + "@" + key)) return;
                out.add(new Finding(
                        Check.AMBIGUOUS_ROOT,
                        group.get(0),
                        "The root screens " + names + " start on the same trigger ("
                                + describe(trigger) + ") with the same order ("
                                + first.order() + ") and the same number of conditions ("
                                + first.condition().size() + "): neither is more specific, the id decides"
                ));
            });
        });
    }

    /// A string key for a trigger: an [NpcInteractTrigger] by its NPC id, any
    /// other trigger by its encoded JSON (or its `toString()` if encoding fails).
    static String triggerKey(StoryTrigger trigger) {
        // NPC-interact triggers match by NPC alone, so two of them for the same NPC count as the
        // same trigger.
        if (trigger instanceof NpcInteractTrigger t) return "wover:npc_interact|" + t.npc().identifier();
        // Other triggers match only when their encoded JSON strings are identical.
        return StoryTrigger.CODEC.encodeStart(JsonOps.INSTANCE, trigger)
                .result().map(JsonElement::toString).orElse(trigger.toString());
    }

    private static String describe(String key) {
        // This reverses the prefix that `triggerKey` adds, for the message.
        if (key.startsWith("wover:npc_interact|"))
            return "talk to " + key.substring("wover:npc_interact|".length());
        return key;
    }

    ///Every story folder the packs ship, as `wover/<folder>/<id>.json`.
    private static final List<String> FOLDERS = List.of(
            "screen",
            "button",
            "npc",
            "quest",
            "trade_table",
            "npc_speech",
            "npc_gift",
            "npc_trade",
            "trade_offer",
            "npc_relationship",
            "npc_companion",
            "home_beauty",
            "home_beauty_rule"
    );

    /// Collects the input from the server's registries and resources.
    public static Input input(MinecraftServer server) {
        RegistryAccess.Frozen access = server.registryAccess();
        Map<Identifier, ScreenDefinition> screens = new LinkedHashMap<>();
        Map<Identifier, ButtonDefinition> buttons = new LinkedHashMap<>();
        access.lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY)
                .entrySet().forEach(e -> screens.put(e.getKey().identifier(), e.getValue()));
        access.lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY)
                .entrySet().forEach(e -> buttons.put(e.getKey().identifier(), e.getValue()));

        //find the open_screen targets in the raw files
        Set<Identifier> opened = new HashSet<>();
        StoryValidation.eachDefinition(access, (file, json) -> openedIn(json, opened));

        //the files the packs ship, and how often: one file with several stacks
        //was shipped by several packs, and only the last one counts
        List<Shadowed> shadowed = new ArrayList<>();
        for (String folder : FOLDERS) {
            // Stacks are keyed by the full resource path, and a stack holds one entry per pack
            // that ships that file.
            Map<Identifier, List<Resource>> stacks = server.getResourceManager().listResourceStacks(
                    "wover/" + folder,
                    id -> id.getPath().endsWith(".json")
            );
            stacks.forEach((file, stack) -> {
                if (stack.size() < 2) return;
                // The folder prefix and extension are stripped. In folder "screen",
                // "wover/screen/intro/start.json" becomes the id path "intro/start".
                String path = file.getPath().substring(
                        ("wover/" + folder + "/").length(),
                        file.getPath().length() - ".json".length()
                );
                shadowed.add(new Shadowed(
                        Identifier.fromNamespaceAndPath(file.getNamespace(), path),
                        "data/" + file.getNamespace() + "/" + file.getPath(),
                        stack.stream().map(Resource::sourcePackId).toList()
                ));
            });
        }
        // Sorted by file so the shadowed list does not depend on folder or map order.
        shadowed.sort(Comparator.comparing(Shadowed::file));
        Map<Identifier, Identifier> introductions = new LinkedHashMap<>();
        access.lookupOrThrow(NpcRegistry.NPC_REGISTRY).entrySet().forEach(e -> e.getValue().introduction()
                .ifPresent(s -> introductions.put(e.getKey().identifier(), s.identifier())));
        return new Input(screens, buttons, opened, shadowed, List.copyOf(ExtensionViews.of(access).skips()), introductions);
    }

    /// Writes every `wover:open_screen` target and every `comeback_screen`
    ///found anywhere in the JSON into `out`.
    public static void openedIn(JsonElement json, Set<Identifier> out) {
        // Walks the whole JSON tree, so targets nested at any depth in any field are found.
        if (json instanceof JsonArray array) {
            array.forEach(e -> openedIn(e, out));
        } else if (json instanceof JsonObject object) {
            JsonElement type = object.get("type");
            if (type != null && type.isJsonPrimitive() && "wover:open_screen"
                    .equals(type.getAsString())) {
                // "screen" is read only in objects whose type is the string "wover:open_screen".
                text(object.get("screen"), out);
            }
            // "comeback_screen" is read in every object, whatever its type.
            text(object.get("comeback_screen"), out);
            // Values already read are visited again; the set makes repeats harmless.
            object.entrySet().forEach(e -> openedIn(e.getValue(), out));
        }
    }

    private static void text(JsonElement element, Set<Identifier> out) {
        // Values that are not strings or do not parse as an id are ignored.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Identifier id = Identifier.tryParse(element.getAsString());
            if (id != null) out.add(id);
        }
    }

    /// Reads the content and logs every finding as a warning.
    public static List<Finding> logAll(MinecraftServer server) {
        List<Finding> findings = run(input(server));
        for (Finding finding : findings) {
            // Only the message is logged; it names the subject but not the check id.
            LibWoverStory.C.LOG.warn(finding.message());
        }
        return findings;
    }
}
