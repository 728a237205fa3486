package de.seltavel.wover.story.impl.home;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Per-block facts that the beauty matchers read. Instances are immutable; the {@code with*} and
 * {@code as*} methods return changed copies.
 *
 * @param emission the block's light emission.
 * @param seeThrough whether a view passes through it.
 * @param door whether it is a door; doors are never passable.
 * @param trapdoor whether it is a trapdoor; trapdoors are never passable.
 * @param tags the tag identifiers this block belongs to.
 */
public record BlockFacts(
        String id,
        boolean air,
        boolean fluid,
        Collision collision,
        int emission,
        boolean seeThrough,
        boolean door,
        boolean trapdoor,
        Set<Identifier> tags,
        Map<String, String> values
) {
    /**
     * Only NONE and LOW count as passable in passable().
     */
    public enum Collision {NONE, LOW, PARTIAL, FULL}

    /**
     * This is the only factory shown that sets air to true.
     */
    public static final BlockFacts AIR = new BlockFacts(
            "air",
            true,
            false,
            Collision.NONE,
            0,
            false,
            false,
            false,
            Set.of(),
            Map.of()
    );

    /**
     * The result is non-air and non-fluid, with zero emission, opaque to view, and has no tags or
     * values.
     */
    public static BlockFacts of(String id, Collision collision) {
        return new BlockFacts(id, false, false, collision, 0, false, false, false, Set.of(), Map.of());
    }

    public static BlockFacts wall(String id) {
        return of(id, Collision.FULL);
    }

    public boolean passable() {
        // Doors and trapdoors are impassable whatever their collision.
        return !door && !trapdoor && (collision == Collision.NONE || collision == Collision.LOW);
    }

    public BlockFacts withEmission(int light) {
        return new BlockFacts(id, air, fluid, collision, light, seeThrough, door, trapdoor, tags, values);
    }

    public BlockFacts asSeeThrough() {
        return new BlockFacts(id, air, fluid, collision, emission, true, door, trapdoor, tags, values);
    }

    public BlockFacts asDoor() {
        return new BlockFacts(id, air, fluid, collision, emission, seeThrough, true, trapdoor, tags, values);
    }

    public BlockFacts asTrapdoor() {
        return new BlockFacts(id, air, fluid, collision, emission, seeThrough, door, true, tags, values);
    }

    public BlockFacts asFluid() {
        return new BlockFacts(id, air, true, collision, emission, seeThrough, door, trapdoor, tags, values);
    }

    public BlockFacts withTags(String... more) {
        // Duplicate tags collapse, and the result is an unmodifiable copy. A malformed tag string
        // makes Identifier.parse throw.
        Set<Identifier> set = new HashSet<>(tags);
        for (String tag : more) {
            set.add(Identifier.parse(tag));
        }
        return new BlockFacts(id, air, fluid, collision, emission, seeThrough, door, trapdoor, Set.copyOf(set), values);
    }

    public BlockFacts withValue(String name, String value) {
        // An existing name is replaced. Map.copyOf rejects a null name or value.
        Map<String, String> map = new HashMap<>(values);
        map.put(name, value);
        return new BlockFacts(id, air, fluid, collision, emission, seeThrough, door, trapdoor, tags, Map.copyOf(map));
    }
}
