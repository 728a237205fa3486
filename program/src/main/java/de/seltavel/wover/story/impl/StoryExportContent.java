/*
 * Builds one JSON object describing the loaded story content: screens and buttons read from their
 * registries, then NPCs, trade tables and beauty rule sets, and finally the check findings passed
 * in. Screens and buttons are first copied into maps sorted by namespace and then path, and the
 * other sections are sorted the same way by their key's identifier, so every section's keys come
 * out in a stable order. The screen section looks through the button map to list which buttons
 * appear on each screen, and the button section checks each screen a button names against the
 * screen map. NPC, trade table and rule set entries each carry a "sources" object taken from the
 * extension view.
 */
package de.seltavel.wover.story.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.story.api.BeautyRule;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonLeadsTo;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.GiftRule;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcSpeech;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.api.TradeTable;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * Lays out the whole script as JSON: every screen, every button, every NPC, every trade table,
 * every beauty rule set, and after all of that the list of problems.
 */
@ApiStatus.Internal
public final class StoryExportContent {
    /**
     * Namespace is compared first and path only on a tie, so ids group by namespace; for example
     * "a:z" sorts before "b:a".
     */
    private static final Comparator<Identifier> ID_ORDER = Comparator.comparing(Identifier::getNamespace)
            .thenComparing(Identifier::getPath);

    private StoryExportContent() {
    }

    /** The entire script, as one JSON object. */
    public static JsonObject build(RegistryAccess access, List<StoryChecks.Finding> problems) {
        // The registry-aware ops let codecs whose values refer to registry entries, such as
        // triggers and leads_to, encode to JSON.
        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        // One view serves the trade tables, rule sets, gift and trade origins, leader and follower
        // links, and the source folders of every section below.
        ExtensionViews.View views = ExtensionViews.of(access);
        JsonObject root = new JsonObject();

        // These sorted maps fix the key order of the "screens" and "buttons" sections, and they
        // are also the lookups used when each screen lists its buttons and each button checks its
        // screens.
        Map<Identifier, ScreenDefinition> screens = new TreeMap<>(ID_ORDER);
        access.lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY).entrySet()
                .forEach(e -> screens.put(e.getKey().identifier(), e.getValue()));
        Map<Identifier, ButtonDefinition> buttons = new TreeMap<>(ID_ORDER);
        access.lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY).entrySet()
                .forEach(e -> buttons.put(e.getKey().identifier(), e.getValue()));

        JsonObject screenObjects = new JsonObject();
        screens.forEach((id, screen) -> screenObjects.add(id.toString(),
                screen(id, screen, screens, buttons, ops)));
        root.add("screens", screenObjects);

        JsonObject buttonObjects = new JsonObject();
        buttons.forEach((id, button) -> buttonObjects.add(id.toString(),
                button(button, screens, ops)));
        root.add("buttons", buttonObjects);

        JsonObject npcs = new JsonObject();
        // Sorting by the key's identifier with ID_ORDER keeps NPC order the same as screen and
        // button order.
        StoryExtensions.npcs(access).entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceKey::identifier, ID_ORDER)))
                .forEach(e -> npcs.add(e.getKey().identifier().toString(), npc(access, views, e.getKey(), e.getValue())));
        root.add("npcs", npcs);

        JsonObject tables = new JsonObject();
        views.tables().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceKey::identifier, ID_ORDER)))
                .forEach(e -> tables.add(e.getKey().identifier().toString(),
                        table(views, e.getKey().identifier(), e.getValue())));
        root.add("trade_tables", tables);

        JsonObject sets = new JsonObject();
        views.sets().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceKey::identifier, ID_ORDER)))
                .forEach(e -> sets.add(e.getKey().identifier().toString(),
                        set(views, e.getKey().identifier(), e.getValue())));
        root.add("beauty_rule_sets", sets);

        JsonArray list = new JsonArray();
        // Findings are written in the order the caller gives them, not sorted, each as its check
        // id, subject and message.
        for (StoryChecks.Finding f : problems) {
            JsonObject o = new JsonObject();
            o.addProperty("check", f.check().id());
            o.addProperty("subject", f.subject().toString());
            o.addProperty("message", f.message());
            list.add(o);
        }
        root.add("problems", list);
        return root;
    }

    private static JsonObject screen(
            Identifier id,
            ScreenDefinition screen,
            Map<Identifier, ScreenDefinition> screens,
            Map<Identifier, ButtonDefinition> buttons,
            DynamicOps<JsonElement> ops
    ) {
        JsonObject o = new JsonObject();
        screen.speaker().ifPresent(s -> o.addProperty("speaker", s.identifier().toString()));
        o.addProperty("root", screen.isRoot());
        // Triggers, order, condition count and finish_on_end are written only for root screens;
        // other screens leave these keys out entirely rather than writing empty values.
        if (screen.isRoot()) {
            JsonArray triggers = new JsonArray();
            for (StoryTrigger t : screen.triggers()) {
                // Only a successful encoding is kept, so a trigger that fails to encode is left
                // out and the array can be shorter than the screen's trigger list.
                StoryTrigger.CODEC.encodeStart(ops, t)
                        .result()
                        .ifPresent(triggers::add);
            }
            o.add("triggers", triggers);
            o.addProperty("order", screen.order());
            // Conditions are exported as a count only, not their contents; buttons and trade rules
            // below do the same.
            o.addProperty("conditions", screen.condition().size());
            o.addProperty("finish_on_end", screen.finishOnEnd());
        }
        o.addProperty("pages", screen.pages().size());
        screen.back().ifPresent(b -> o.addProperty("back", b.identifier().toString()));

        JsonArray here = new JsonArray();
        // Every button is checked against this screen, so the list follows button id order;
        // anyMatch adds a button once even if it names the screen twice.
        buttons.forEach((bid, b) -> {
            if (b.appearsOn().stream().anyMatch(s -> s.identifier().equals(id))) {
                here.add(bid.toString());
            }
        });
        o.add("buttons", here);
        return o;
    }

    private static JsonObject button(
            ButtonDefinition button,
            Map<Identifier, ScreenDefinition> screens,
            DynamicOps<JsonElement> ops
    ) {
        JsonObject o = new JsonObject();
        JsonArray appears = new JsonArray();
        for (ResourceKey<ScreenDefinition> screen : button.appearsOn()) {
            JsonObject e = new JsonObject();
            e.addProperty("screen", screen.identifier().toString());
            // A screen key with no loaded screen still appears, marked false, so dangling
            // references are visible in the export.
            e.addProperty("exists", screens.containsKey(screen.identifier()));
            appears.add(e);
        }
        o.add("appears_on", appears);
        // Locale.ROOT keeps the lowercased enum name independent of the default locale, where for
        // example a Turkish locale would change how "I" lowercases.
        o.addProperty("slot", button.slot().name().toLowerCase(Locale.ROOT));
        o.addProperty("priority", button.priority());
        o.addProperty("after_chosen", button.afterChosen().name().toLowerCase(Locale.ROOT));
        button.group().ifPresent(g -> o.addProperty("group", g));
        // If encoding fails, "leads_to" is simply absent from the button's object.
        ButtonLeadsTo.CODEC.encodeStart(ops, button.leadsTo()).result()
                .ifPresent(j -> o.add("leads_to", j));
        o.addProperty("conditions", button.condition().size());
        o.addProperty("effects", button.effects().size());
        return o;
    }

    private static JsonObject npc(
            RegistryAccess access,
            ExtensionViews.View views,
            ResourceKey<NpcDefinition> key,
            NpcDefinition def
    ) {
        Identifier id = key.identifier();
        JsonObject o = new JsonObject();

        NpcSpeech speech = def.speech();
        JsonObject sp = new JsonObject();
        sp.addProperty("idle", speech.idle().size());
        sp.addProperty("nothing_to_say", speech.nothingToSay().size());
        JsonObject on = new JsonObject();
        // Each event name maps to the number of lines the NPC has for it.
        speech.on().forEach((event, lines) -> on.addProperty(event, lines.size()));
        sp.add("on", on);
        o.add("speech", sp);

        JsonArray gifts = new JsonArray();
        for (GiftRule gift : def.gifts()) {
            JsonObject g = new JsonObject();
            g.addProperty("id", gift.id());
            // "from" is written only when the view can name where this gift came from; otherwise
            // the gift carries just its id.
            views.giftEntry(id, gift.id()).ifPresent(f -> g.addProperty("from", f.toString()));
            gifts.add(g);
        }
        o.add("gifts", gifts);

        JsonArray trades = new JsonArray();
        for (NpcDefinition.TradeRule rule : def.trades()) {
            JsonObject t = new JsonObject();
            // A rule that names a table exports only that table's id; an inline rule exports its
            // offer count instead.
            if (rule.table() != null) {
                t.addProperty("table", rule.table().identifier().toString());
            } else {
                t.addProperty("offers", rule.offers().size());
            }
            t.addProperty("conditions", rule.when().size());
            // As with gifts, "from" appears only when an origin is known for the rule.
            StoryExtensions.entryOf(access, rule).ifPresent(f -> t.addProperty("from", f.toString()));
            trades.add(t);
        }
        o.add("trades", trades);

        JsonObject relationships = new JsonObject();
        // Numeric values and stage ids share one object; for an NPC present in both maps, the
        // stage id added second replaces the number.
        def.relationship().npcs().forEach((other, value) -> relationships.addProperty(other.identifier().toString(), value));
        def.relationship().npcStages().forEach((other, stage) -> relationships.addProperty(other.identifier().toString(), stage.id()));
        o.add("relationships", relationships);

        JsonArray leaders = new JsonArray();
        // Each leader link records the leader's id and the allowed maximum distance.
        for (ExtensionMerge.Link l : views.leadersOf(key)) {
            JsonObject e = new JsonObject();
            e.addProperty("npc", l.leader().identifier().toString());
            e.addProperty("max_distance", l.maxDistance());
            leaders.add(e);
        }
        o.add("leaders", leaders);

        JsonArray followers = new JsonArray();
        views.followersOf(key).forEach(f -> followers.add(f.identifier().toString()));
        o.add("followers", followers);

        o.add("sources", sources(views, id));
        return o;
    }

    private static JsonObject table(ExtensionViews.View views, Identifier id, TradeTable table) {
        JsonObject o = new JsonObject();
        o.addProperty("offers", table.offers().size());
        o.add("sources", sources(views, id));
        return o;
    }

    private static JsonObject set(ExtensionViews.View views, Identifier id, BeautyRuleSet set) {
        JsonObject o = new JsonObject();
        JsonArray rules = new JsonArray();
        for (BeautyRule rule : set.rules()) {
            rules.add(rule.id());
        }
        o.add("rules", rules);
        o.add("sources", sources(views, id));
        return o;
    }

    private static JsonObject sources(ExtensionViews.View views, Identifier target) {
        JsonObject o = new JsonObject();
        // Copying into a TreeMap sorts folders by name; folders with no entries are skipped, so a
        // target with no sources yields an empty object.
        new TreeMap<>(views.sourcesOf(target)).forEach((folder, entries) -> {
            if (entries.isEmpty()) {
                return;
            }
            JsonArray a = new JsonArray();
            entries.forEach(e -> a.add(e.toString()));
            o.add(folder, a);
        });
        return o;
    }
}
