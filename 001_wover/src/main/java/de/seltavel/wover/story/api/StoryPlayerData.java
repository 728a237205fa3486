/*
 * Holds one player's story state (shown dialogs, queued dialogs, quest progress, NPC trade stock
 * and chosen options) in insertion-ordered collections, and serializes it through CODEC keyed by
 * plain identifiers. Each mutator runs the onChange callback installed by attach after changing
 * state; most skip it when nothing changed, but setQuest and reset always run it. Reads return
 * unmodifiable views or Optionals. The codec getters turn resource keys into identifiers, and the
 * private constructor rebuilds them through the dialog and quest registries.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Everything Wover Story tracks about one player: the dialogs they've already seen,
 * their chosen dialog options, the pending dialogs, quest progress and the NPC trade stock.
 */
public final class StoryPlayerData {
    /**
     * A dialog queued for later, with an optional due time.
     */
    public record PendingDialog(ResourceKey<DialogDefinition> dialog, OptionalLong due) {
        /**
         * The due time is bridged between OptionalLong and Optional<Long> because the codec works
         * with Optional: an empty due writes no "due" field, and a missing field decodes to
         * OptionalLong.empty().
         */
        public static final Codec<PendingDialog> CODEC = RecordCodecBuilder.create(i -> i.group(
                DialogRegistry.KEY_CODEC.fieldOf("dialog").forGetter(PendingDialog::dialog),
                Codec.LONG.optionalFieldOf("due").forGetter(p -> p.due.isPresent()
                        ? Optional.of(p.due.getAsLong()) : Optional.empty())
        ).apply(i, (dialog, due) -> new PendingDialog(dialog, due.map(OptionalLong::of).orElseGet(OptionalLong::empty))));
    }

    /**
     * Every field is optional with an empty default, so data missing a section decodes to an empty
     * one. The shown set is copied into a list in insertion order.
     */
    public static final Codec<StoryPlayerData> CODEC = RecordCodecBuilder.create(i -> i.group(
            DialogRegistry.KEY_CODEC.listOf().optionalFieldOf("shown_dialogs", List.of())
                    .forGetter(d -> List.copyOf(d.shown)),
            PendingDialog.CODEC.listOf().optionalFieldOf("pending_dialogs", List.of())
                    .forGetter(d -> d.pending),
            Codec.unboundedMap(Identifier.CODEC, QuestProgress.CODEC)
                    .optionalFieldOf("quests", Map.of()).forGetter(d -> encodeQuests(d.quests)),
            Codec.unboundedMap(Identifier.CODEC, TradeStock.CODEC)
                    .optionalFieldOf("trade_stock", Map.of()).forGetter(d -> Map.copyOf(d.tradeStock)),
            Codec.unboundedMap(Identifier.CODEC, Codec.STRING.listOf())
                    .optionalFieldOf("chosen_options", Map.of()).forGetter(d -> encodeChosen(d.chosen))
    ).apply(i, (shownList, pendingList, questMap, tradeStockMap, chosenMap) -> {
        // A decoded instance keeps the no-op onChange until attach is called.
        StoryPlayerData data = new StoryPlayerData(shownList, pendingList, questMap, tradeStockMap, chosenMap);
        return data;
    }));

    /**
     * Insertion order is kept, so the codec writes dialogs in the order they were first marked.
     */
    private final Set<ResourceKey<DialogDefinition>> shown = new LinkedHashSet<>();
    /**
     * A list, not a set: the same dialog may be queued several times.
     */
    private final List<PendingDialog> pending = new ArrayList<>();
    private final Map<ResourceKey<QuestDefinition>, QuestProgress> quests = new LinkedHashMap<>();
    /** NPC trade stock by NPC. */
    private final Map<Identifier, TradeStock> tradeStock = new LinkedHashMap<>();
    /** Chosen options by dialog. */
    private final Map<ResourceKey<DialogDefinition>, Set<String>> chosen = new LinkedHashMap<>();
    /**
     * A no-op default lets mutators run safely before attach.
     */
    private Runnable onChange = () -> {};

    public StoryPlayerData() {
    }

    private StoryPlayerData(List<ResourceKey<DialogDefinition>> shown, List<PendingDialog> pending,
                            Map<Identifier, QuestProgress> quests, Map<Identifier, TradeStock> tradeStock,
                            Map<Identifier, List<String>> chosen) {
        this.shown.addAll(shown);
        // Option lists become LinkedHashSets, so duplicate options in saved data collapse while
        // the first-seen order is kept.
        chosen.forEach((id, options) -> this.chosen.put(DialogRegistry.createKey(id), new LinkedHashSet<>(options)));
        this.pending.addAll(pending);
        this.tradeStock.putAll(tradeStock);
        quests.forEach((id, progress) -> this.quests.put(QuestRegistry.createKey(id), progress));
    }

    private static Map<Identifier, QuestProgress> encodeQuests(
            Map<ResourceKey<QuestDefinition>, QuestProgress> quests
    ) {
        Map<Identifier, QuestProgress> result = new LinkedHashMap<>();
        quests.forEach((key, progress) -> result.put(key.identifier(), progress));
        return result;
    }

    private static Map<Identifier, List<String>> encodeChosen(
            Map<ResourceKey<DialogDefinition>, Set<String>> chosen
    ) {
        Map<Identifier, List<String>> result = new LinkedHashMap<>();
        chosen.forEach((key, options) -> {
            // don't persist empty option sets
            if (!options.isEmpty()) result.put(key.identifier(), List.copyOf(options));
        });
        return result;
    }

    /**
     * Replaces any earlier callback; only one listener is held at a time.
     */
    void attach(Runnable onChange) {
        this.onChange = onChange;
    }

    /** Nothing tracked yet. */
    public boolean isPristine() {
        // Because encodeChosen drops empty option sets, an entry that is present but empty is kept
        // only in memory and is not restored after an encode/decode round trip.
        return shown.isEmpty() && pending.isEmpty() && quests.isEmpty()
                && tradeStock.isEmpty() && chosen.isEmpty();
    }

    public boolean hasShown(ResourceKey<DialogDefinition> dialog) {
        return shown.contains(dialog);
    }

    public Set<ResourceKey<DialogDefinition>> shownDialogs() {
        // A live view: it reflects later markShown and clearShown calls.
        return Collections.unmodifiableSet(shown);
    }

    public boolean markShown(ResourceKey<DialogDefinition> dialog) {
        // Set.add returns false for a duplicate, so re-marking fires no callback and returns
        // false.
        if (!shown.add(dialog)) return false;
        onChange.run();
        return true;
    }

    public boolean clearShown(ResourceKey<DialogDefinition> dialog) {
        if (!shown.remove(dialog)) return false;
        onChange.run();
        return true;
    }

    /** Has the player already picked {@code option} in {@code dialog}? Unknown dialogs read false. */
    public boolean hasChosen(ResourceKey<DialogDefinition> dialog, String option) {
        Set<String> options = chosen.get(dialog);
        return options != null && options.contains(option);
    }

    /** The options picked in {@code dialog} (possibly empty, never null). */
    public Set<String> chosenOptions(ResourceKey<DialogDefinition> dialog) {
        Set<String> options = chosen.get(dialog);
        return options == null ? Set.of() : Collections.unmodifiableSet(options);
    }

    /** Records {@code option} for {@code dialog}; false if it was already recorded. */
    public boolean markChosen(ResourceKey<DialogDefinition> dialog, String option) {
        // The option set is created on first use. Marking "yes" twice for one dialog returns true,
        // then false, with one callback.
        if (!chosen.computeIfAbsent(dialog, k -> new LinkedHashSet<>()).add(option)) return false;
        onChange.run();
        return true;
    }

    public boolean clearChosen(ResourceKey<DialogDefinition> dialog) {
        // Drops every option recorded for the dialog at once.
        if (chosen.remove(dialog) == null) return false;
        onChange.run();
        return true;
    }

    public List<PendingDialog> pendingDialogs() {
        return Collections.unmodifiableList(pending);
    }

    /** New entries arrive unconditionally: re-adding a pending dialog just queues another entry. */
    public void addPending(ResourceKey<DialogDefinition> dialog, OptionalLong due) {
        // No deduplication: adding A twice leaves two A entries, each needing its own
        // removePending.
        pending.add(new PendingDialog(dialog, due));
        onChange.run();
    }

    /** Removes the first pending entry of {@code dialog}. */
    public boolean removePending(ResourceKey<DialogDefinition> dialog) {
        // Scans from the front and removes one match. With [A, B, A], removing A leaves [B, A].
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).dialog().equals(dialog)) {
                pending.remove(i);
                onChange.run();
                return true;
            }
        }
        return false;
    }

    public Optional<QuestProgress> quest(ResourceKey<QuestDefinition> quest) {
        return Optional.ofNullable(quests.get(quest));
    }

    public Map<ResourceKey<QuestDefinition>, QuestProgress> quests() {
        return Collections.unmodifiableMap(quests);
    }

    public void setQuest(ResourceKey<QuestDefinition> quest, QuestProgress progress) {
        // Overwrites any earlier progress and fires the callback even when the value is unchanged.
        quests.put(quest, progress);
        onChange.run();
    }

    public boolean clearQuest(ResourceKey<QuestDefinition> quest) {
        if (quests.remove(quest) == null) return false;
        onChange.run();
        return true;
    }

    public Optional<TradeStock> tradeStock(Identifier npc) {
        return Optional.ofNullable(tradeStock.get(npc));
    }

    public void setTradeStock(Identifier npc, TradeStock stock) {
        // An empty stock is never stored; its entry is removed instead, and no callback fires when
        // there was none to remove.
        if (stock.isEmpty()) {
            if (tradeStock.remove(npc) == null) return;
        } else {
            tradeStock.put(npc, stock);
        }
        onChange.run();
    }

    /** Clears everything tracked for the player. */
    public void reset() {
        // Fires the callback once, even when nothing was tracked.
        shown.clear();
        pending.clear();
        quests.clear();
        tradeStock.clear();
        chosen.clear();
        onChange.run();
    }
}
