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
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A player's progress through the story.
 * <p>
 * Holds quest progress, trade stock, saved compass places, and which screens the player has already
 * seen, finished, is waiting on, or has picked a button on. One {@link #CODEC codec} serializes the
 * whole type. Getters return unmodifiable views; mutators fire an internal change notifier set through
 * {@link #attach(Runnable)}.
 */
public final class StoryPlayerData {
    /**
     * A {@link ScreenDefinition screen} whose {@link StoryTriggers#delayed delay} is counting down, together
     * with the rest of its delay plan (see {@link StoryDelay}).
     */
    public record DelayedScreen(ResourceKey<ScreenDefinition> screen, long due, Optional<StoryDelay.TimeWait> waiting, List<StoryDelay.Step> rest) {
        /**
         * The screen key sits next to the delay's own fields in one flat object, because
         * StoryDelay.MAP_CODEC adds its fields to the same map. Decoding rebuilds the record from
         * those fields through the StoryDelay constructor.
         */
        public static final Codec<DelayedScreen> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        ScreenRegistry.KEY_CODEC.fieldOf("screen").forGetter(DelayedScreen::screen),
                        StoryDelay.MAP_CODEC.forGetter(DelayedScreen::delay)
                )
                .apply(instance, DelayedScreen::new)
        );

        /**
         * List.copyOf decouples the record from the caller's list and throws NullPointerException
         * on a null list or a null step.
         */
        public DelayedScreen {
            rest = List.copyOf(rest);
        }

        /**
         * A bare deadline with no wait and no later steps.
         */
        public DelayedScreen(ResourceKey<ScreenDefinition> screen, long due) {
            this(screen, due, Optional.empty(), List.of());
        }

        public DelayedScreen(ResourceKey<ScreenDefinition> screen, StoryDelay delay) {
            this(screen, delay.due(), delay.waiting(), delay.rest());
        }

        /**
         * Builds a new StoryDelay on every call, so two calls never return the same instance.
         */
        public StoryDelay delay() {
            return new StoryDelay(due, waiting, rest);
        }
    }

    /**
     * Every field is optional with an empty default, so missing keys decode as empty state. Quest
     * and chosen-button keys are written as plain identifiers and turned back into registry keys
     * by the private constructor.
     */
    public static final Codec<StoryPlayerData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Identifier.CODEC, QuestProgress.CODEC)
                 .optionalFieldOf("quests", Map.of())
                 .forGetter(d -> encodeQuests(d.quests)),
            Codec.unboundedMap(Identifier.CODEC, TradeStock.CODEC)
                 .optionalFieldOf("trade_stock", Map.of())
                 .forGetter(d -> Map.copyOf(d.tradeStock)),
            Codec.unboundedMap(Identifier.CODEC, Codec.STRING.listOf())
                 .optionalFieldOf("chosen_buttons", Map.of())
                 .forGetter(d -> encodeChosen(d.chosen)),
            ScreenRegistry.KEY_CODEC.listOf().optionalFieldOf("shown_screens", List.of()).forGetter(d -> List.copyOf(d.shownScreens)),
            ScreenRegistry.KEY_CODEC.listOf().optionalFieldOf("finished_screens", List.of()).forGetter(d -> List.copyOf(d.finishedScreens)),
            ScreenRegistry.KEY_CODEC.listOf().optionalFieldOf("pending_screens", List.of()).forGetter(d -> List.copyOf(d.pendingScreens)),
            DelayedScreen.CODEC.listOf().optionalFieldOf("delayed_screens", List.of()).forGetter(d -> List.copyOf(d.delayedScreens)),
            Codec.unboundedMap(Identifier.CODEC, CompassPlace.CODEC.listOf())
                 .optionalFieldOf("compass_places", Map.of())
                 .forGetter(d -> Map.copyOf(d.compassPlaces))
    ).apply(instance, StoryPlayerData::new));

    /**
     * Linked maps and sets keep insertion order, so the encoded order matches the order entries
     * were added.
     */
    private final Map<ResourceKey<QuestDefinition>, QuestProgress> quests = new LinkedHashMap<>();
    private final Map<Identifier, TradeStock> tradeStock = new LinkedHashMap<>();
    private final Map<ResourceKey<ScreenDefinition>, Set<String>> chosen = new LinkedHashMap<>();
    private final Set<ResourceKey<ScreenDefinition>> shownScreens = new LinkedHashSet<>();
    private final Set<ResourceKey<ScreenDefinition>> finishedScreens = new LinkedHashSet<>();
    /**
     * Pending screens are a list, so the same screen may be queued more than once, and order is
     * kept.
     */
    private final List<ResourceKey<ScreenDefinition>> pendingScreens = new ArrayList<>();
    private final List<DelayedScreen> delayedScreens = new ArrayList<>();
    private final Map<Identifier, List<CompassPlace>> compassPlaces = new LinkedHashMap<>();

    /**
     * A no-op default lets mutators run before attach is called.
     */
    private Runnable onChange = () -> {};

    public StoryPlayerData() {
    }

    /**
     * Used only by CODEC when decoding.
     */
    private StoryPlayerData(
            Map<Identifier, QuestProgress> quests,
            Map<Identifier, TradeStock> tradeStock,
            Map<Identifier, List<String>> chosen,
            List<ResourceKey<ScreenDefinition>> shownScreens,
            List<ResourceKey<ScreenDefinition>> finishedScreens,
            List<ResourceKey<ScreenDefinition>> pendingScreens,
            List<DelayedScreen> delayedScreens,
            Map<Identifier, List<CompassPlace>> compassPlaces
    ) {
        // Keep only the first place per key on each compass; compasses left without places are dropped.
        compassPlaces.forEach((compass, places) -> {
            // The first place wins on duplicate keys. For keys a, b, a the result is a, b, and the
            // second a is dropped.
            var kept = new ArrayList<CompassPlace>();
            for (var place : places) {
                if (kept.stream().noneMatch(p -> p.key().equals(place.key()))) kept.add(place);
            }
            if (!kept.isEmpty()) this.compassPlaces.put(compass, kept);
        });
        this.shownScreens.addAll(shownScreens);
        this.finishedScreens.addAll(finishedScreens);
        this.pendingScreens.addAll(pendingScreens);
        this.delayedScreens.addAll(delayedScreens);
        // Saved button lists become sets, so repeated button ids collapse into one.
        chosen.forEach((id, buttons) -> this.chosen.put(ScreenRegistry.createKey(id), new LinkedHashSet<>(buttons)));
        this.tradeStock.putAll(tradeStock);
        quests.forEach((id, progress) -> this.quests.put(QuestRegistry.createKey(id), progress));
    }

    private static Map<Identifier, QuestProgress> encodeQuests(Map<ResourceKey<QuestDefinition>, QuestProgress> quests) {
        var result = new LinkedHashMap<Identifier, QuestProgress>();
        quests.forEach((key, progress) -> result.put(key.identifier(), progress));
        return result;
    }

    /**
     * Screens with no picked buttons are left out of the encoded map.
     */
    private static Map<Identifier, List<String>> encodeChosen(Map<ResourceKey<ScreenDefinition>, Set<String>> chosen) {
        var result = new LinkedHashMap<Identifier, List<String>>();
        chosen.forEach((key, options) -> {
            if (!options.isEmpty()) result.put(key.identifier(), List.copyOf(options));
        });
        return result;
    }

    /**
     * Only one notifier is held, and a later call replaces the earlier one.
     */
    void attach(Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * Whether this player has no story state at all.
     */
    public boolean isPristine() {
        return quests.isEmpty()
               && tradeStock.isEmpty()
               && chosen.isEmpty()
               && shownScreens.isEmpty()
               && finishedScreens.isEmpty()
               && pendingScreens.isEmpty()
               && delayedScreens.isEmpty()
               && compassPlaces.isEmpty();
    }

    /**
     * Buttons are stored as the string form of their identifier, so the match is on that string.
     */
    public boolean hasChosenButton(ResourceKey<ScreenDefinition> screen, ResourceKey<ButtonDefinition> button) {
        var buttons = chosen.get(screen);
        return buttons != null && buttons.contains(button.identifier().toString());
    }

    public Set<String> chosenButtons(ResourceKey<ScreenDefinition> screen) {
        var buttons = chosen.get(screen);
        return buttons == null ? Set.of() : Collections.unmodifiableSet(buttons);
    }

    public Map<ResourceKey<ScreenDefinition>, Set<String>> chosenButtons() {
        return Collections.unmodifiableMap(chosen);
    }

    /**
     * The notifier fires only when the button was not already recorded, and the same pattern holds
     * for the other boolean mutators.
     */
    public boolean markButtonChosen(ResourceKey<ScreenDefinition> screen, ResourceKey<ButtonDefinition> button) {
        if (!chosen.computeIfAbsent(screen, k -> new LinkedHashSet<>())
                   .add(button.identifier().toString())) return false;
        onChange.run();
        return true;
    }

    /**
     * Forgets every button picked on {@code screen}.
     */
    public boolean clearChosenButtons(ResourceKey<ScreenDefinition> screen) {
        if (chosen.remove(screen) == null) return false;
        onChange.run();
        return true;
    }

    public Optional<QuestProgress> quest(ResourceKey<QuestDefinition> quest) {
        return Optional.ofNullable(quests.get(quest));
    }

    public Map<ResourceKey<QuestDefinition>, QuestProgress> quests() {
        return Collections.unmodifiableMap(quests);
    }

    /**
     * Fires the notifier even when the same progress is stored again.
     */
    public void setQuest(ResourceKey<QuestDefinition> quest, QuestProgress progress) {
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

    /**
     * If the stock is empty and no entry existed, nothing changes and the notifier does not fire.
     */
    public void setTradeStock(Identifier npc, TradeStock stock) {
        if (stock.isEmpty()) {
            // Empty stock is the same as none, so it is not stored.
            if (tradeStock.remove(npc) == null) return;
        } else {
            tradeStock.put(npc, stock);
        }
        onChange.run();
    }

    /**
     * Wipes all of this player's story state.
     */
    public void reset() {
        quests.clear();
        tradeStock.clear();
        chosen.clear();
        shownScreens.clear();
        finishedScreens.clear();
        pendingScreens.clear();
        delayedScreens.clear();
        compassPlaces.clear();
        // Fires the notifier even when the data was already pristine.
        onChange.run();
    }

    /**
     * Every saved place for {@code compass}, empty if that tracker has none.
     */
    public List<CompassPlace> compassPlaces(Identifier compass) {
        var places = compassPlaces.get(compass);
        return places == null ? List.of() : Collections.unmodifiableList(places);
    }

    /**
     * Every {@linkplain #compassPlaces saved place}, per tracker.
     */
    public Map<Identifier, List<CompassPlace>> compassPlaces() {
        return Collections.unmodifiableMap(compassPlaces);
    }

    /**
     * The saved place with {@code key} on {@code compass}.
     */
    public Optional<CompassPlace> compassPlace(Identifier compass, String key) {
        return compassPlaces(compass).stream().filter(p -> p.key().equals(key)).findFirst();
    }

    /**
     * Stores {@code place} under {@code compass}, keyed by {@link CompassPlace#key()}: a place with that
     * key already there is replaced.
     *
     * @return whether it was new (as opposed to replaced)
     */
    public boolean putCompassPlace(Identifier compass, CompassPlace place) {
        // The list is created on demand but always gets the place added or matched below, so no
        // empty list is left behind.
        var places = compassPlaces.computeIfAbsent(compass, k -> new ArrayList<>());
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i).key().equals(place.key())) {
                if (places.get(i).equals(place)) return false; // unchanged place: no-op
                places.set(i, place);
                onChange.run();
                return false;
            }
        }
        places.add(place);
        onChange.run();
        return true;
    }

    /**
     * Forgets the place with {@code key} on {@code compass}.
     *
     * @return whether it existed
     */
    public boolean removeCompassPlace(Identifier compass, String key) {
        var places = compassPlaces.get(compass);
        if (places == null || !places.removeIf(p -> p.key().equals(key))) return false;
        // Removing the last place drops the compass entry, which matches the decode rule that
        // compasses without places are not kept.
        if (places.isEmpty()) compassPlaces.remove(compass);
        onChange.run();
        return true;
    }

    public boolean hasShownScreen(ResourceKey<ScreenDefinition> screen) {
        return shownScreens.contains(screen);
    }

    public Set<ResourceKey<ScreenDefinition>> shownScreens() {
        return Collections.unmodifiableSet(shownScreens);
    }

    public boolean markScreenShown(ResourceKey<ScreenDefinition> screen) {
        if (!shownScreens.add(screen)) return false;
        onChange.run();
        return true;
    }

    /**
     * Whether {@code screen} has been marked finished.
     */
    public boolean hasFinishedScreen(ResourceKey<ScreenDefinition> screen) {
        return finishedScreens.contains(screen);
    }

    public Set<ResourceKey<ScreenDefinition>> finishedScreens() {
        return Collections.unmodifiableSet(finishedScreens);
    }

    /**
     * Records that {@code screen} finished.
     */
    public boolean markScreenFinished(ResourceKey<ScreenDefinition> screen) {
        if (!finishedScreens.add(screen)) return false;
        onChange.run();
        return true;
    }

    /**
     * Forgets that {@code screen} was shown or finished and drops its delay, if any.
     */
    public boolean clearScreen(ResourceKey<ScreenDefinition> screen) {
        // The non-short-circuit |= makes all three removals run. Pending entries and chosen
        // buttons for the screen are kept.
        boolean changed = shownScreens.remove(screen);
        changed |= finishedScreens.remove(screen);
        changed |= delayedScreens.removeIf(d -> d.screen().equals(screen));
        if (changed) onChange.run();
        return changed;
    }

    public boolean clearScreens() {
        // This is checked before clearing, because afterwards every list is empty. Quests, trade
        // stock, chosen buttons and compass places are kept.
        boolean changed = !shownScreens.isEmpty() || !finishedScreens.isEmpty() || !pendingScreens.isEmpty() || !delayedScreens.isEmpty();
        shownScreens.clear();
        finishedScreens.clear();
        pendingScreens.clear();
        delayedScreens.clear();
        if (changed) onChange.run();
        return changed;
    }

    public List<ResourceKey<ScreenDefinition>> pendingScreens() {
        return Collections.unmodifiableList(pendingScreens);
    }

    /**
     * No duplicate check, so the same screen can be queued twice, and the notifier always fires.
     */
    public void addPendingScreen(ResourceKey<ScreenDefinition> screen) {
        pendingScreens.add(screen);
        onChange.run();
    }

    public boolean removePendingScreen(ResourceKey<ScreenDefinition> screen) {
        // List.remove drops only the first occurrence of the screen.
        if (!pendingScreens.remove(screen)) return false;
        onChange.run();
        return true;
    }

    public List<DelayedScreen> delayedScreens() {
        return Collections.unmodifiableList(delayedScreens);
    }

    /**
     * Starts a delay for {@code screen} built from {@link StoryDelay#ofTicks(long) ofTicks(due)}.
     *
     * @see #addDelayedScreen(ResourceKey, StoryDelay)
     */
    public boolean addDelayedScreen(ResourceKey<ScreenDefinition> screen, long due) {
        return addDelayedScreen(screen, StoryDelay.ofTicks(due));
    }

    /**
     * Starts {@code delay} for {@code screen}. A screen already counting down is left as is.
     *
     * @return whether the delay was added
     */
    public boolean addDelayedScreen(ResourceKey<ScreenDefinition> screen, StoryDelay delay) {
        // At most one delay per screen is kept by this method.
        for (var d : delayedScreens) {
            if (d.screen().equals(screen)) return false;
        }
        delayedScreens.add(new DelayedScreen(screen, delay));
        onChange.run();
        return true;
    }

    /**
     * Advances every delay that has steps or has come due.
     *
     * @param now     the current game time
     * @param dayTime the current world day time in ticks
     * @return whether any delay changed
     */
    public boolean advanceDelays(long now, long dayTime) {
        boolean changed = false;
        // An index loop with set() replaces entries in place. The size never changes, so the loop
        // stays valid.
        for (int i = 0; i < delayedScreens.size(); i++) {
            var d = delayedScreens.get(i);
            // A delay that advance() returns unchanged is left in place, so nothing is reported.
            if (d.delay().hasSteps() || d.due() <= now) {
                var before = d.delay();
                var after = before.advance(now, dayTime);
                // Identity, not equals: advance must return the same instance to mean "unchanged".
                if (after != before) {
                    delayedScreens.set(i, new DelayedScreen(d.screen(), after));
                    changed = true;
                }
            }
        }
        if (changed) onChange.run();
        return changed;
    }

    /**
     * Removes and returns every screen whose delay is due as of {@code now}.
     */
    public List<ResourceKey<ScreenDefinition>> takeDueScreens(long now) {
        var due = new ArrayList<ResourceKey<ScreenDefinition>>();
        // Iterates over a copy because removing from the live list inside a for-each would throw
        // ConcurrentModificationException.
        for (var d : List.copyOf(delayedScreens)) {
            // Dueness is decided by StoryDelay.isDue, not by comparing due with now directly.
            if (!d.delay().isDue(now)) continue;
            delayedScreens.remove(d);
            due.add(d.screen());
        }
        if (!due.isEmpty()) onChange.run();
        return due;
    }

    /**
     * Whether any delay has come due as of {@code now} — nothing is removed.
     */
    public boolean hasDueScreen(long now) {
        for (var d : delayedScreens) {
            if (d.delay().isDue(now)) return true;
        }
        return false;
    }
}
