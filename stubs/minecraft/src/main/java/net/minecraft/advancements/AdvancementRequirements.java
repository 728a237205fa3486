// Stand-in for Minecraft (not served from Maven Central): which criteria complete an advancement: every group needs one of its
// criteria.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    public boolean test(Predicate<String> done) {
        return requirements.stream().allMatch(group -> group.stream().anyMatch(done));
    }
}
