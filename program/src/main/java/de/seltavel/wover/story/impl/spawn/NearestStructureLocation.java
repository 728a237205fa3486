/*
 * Picks a spawn target at the nearest start of any structure in the configured set.
 * Shrines.findNearestStructure first locates a hit around the player within searchRadius, and
 * startCentre then refines that hit to the start's bounding-box centre. The codec requires
 * `structure` and takes an optional `search_radius`.
 */
package de.seltavel.wover.story.impl.spawn;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcSpawnLocation;
import de.seltavel.wover.story.impl.Shrines;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.ApiStatus;

/// Spawn target: the centre of the nearest structure start from the given holder set,
/// searched within `searchRadius`.
@ApiStatus.Internal
public record NearestStructureLocation(HolderSet<Structure> structure, int searchRadius)
        implements NpcSpawnLocation {

    /**
     * Used when `search_radius` is left out; the codec rejects any value below 1.
     */
    public static final int DEFAULT_SEARCH_RADIUS = 50;

    public static final MapCodec<NearestStructureLocation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.STRUCTURE).fieldOf("structure").forGetter(NearestStructureLocation::structure),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("search_radius", DEFAULT_SEARCH_RADIUS)
                    .forGetter(NearestStructureLocation::searchRadius)
    ).apply(i, NearestStructureLocation::new));

    @Override
    public Optional<BlockPos> findTarget(ServerPlayer player, RandomSource random) {
        var level = player.level();
        BlockPos found =
                Shrines.findNearestStructure(level, structure, player.blockPosition(), searchRadius);
        // No structure in range: returning empty lets the spawner move on to its next location.
        if (found == null) return Optional.empty();

        // The player's Y is the fallback height when the located chunk holds no valid start.
        return Optional.of(startCentre(level, structure, found, player.getBlockY()));
    }

    /// The bounding box centre of the first valid matching structure start in the chunk
    /// of `located`; if there is none, `located` at `fallbackY`.
    public static BlockPos startCentre(ServerLevel level, HolderSet<Structure> structures,
                                BlockPos located, int fallbackY) {
        ChunkPos chunk = ChunkPos.containing(located);
        // A start matches when its structure is the very same object held by an entry of the set,
        // compared by identity.
        List<StructureStart> starts = level.structureManager().startsForStructure(
                chunk.x(), chunk.z(),
                s -> structures.stream().anyMatch(h -> h.value() == s));

        // Only valid starts that begin in this chunk count. Example: a hit at (100, 64, 200) lies
        // in chunk (6, 12); if that chunk has no such start, the result is (100, fallbackY, 200).
        return starts.stream()
                .filter(start -> start.isValid() && start.getChunkPos().equals(chunk))
                .findFirst()
                .map(start -> start.getBoundingBox().getCenter())
                .orElseGet(() -> located.atY(fallbackY));
    }

    /**
     * Forgets cached locations. This location caches none: every probe searches again.
     */
    public static void clearCache() {
    }

    /**
     * Returning true makes NpcSpawner probe at most one such location per call and resume the
     * others on its next call.
     */
    @Override
    public boolean isExpensive() {
        return true;
    }

    @Override
    public MapCodec<NearestStructureLocation> codec() {
        return CODEC;
    }
}
