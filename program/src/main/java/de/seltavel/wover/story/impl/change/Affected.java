/*
 * Describes, for one dimension, which NPCs that are not dead are tied to it and which active
 * quests depend on them. `of` computes `placesIn` for every NPC and keeps those with at least one
 * place, sorted by identifier string. It then gathers every player's active quests whose giver,
 * found through the supplied lookup, is one of those NPCs. The quests are deduplicated and sorted.
 * `dimensionsOf` lists all of an NPC's dimensions for the suspension checks in
 * `ChangeActions.resume`.
 */
package de.seltavel.wover.story.impl.change;

import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * What a change to one dimension touches: every living NPC whose home, last known
 * position or form lies there (with the places decided), and the active quests
 * given by any affected NPC. Pure model.
 */
@ApiStatus.Internal
public record Affected(Identifier dimension, List<NpcEntry> npcs, List<Identifier> quests) {
    public enum Place {HOME, BED, LAST_POSITION, FORM}

    /** One affected NPC with where in the dimension it stands. */
    public record NpcEntry(Identifier npc, NpcStatus status, Set<Place> places, int pendingDelays) {
    }

    /**
     * Quests are only collected from givers among `npcs`, so an empty `npcs` always means empty
     * `quests`.
     */
    public boolean isEmpty() {
        return npcs.isEmpty();
    }

    public List<Identifier> npcIds() {
        return npcs.stream().map(NpcEntry::npc).toList();
    }

    /** Computes what changes in {@code dimension}. */
    public static Affected of(
            StoryState story,
            Identifier dimension,
            Function<Identifier, Optional<Identifier>> questGiver
    ) {
        List<NpcEntry> npcs = new ArrayList<>();
        for (Identifier id : story.npcIds()) {
            NpcState state = story.npc(id);
            if (state.status() == NpcStatus.DEAD) {
                continue;
            }
            Set<Place> places = placesIn(state, dimension);
            if (!places.isEmpty()) {
                npcs.add(new NpcEntry(id, state.status(), places, state.pendingDelays().size()));
            }
        }
        // Sorting by string form makes the order independent of how `story.npcIds()` iterates.
        npcs.sort(Comparator.comparing(e -> e.npc().toString()));

        Set<Identifier> givers = new LinkedHashSet<>();
        npcs.forEach(e -> givers.add(e.npc()));
        Set<Identifier> quests = new LinkedHashSet<>();
        // A quest active for several players is kept once.
        for (UUID player : story.playerIds()) {
            story.player(player).quests().forEach((quest, progress) -> {
                if (progress.status() != QuestStatus.ACTIVE) {
                    return;
                }
                // Quests with no giver, or with a giver outside this dimension's NPCs, are
                // skipped.
                if (questGiver.apply(quest.identifier()).filter(givers::contains).isPresent()) {
                    quests.add(quest.identifier());
                }
            });
        }
        List<Identifier> sortedQuests = new ArrayList<>(quests);
        sortedQuests.sort(Comparator.comparing(Identifier::toString));
        return new Affected(dimension, List.copyOf(npcs), List.copyOf(sortedQuests));
    }

    /** Where in {@code dimension} an NPC stands. */
    public static Set<Place> placesIn(NpcState state, Identifier dimension) {
        Set<Place> places = EnumSet.noneOf(Place.class);
        boolean homeHere = state.home()
                .filter(h -> h.dimension().identifier().equals(dimension))
                .isPresent();
        // `BED` is recorded only together with `HOME`, so a bed counts only when the home is in
        // this dimension.
        if (homeHere) {
            places.add(Place.HOME);
            if (state.bed().isPresent()) {
                places.add(Place.BED);
            }
        }
        // An unspawned NPC's last dimension does not count. Example: an unspawned NPC with home
        // and last dimension both here yields only `HOME`, plus `BED` if it has one.
        if (state.status() != NpcStatus.UNSPAWNED
                && state.lastDimension().filter(d -> d.identifier().equals(dimension)).isPresent()) {
            places.add(Place.LAST_POSITION);
        }
        if (state.form().filter(f -> f.dimension().identifier().equals(dimension)).isPresent()) {
            places.add(Place.FORM);
        }
        return places;
    }

    /** Every dimension an NPC is pinned in. */
    public static Set<Identifier> dimensionsOf(NpcState state) {
        // Unlike `placesIn`, this ignores status, so a last dimension counts even for an unspawned
        // NPC. The insertion order is home, last, form, and duplicates collapse.
        Set<Identifier> dimensions = new java.util.LinkedHashSet<>();
        state.home().ifPresent(h -> dimensions.add(h.dimension().identifier()));
        state.lastDimension().ifPresent(d -> dimensions.add(d.identifier()));
        state.form().ifPresent(f -> dimensions.add(f.dimension().identifier()));
        return dimensions;
    }
}
