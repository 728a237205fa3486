package de.seltavel.wover.story.api;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;

/// Selection policy for the root screens a trigger could open.
public final class ScreenSelection {

    /// A screen reduced to the data its ranking needs.
    public record Candidate(ResourceKey<ScreenDefinition> key, int order, int specificity) {
        public static Candidate of(ResourceKey<ScreenDefinition> key, ScreenDefinition def) {
            // Specificity counts condition entries only. Two conditions always rank above one,
            // whatever they test.
            return new Candidate(key, def.order(), def.condition().size());
        }
    }

    /// Highest order first; most specific (most conditions) second; registry key last as a stable tiebreak.
    public static final Comparator<Candidate> BEST_FIRST = Comparator
            .comparingInt(Candidate::order).reversed()
            .thenComparing(Comparator.comparingInt(Candidate::specificity).reversed())
            .thenComparing(c -> c.key().identifier());

    private ScreenSelection() {}

    /// The best candidate, or empty when nothing is eligible.
    public static Optional<Candidate> select(Collection<Candidate> candidates) {
        // BEST_FIRST sorts the best candidate first, so min picks it. Example: orders 5 and 2 pick
        // 5. On equal order and specificity, the smallest identifier wins.
        return candidates.stream().min(BEST_FIRST);
    }

    /// Whether {@code def} is eligible to open at all: root, unfinished, and conditions hold
    public static boolean isCandidate(ScreenDefinition def, boolean finishedForSpeaker, Predicate<ScreenDefinition> conditionsHold) {
        // Short-circuits, so conditionsHold only runs for roots that are not finished.
        return def.isRoot() && !finishedForSpeaker && conditionsHold.test(def);
    }
}
