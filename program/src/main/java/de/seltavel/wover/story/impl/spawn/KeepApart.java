package de.seltavel.wover.story.impl.spawn;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryState;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.ApiStatus;

/**
 * Keeps NPCs from being placed on ground another NPC holds. The places an
 * NPC holds are its home, where it was last seen, and optionally the
 * structures it is still waiting to spawn from.
 */
@ApiStatus.Internal
public final class KeepApart {
    /** blocks a structure's box is widened by */
    public static final int MARGIN = 24;
    /** blocks a single point is widened by */
    public static final int POINT_MARGIN = 40;

    private KeepApart() {
    }

    /**
     * Widens the point into a cube of 81 blocks per side. For example, x = 0 covers x -40 to 40.
     */
    public static BoundingBox areaOf(BlockPos point) {
        return new BoundingBox(point).inflatedBy(POINT_MARGIN);
    }

    /**
     * The ground around a box that counts as held.
     */
    public static BoundingBox areaOf(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        // Widens the box by MARGIN on every side. For example, a box spanning x 0 to 10 becomes x
        // -24 to 34.
        return box.inflatedBy(MARGIN);
    }

    /** Whether {@code state} holds any ground inside {@code area} in {@code dimension}. */
    public static boolean holds(NpcState state, ResourceKey<Level> dimension, BoundingBox area,
            boolean countWaitingFrom) {
        // Home and last position only count once the NPC has spawned. An unspawned NPC holds
        // ground only through its pending structures.
        if (state.status() != NpcStatus.UNSPAWNED) {
            if (state.home()
                    .filter(h -> h.dimension().equals(dimension) && area.isInside(h.pos()))
                    .isPresent()) {
                return true;
            }
            var last = state.lastPos();
            // The last position counts only when its dimension is recorded and matches.
            if (last.isPresent() && state.lastDimension().filter(dimension::equals).isPresent()
                    && area.isInside(last.get())) {
                return true;
            }
        }
        if (countWaitingFrom) {
            for (NpcState.PendingStructure p : state.pendingStructures()) {
                // A pending structure counts when its box overlaps the area at all, not only when
                // it lies fully inside.
                if (p.dimension().equals(dimension) && p.box().intersects(area)) return true;
            }
        }
        return false;
    }

    /**
     * Whether any of {@code apart} holds ground inside {@code area} in
     * {@code dimension}.
     */
    public static boolean held(MinecraftServer server, List<ResourceKey<NpcDefinition>> apart,
            ResourceKey<Level> dimension, BoundingBox area, boolean countWaitingFrom) {
        if (apart.isEmpty()) return false;
        StoryState story = StoryState.get(server);
        for (ResourceKey<NpcDefinition> other : apart) {
            Identifier id = other.identifier();
            // NPCs with no stored state hold nothing.
            Optional<NpcState> state = story.existingNpc(id);
            if (state.isPresent() && holds(state.get(), dimension, area, countWaitingFrom)) return true;
        }
        return false;
    }

    /** {@link #held} for the area around a single block. */
    public static Predicate<BlockPos> avoiding(MinecraftServer server,
            List<ResourceKey<NpcDefinition>> apart, ResourceKey<Level> dimension) {
        // Nothing to keep apart from, so no story state is read.
        if (apart.isEmpty()) return p -> false;
        // Pending structures always count for single points.
        return p -> held(server, apart, dimension, areaOf(p), true);
    }
}
