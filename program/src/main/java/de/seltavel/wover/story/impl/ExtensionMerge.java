package de.seltavel.wover.story.impl;

import com.mojang.serialization.DataResult;

import de.seltavel.wover.story.api.BeautyRule;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.GiftRule;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcSpeech;
import de.seltavel.wover.story.api.NpcSpeechDefinition;
import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.RelationshipValue;
import de.seltavel.wover.story.api.SpeechLine;
import de.seltavel.wover.story.api.TradeTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/// Folding contributions into a base definition.
///
/// **Prepend before base, append after base** — a negative `order` goes in
/// front of the base, any other after it; within each direction contributions
/// come in ascending `order`, ties by the namespace and then the path of their
/// id.
///
/// Broken entries do not fail the merge, they are skipped and reported through
/// a `Reporter`.
@ApiStatus.Internal
public final class ExtensionMerge {
    /**
     * Only static helpers; never instantiated.
     */
    private ExtensionMerge() {
    }

    /// A contribution entry with its id and its `order`, which decides where it
    /// goes relative to the base.
    public record Placed<T>(Identifier id, int order, T value) {
    }

    /// Called for each skipped entry, with the reason.
    @FunctionalInterface
    public interface Reporter {
        Reporter SILENT = (id, why) -> {
        };

        void skipped(Identifier id, String reason);
    }

    /**
     * The id tie-break makes the order independent of the order the entries arrive in.
     */
    private static <T> Comparator<Placed<T>> byOrder() {
        return Comparator.comparingInt(Placed<T>::order)
                .thenComparing(e -> e.id().getNamespace())
                .thenComparing(e -> e.id().getPath());
    }

    /// The entries in ascending `order`, ties by the namespace and then the
    /// path of their id.
    public static <T> List<Placed<T>> sorted(List<Placed<T>> entries) {
        List<Placed<T>> sorted = new ArrayList<>(entries);
        sorted.sort(byOrder());
        return sorted;
    }

    /// Routing: prependers in front of the base, appenders after it — each
    /// already sorted.
    public static <T> List<T> place(List<T> inline, List<Placed<List<T>>> separate) {
        // `separate` must already be sorted. Orders -5, -1, 0, 3 give [-5, -1, base, 0, 3]; order
        // 0 counts as appending.
        List<T> out = new ArrayList<>();
        for (Placed<List<T>> e : separate) {
            if (e.order() < 0) {
                out.addAll(e.value());
            }
        }
        out.addAll(inline);
        for (Placed<List<T>> e : separate) {
            if (e.order() >= 0) {
                out.addAll(e.value());
            }
        }
        return out;
    }

    // --------------------------- NPC character ---------------------------

    /// The contributions to one character.
    public record NpcEntries(
            List<Placed<NpcSpeechDefinition>> speech,
            List<Placed<GiftRule>> gifts,
            List<Placed<NpcDefinition.TradeRule>> trades,
            List<Placed<Relation>> relationships
    ) {
        public static final NpcEntries NONE = new NpcEntries(List.of(), List.of(), List.of(), List.of());

        public boolean isEmpty() {
            return speech.isEmpty()
                    && gifts.isEmpty()
                    && trades.isEmpty()
                    && relationships.isEmpty();
        }
    }

    public record Relation(ResourceKey<NpcDefinition> other, RelationshipValue value) {
    }

    /// The result of [#mergeNpc]: the merged definition and, for each
    /// contributed inline trade rule, the id of its contribution —
    /// identity-keyed, so that equal rules stay apart. Base rules are
    /// **absent** from the map.
    public record MergedNpc(NpcDefinition definition, Map<NpcDefinition.TradeRule, Identifier> ruleIds) {
    }

    /// Fold all contributions into one character.
    ///
    /// A contributed gift rule whose id the base or an earlier contribution
    /// already uses is skipped and reported. Contributed inline trade rules
    /// are recorded with their contribution's id.
    public static MergedNpc mergeNpc(NpcDefinition base, NpcEntries entries, Reporter report) {
        // Identity keys: lookups must use the very rule instance that ends up in the merged trade
        // list.
        Map<NpcDefinition.TradeRule, Identifier> ruleIds = new IdentityHashMap<>();
        // With no contributions the base is returned unchanged, with an empty map.
        if (entries.isEmpty()) {
            return new MergedNpc(base, ruleIds);
        }

        NpcSpeech speech = mergeSpeech(base.speech(), entries.speech());

        Set<String> ids = new HashSet<>();
        // Base ids are seeded first, so a contribution can never replace a base gift rule.
        base.gifts().forEach(r -> ids.add(r.id()));
        List<Placed<List<GiftRule>>> gifts = new ArrayList<>();
        for (Placed<GiftRule> e : sorted(entries.gifts())) {
            // In sorted order, so among duplicate contributions the one with the lowest order,
            // then the lowest id, is kept.
            if (!ids.add(e.value().id())) {
                report.skipped(e.id(), "the character already has a gift rule \"" + e.value().id() + "\"");
                continue;
            }
            gifts.add(new Placed<>(e.id(), e.order(), List.of(e.value())));
        }

        List<Placed<List<NpcDefinition.TradeRule>>> trades = new ArrayList<>();
        for (Placed<NpcDefinition.TradeRule> e : sorted(entries.trades())) {
            trades.add(new Placed<>(e.id(), e.order(), List.of(e.value())));
            // Only inline rules get an id; other contributed rules are merged but not recorded.
            if (e.value().inline()) {
                ruleIds.put(e.value(), e.id());
            }
        }

        NpcDefinition.RelationshipSettings relationship =
                mergeRelationships(base.relationship(), entries.relationships(), report);

        // Every field not merged above is taken from the base; a new field of NpcDefinition has to
        // be passed on here too.
        NpcDefinition merged = new NpcDefinition(
                base.appearance(),
                base.health(),
                base.regeneration(),
                relationship,
                base.homeRadius(),
                base.spawn(),
                speech,
                base.home(),
                base.downed(),
                base.onLostBody(),
                base.sleepover(),
                List.copyOf(place(base.trades(), trades)),
                base.strollInterval(),
                base.visit(),
                base.title(),
                base.visibility(),
                base.relationshipBar(),
                List.copyOf(place(base.gifts(), gifts)),
                base.tradeOptions(),
                base.movement(),
                base.introduction()
        );
        return new MergedNpc(merged, ruleIds);
    }

    /// Speech is merged **per list** (idle, nothing-to-say, each event), so a
    /// contribution carrying only some lists keeps the base's other lines.
    public static NpcSpeech mergeSpeech(NpcSpeech base, List<Placed<NpcSpeechDefinition>> entries) {
        if (entries.isEmpty()) {
            return base;
        }
        List<Placed<NpcSpeechDefinition>> sorted = sorted(entries);

        List<SpeechLine> idle = place(base.idle(), chunks(sorted, NpcSpeechDefinition::idle));
        List<SpeechLine> nothing = place(base.nothingToSay(), chunks(sorted, NpcSpeechDefinition::nothingToSay));

        // Base events come first, then new events in the sorted order of the contributions that
        // first name them.
        Set<String> events = new LinkedHashSet<>(base.on().keySet());
        for (Placed<NpcSpeechDefinition> e : sorted) {
            events.addAll(e.value().on().keySet());
        }
        Map<String, List<SpeechLine>> on = new LinkedHashMap<>();
        for (String event : events) {
            // A contribution without this event adds nothing to its list.
            on.put(event, List.copyOf(place(base.on(event), chunks(sorted, d -> d.on().getOrDefault(event, List.of())))));
        }

        return new NpcSpeech(base.cooldown(), List.copyOf(idle), List.copyOf(nothing), Collections.unmodifiableMap(on), base.scale());
    }

    /// One chunk per non-empty list of a contribution.
    private static <D, T> List<Placed<List<T>>> chunks(List<Placed<D>> sorted, Function<D, List<T>> part) {
        List<Placed<List<T>>> out = new ArrayList<>();
        for (Placed<D> e : sorted) {
            List<T> list = part.apply(e.value());
            // Empty lists add no chunk, so a partial contribution leaves the other lists alone.
            if (!list.isEmpty()) {
                out.add(new Placed<>(e.id(), e.order(), list));
            }
        }
        return out;
    }

    /// Conflicts are resolved like gifts: the base setting and the earlier
    /// contribution win, every later contribution is skipped and reported.
    public static NpcDefinition.RelationshipSettings mergeRelationships(
            NpcDefinition.RelationshipSettings base,
            List<Placed<Relation>> entries,
            Reporter report
    ) {
        if (entries.isEmpty()) {
            return base;
        }
        Map<ResourceKey<NpcDefinition>, Integer> numbers = new LinkedHashMap<>(base.npcs());
        Map<ResourceKey<NpcDefinition>, RelationshipStage> stages = new LinkedHashMap<>(base.npcStages());
        for (Placed<Relation> e : sorted(entries)) {
            ResourceKey<NpcDefinition> other = e.value().other();
            // Both maps are checked: a relation set as a number blocks a stage for the same NPC,
            // and the other way round.
            if (numbers.containsKey(other) || stages.containsKey(other)) {
                report.skipped(e.id(), "the relationship to " + other.identifier() + " is already set");
                continue;
            }
            RelationshipValue value = e.value().value();
            if (value.isStage()) {
                stages.put(other, value.stage().orElseThrow());
            } else {
                numbers.put(other, value.number().getAsInt());
            }
        }
        return new NpcDefinition.RelationshipSettings(
                base.initialPlayer(),
                Collections.unmodifiableMap(numbers),
                Collections.unmodifiableMap(stages),
                base.hurt(),
                base.downed(),
                base.exclusive()
        );
    }

    // ------------------------------ home links ------------------------------

    /// A link to a leader with its maximal distance.
    public record Link(ResourceKey<NpcDefinition> leader, int maxDistance) {
    }

    /// The link from `base.with()` routed together with the contributed links,
    /// keeping only the first link per leader.
    public static List<Link> mergeLinks(
            NpcDefinition.Spawn base,
            List<Placed<Link>> entries
    ) {
        // The base's single link sits where the inline entries go, with the base's withDistance.
        List<Link> inline = base.with().map(l -> List.of(new Link(l, base.withDistance()))).orElse(List.of());

        List<Placed<List<Link>>> separate = new ArrayList<>();
        for (Placed<Link> e : sorted(entries)) {
            separate.add(new Placed<>(e.id(), e.order(), List.of(e.value())));
        }

        List<Link> all = place(inline, separate);
        List<Link> out = new ArrayList<>();
        Set<ResourceKey<NpcDefinition>> seen = new HashSet<>();
        for (Link link : all) {
            // The first link per leader in routed order wins, so a prepended link beats the base
            // link for the same leader.
            if (seen.add(link.leader())) {
                out.add(link);
            }
        }
        return List.copyOf(out);
    }

    // ------------------------------ trade table ------------------------------

    public static TradeTable mergeTable(TradeTable base, List<Placed<List<TradeTable.Offer>>> entries) {
        // Contributed offers are never skipped; the stock always comes from the base.
        if (entries.isEmpty()) {
            return base;
        }
        return new TradeTable(List.copyOf(place(base.offers(), sorted(entries))), base.stock());
    }

    // ------------------------------ beauty rules ------------------------------

    /// Rules are added in sorted order and **validated one by one**: a rule
    /// that would make the set invalid is skipped and reported, and does not
    /// take the other rules with it.
    public static BeautyRuleSet mergeSet(BeautyRuleSet base, List<Placed<BeautyRule>> entries, Reporter report) {
        if (entries.isEmpty()) {
            return base;
        }
        List<Placed<List<BeautyRule>>> accepted = new ArrayList<>();
        for (Placed<BeautyRule> e : sorted(entries)) {
            // Each entry is tried on the base plus every rule accepted so far, so a rule is judged
            // against the set it would really join.
            List<Placed<List<BeautyRule>>> trial = new ArrayList<>(accepted);
            trial.add(new Placed<>(e.id(), e.order(), List.of(e.value())));
            BeautyRuleSet candidate = new BeautyRuleSet(place(base.rules(), trial));
            DataResult<BeautyRuleSet> checked = BeautyRuleSet.validate(candidate);
            if (checked.result().isEmpty()) {
                // The validator's message is reported when there is one, otherwise a fixed reason.
                report.skipped(e.id(), checked.error().map(error -> error.message()).orElse("the set would be invalid"));
                continue;
            }
            // The last chunk of the trial is the one just added; a rejected rule never reaches
            // accepted.
            accepted.add(trial.get(trial.size() - 1));
        }
        return new BeautyRuleSet(List.copyOf(place(base.rules(), accepted)));
    }
}
