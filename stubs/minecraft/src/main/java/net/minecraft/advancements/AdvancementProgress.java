// Stand-in for Minecraft (not served from Maven Central): one player's progress in one advancement.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AdvancementProgress {
    private final AdvancementRequirements requirements;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    /**
     * Any name is recorded; Minecraft rejects, with false, a criterion the advancement lacks.
     */
    public boolean grantProgress(String criterion) {
        return done.add(criterion);
    }

    public boolean isDone() {
        return requirements.test(done::contains);
    }

    public Iterable<String> getRemainingCriteria() {
        return requirements.requirements().stream().flatMap(List::stream).filter(c -> !done.contains(c)).distinct().toList();
    }
}
