package de.seltavel.wover.story.impl.home;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Per-entity facts that the beauty matchers read, mirroring {@link BlockFacts}.
 *
 * @param id entity type id.
 * @param tags the tag identifiers this entity carries.
 */
public record EntityFacts(String id, Set<Identifier> tags) {
    /**
     * Duplicate tags collapse, and no tags gives an empty unmodifiable set.
     */
    public static EntityFacts of(String id, String... tags) {
        HashSet<Identifier> set = new HashSet<>();
        for (String tag : tags) {
            set.add(Identifier.parse(tag));
        }
        return new EntityFacts(id, Set.copyOf(set));
    }
}
