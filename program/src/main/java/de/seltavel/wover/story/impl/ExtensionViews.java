package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.BeautyRule;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSets;
import de.seltavel.wover.story.api.GiftRule;
import de.seltavel.wover.story.api.HomeBeautyRuleRegistry;
import de.seltavel.wover.story.api.NpcCompanionDefinition;
import de.seltavel.wover.story.api.NpcCompanionRegistry;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcGiftRegistry;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcRelationshipDefinition;
import de.seltavel.wover.story.api.NpcRelationshipRegistry;
import de.seltavel.wover.story.api.NpcSpeechDefinition;
import de.seltavel.wover.story.api.NpcSpeechRegistry;
import de.seltavel.wover.story.api.NpcTradeRegistry;
import de.seltavel.wover.story.api.TradeOfferRegistry;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The merged extension definitions of one registry snapshot: the add-on entries are routed to their targets and
 * merged into the base definitions by {@link ExtensionMerge}, and any entry that cannot apply is recorded as a
 * {@link Skip} naming the entry and the reason.
 */
@ApiStatus.Internal
public final class ExtensionViews {
    /**
     * One skipped entry and the reason it was skipped.
     */
    public record Skip(Identifier entry, String why) {
    }

    /**
     * The merged view for one registry access. {@link #of} rebuilds it whenever {@code access} is no longer the
     * registry access it was built from.
     */
    public static final class View {
        /**
         * Compared by reference in of and build, so a new RegistryAccess always causes a rebuild,
         * even if it holds the same contents.
         */
        private final RegistryAccess access;

        /** The merged npc definitions, in registry order. */
        private final Map<ResourceKey<NpcDefinition>, NpcDefinition> npcs = new LinkedHashMap<>();
        /** Per follower, the merged links to the npcs it follows. */
        private final Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Link>> links = new HashMap<>();
        /** The same links inverted: leader to followers. */
        private final Map<ResourceKey<NpcDefinition>, List<ResourceKey<NpcDefinition>>> companionsOf = new HashMap<>();
        /** Which entry declared each merged trade rule. */
        private final Map<NpcDefinition.TradeRule, Identifier> ruleIds = new IdentityHashMap<>();

        private final Map<ResourceKey<TradeTable>, TradeTable> tables = new LinkedHashMap<>();
        private final Map<ResourceKey<BeautyRuleSet>, BeautyRuleSet> sets = new LinkedHashMap<>();
        private final List<Skip> skips = new ArrayList<>();
        /**
         * Which entries contributed to a target, by target id and registry folder. Entries that were later skipped
         * are removed again in {@link #build}.
         */
        private final Map<Identifier, Map<String, List<Identifier>>> sources = new HashMap<>();
        /**
         * (npc, gift) id to the entry that declared the gift, for gifts the merged definition carries
         * ({@link #giftEntry}).
         */
        private final Map<GiftId, Identifier> giftEntries = new HashMap<>();

        private View(RegistryAccess access) {
            this.access = access;
        }

        /** The merged npc definitions. */
        public Map<ResourceKey<NpcDefinition>, NpcDefinition> npcs() {
            return npcs;
        }

        /** The merged trade tables. */
        public Map<ResourceKey<TradeTable>, TradeTable> tables() {
            return tables;
        }

        /** The merged beauty rule sets. */
        public Map<ResourceKey<BeautyRuleSet>, BeautyRuleSet> sets() {
            return sets;
        }

        /** The entries skipped while building this view. */
        public List<Skip> skips() {
            return skips;
        }

        /**
         * The entries that target {@code target}, by registry folder ({@code npc_speech}, {@code trade_offer}, …),
         * each list sorted by namespace and path. Empty when nothing applied.
         */
        public Map<String, List<Identifier>> sourcesOf(Identifier target) {
            return sources.getOrDefault(target, Map.of());
        }

        /**
         * The {@code npc_gift} entry that declared the gift {@code giftId} on {@code npc}, if the merged definition
         * carries it.
         */
        public Optional<Identifier> giftEntry(Identifier npc, String giftId) {
            return Optional.ofNullable(giftEntries.get(new GiftId(npc, giftId)));
        }

        /** The links to the npcs this one follows; empty when it follows nobody. */
        public List<ExtensionMerge.Link> leadersOf(ResourceKey<NpcDefinition> follower) {
            return links.getOrDefault(follower, List.of());
        }

        /** The npcs that follow this one, sorted by namespace and path. */
        public List<ResourceKey<NpcDefinition>> followersOf(ResourceKey<NpcDefinition> leader) {
            return companionsOf.getOrDefault(leader, List.of());
        }

        /** The entry that declared a merged trade rule, if it came from one. */
        public Optional<Identifier> ruleEntry(NpcDefinition.TradeRule rule) {
            return Optional.ofNullable(ruleIds.get(rule));
        }
    }

    /** A gift id qualified by the npc it sits on (see {@link View#giftEntry}). */
    private record GiftId(Identifier npc, String id) {
    }

    /**
     * Read without the lock in of and written only at the end of build, after the view is fully
     * filled, so unlocked readers never see a half-built view.
     */
    private static volatile View cached;
    /** Entry/reason pairs already reported since the last rebuild, so each is recorded once. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private ExtensionViews() {
    }

    /**
     * Forgets the cached view and the reported skips, so the next access rebuilds.
     */
    public static void invalidate() {
        cached = null;
        REPORTED.clear();
    }

    /** The cached view if it was built from {@code access}, otherwise a freshly built one. */
    public static View of(RegistryAccess access) {
        // Read once into a local so the access check and the returned view are the same object.
        View view = cached;
        if (view != null && view.access == access) {
            return view;
        }
        return build(access);
    }

    /**
     * Synchronized so concurrent callers with a new access build only once.
     */
    private static synchronized View build(RegistryAccess access) {
        // Double-checked: the first of concurrent callers builds, the rest return the fresh view.
        if (cached != null && cached.access == access) {
            return cached;
        }
        // A new view must list its own skips, so pairs reported for the previous view are
        // forgotten; otherwise they would be missing from this view.
        REPORTED.clear();
        View view = new View(access);

        // The npc registry must exist, while the table and beauty set registries may be absent
        // (null below); then every entry aimed at them is skipped as missing.
        Registry<NpcDefinition> npcRegistry = access.lookupOrThrow(NpcRegistry.NPC_REGISTRY);

        /* The add-on entries, routed by their target ids. */

        Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<NpcSpeechDefinition>>> speech = new HashMap<>();
        Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<GiftRule>>> gifts = new HashMap<>();
        Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<NpcDefinition.TradeRule>>> trades = new HashMap<>();
        Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<ExtensionMerge.Relation>>> relations =
                new HashMap<>();
        Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<ExtensionMerge.Link>>> leaders = new HashMap<>();
        Map<ResourceKey<TradeTable>, List<ExtensionMerge.Placed<List<TradeTable.Offer>>>> offers = new HashMap<>();
        Map<ResourceKey<BeautyRuleSet>, List<ExtensionMerge.Placed<BeautyRule>>> rules = new HashMap<>();

        Registry<TradeTable> tableRegistry =
                access.lookup(TradeTableRegistry.TRADE_TABLE_REGISTRY).orElse(null);

        collect(
                view,
                "npc_speech",
                NpcSpeechRegistry.NPC_SPEECH_REGISTRY,
                speech,
                d -> d.npc(),
                (id, d) -> new ExtensionMerge.Placed<>(id, d.order(), d),
                npcRegistry
        );
        collect(
                view,
                "npc_gift",
                NpcGiftRegistry.NPC_GIFT_REGISTRY,
                gifts,
                d -> d.npc(),
                (id, d) -> new ExtensionMerge.Placed<>(id, d.order(), d.rule()),
                npcRegistry
        );
        collect(
                view,
                "npc_trade",
                NpcTradeRegistry.NPC_TRADE_REGISTRY,
                trades,
                d -> d.npc(),
                (id, d) -> new ExtensionMerge.Placed<>(id, d.order(), d.rule()),
                npcRegistry
        );
        collectRelations(view, relations, npcRegistry);
        collectCompanions(view, leaders, npcRegistry);
        collect(
                view,
                "trade_offer",
                TradeOfferRegistry.TRADE_OFFER_REGISTRY,
                offers,
                d -> d.table(),
                (id, d) -> new ExtensionMerge.Placed<>(id, d.order(), d.offers()),
                tableRegistry
        );

        Registry<BeautyRuleSet> setRegistry = access.lookup(BeautyRuleSets.REGISTRY).orElse(null);
        collect(
                view,
                "home_beauty_rule",
                HomeBeautyRuleRegistry.HOME_BEAUTY_RULE_REGISTRY,
                rules,
                d -> d.ruleSet(),
                (id, d) -> new ExtensionMerge.Placed<>(id, d.order(), d.rule()),
                setRegistry
        );

        /* Merge the routed entries into the definitions. */

        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> e : npcRegistry.entrySet()) {
            // Walking the registry in its own order fills npcs in registry order, and every npc is
            // present even without add-on entries.
            ResourceKey<NpcDefinition> key = e.getKey();
            ExtensionMerge.NpcEntries entries = new ExtensionMerge.NpcEntries(
                    speech.getOrDefault(key, List.of()),
                    gifts.getOrDefault(key, List.of()),
                    trades.getOrDefault(key, List.of()),
                    relations.getOrDefault(key, List.of())
            );
            ExtensionMerge.MergedNpc merged = ExtensionMerge.mergeNpc(
                    e.getValue(),
                    entries,
                    reporter(view)
            );
            view.npcs.put(key, merged.definition());
            // Only gifts the merged definition still holds (matched by equals) get an entry, so
            // gifts the merge dropped have no giftEntry.
            for (ExtensionMerge.Placed<GiftRule> g : gifts.getOrDefault(key, List.of())) {
                if (merged.definition().gifts().contains(g.value())) {
                    // Keyed by npc and gift id, so when two kept entries declare the same id on
                    // one npc, the later one in routing order wins.
                    view.giftEntries.put(new GiftId(key.identifier(), g.value().id()), g.id());
                }
            }
            view.ruleIds.putAll(merged.ruleIds());
            // Links merge the base spawn settings with the routed companion entries.
            List<ExtensionMerge.Link> links = ExtensionMerge.mergeLinks(
                    e.getValue().spawn(),
                    leaders.getOrDefault(key, List.of())
            );
            // Npcs without links are left out, so leadersOf falls back to an empty list for them.
            if (!links.isEmpty()) {
                view.links.put(key, links);
            }
        }
        // With no table registry, tables stays empty and every trade_offer entry was already
        // skipped as missing.
        if (tableRegistry != null) {
            for (Map.Entry<ResourceKey<TradeTable>, TradeTable> e : tableRegistry.entrySet()) {
                view.tables.put(
                        e.getKey(),
                        ExtensionMerge.mergeTable(e.getValue(), offers.getOrDefault(e.getKey(), List.of()))
                );
            }
        }
        if (setRegistry != null) {
            for (Map.Entry<ResourceKey<BeautyRuleSet>, BeautyRuleSet> e : setRegistry.entrySet()) {
                view.sets.put(
                        e.getKey(),
                        ExtensionMerge.mergeSet(
                                e.getValue(),
                                rules.getOrDefault(e.getKey(), List.of()),
                                reporter(view)
                        )
                );
            }
        }

        /* Entries that were routed but then skipped must not keep their source lines; the rest is sorted by
         * namespace and path so the order is deterministic. */
        Set<Identifier> skipped = new HashSet<>();
        // Keyed by entry only, so an entry with any skip, including skips reported during merging,
        // loses its source line under every target, even one it reached.
        view.skips.forEach(sk -> skipped.add(sk.entry()));
        view.sources.values().forEach(byKind -> byKind.values().forEach(list -> {
            list.removeIf(skipped::contains);
            list.sort(Comparator.comparing(Identifier::getNamespace)
                    .thenComparing(Identifier::getPath));
        }));

        /* The companion links, inverted into leader → followers and sorted by namespace and path. */
        view.links.forEach((follower, list) -> list.forEach(l -> view.companionsOf
                .computeIfAbsent(l.leader(), k -> new ArrayList<>())
                .add(follower)));
        view.companionsOf.values().forEach(list -> list.sort(Comparator
                .comparing((ResourceKey<NpcDefinition> k) -> k.identifier().getNamespace())
                .thenComparing(k -> k.identifier().getPath())));

        // Published last, after sources and companions are final; the maps are handed out directly
        // and must not be changed after this point.
        cached = view;
        return view;
    }

    /**
     * Records the first report of each entry/reason pair as a {@link Skip} of {@code view}.
     */
    private static ExtensionMerge.Reporter reporter(View view) {
        // REPORTED is shared across calls, so an entry/reason pair reported twice in one build,
        // for example once per target, becomes one Skip.
        return (entry, why) -> {
            if (REPORTED.add(entry + ": " + why)) {
                view.skips.add(new Skip(entry, why));
            }
        };
    }

    /** Routes the entries of one add-on registry by their typed target; entries whose target is absent are skipped. */
    private static <D, T, K> void collect(
            View view,
            String folder,
            ResourceKey<? extends Registry<D>> registry,
            Map<ResourceKey<K>, List<ExtensionMerge.Placed<T>>> out,
            Function<D, ResourceKey<K>> target,
            BiFunction<Identifier, D, ExtensionMerge.Placed<T>> place,
            Registry<K> targets
    ) {
        // An absent add-on registry adds nothing and reports no skips.
        Optional<? extends Registry<D>> entries = view.access.lookup(registry);
        if (entries.isEmpty()) {
            return;
        }
        for (Map.Entry<ResourceKey<D>, D> e : entries.get().entrySet()) {
            ResourceKey<K> to = target.apply(e.getValue());
            // A null targets registry sends every entry to missing, named by its target id.
            if (targets != null && targets.containsKey(to)) {
                out.computeIfAbsent(to, k -> new ArrayList<>()).add(place.apply(e.getKey().identifier(), e.getValue()));
                source(view, folder, to.identifier(), e.getKey().identifier());
            } else {
                missing(view, e.getKey().identifier(), to.identifier());
            }
        }
    }

    /**
     * Records that {@code entry} from {@code folder} contributed to {@code target}.
     */
    private static void source(View view, String folder, Identifier target, Identifier entry) {
        // LinkedHashMap keeps folders in the order they first contributed to this target.
        List<Identifier> list = view.sources
                .computeIfAbsent(target, k -> new LinkedHashMap<>())
                .computeIfAbsent(folder, k -> new ArrayList<>());
        list.add(entry);
    }

    /**
     * Routes relationship entries to their npc; both the npc and the other npc must exist.
     */
    private static void collectRelations(
            View view,
            Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<ExtensionMerge.Relation>>> out,
            Registry<NpcDefinition> npcs
    ) {
        Optional<Registry<NpcRelationshipDefinition>> entries =
                view.access.lookup(NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY);
        if (entries.isEmpty()) {
            return;
        }
        for (Map.Entry<ResourceKey<NpcRelationshipDefinition>, NpcRelationshipDefinition> e : entries.get()
                .entrySet()) {
            NpcRelationshipDefinition d = e.getValue();
            // The npc is checked before the other npc, so when both are missing only the npc is
            // reported.
            if (!npcs.containsKey(d.npc())) {
                missing(view, e.getKey().identifier(), d.npc().identifier());
                continue;
            }
            if (!npcs.containsKey(d.other())) {
                missing(view, e.getKey().identifier(), d.other().identifier());
                continue;
            }
            out.computeIfAbsent(d.npc(), k -> new ArrayList<>()).add(new ExtensionMerge.Placed<>(
                    e.getKey().identifier(),
                    d.order(),
                    new ExtensionMerge.Relation(d.other(), d.value())
            ));
            source(view, "npc_relationship", d.npc().identifier(), e.getKey().identifier());
        }
    }

    /** Routes companion entries to the companion as a link to its npc; both must exist. */
    private static void collectCompanions(
            View view,
            Map<ResourceKey<NpcDefinition>, List<ExtensionMerge.Placed<ExtensionMerge.Link>>> out,
            Registry<NpcDefinition> npcs
    ) {
        Optional<Registry<NpcCompanionDefinition>> entries =
                view.access.lookup(NpcCompanionRegistry.NPC_COMPANION_REGISTRY);
        if (entries.isEmpty()) {
            return;
        }
        for (Map.Entry<ResourceKey<NpcCompanionDefinition>, NpcCompanionDefinition> e : entries.get().entrySet()) {
            NpcCompanionDefinition d = e.getValue();
            if (!npcs.containsKey(d.npc())) {
                missing(view, e.getKey().identifier(), d.npc().identifier());
                continue;
            }
            if (!npcs.containsKey(d.companion())) {
                missing(view, e.getKey().identifier(), d.companion().identifier());
                continue;
            }
            // Keyed by the companion, the follower, and the link points to d.npc(), the leader;
            // followersOf inverts this.
            out.computeIfAbsent(d.companion(), k -> new ArrayList<>()).add(new ExtensionMerge.Placed<>(
                    e.getKey().identifier(),
                    d.order(),
                    new ExtensionMerge.Link(d.npc(), d.maxDistance())
            ));
            source(view, "npc_companion", d.companion().identifier(), e.getKey().identifier());
        }
    }

    /** Reports an entry whose target does not exist. */
    private static void missing(View view, Identifier entry, Identifier target) {
        // The reason reads as the quoted target id followed by "does not exist", e.g. "ns:path"
        // does not exist.
        reporter(view).skipped(entry, "\"" + target + "\" does not exist");
    }
}
