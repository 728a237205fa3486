/*
 * Picks a spawn target on a circle around the player. The radius is sampled from the distance
 * provider, the angle is uniform, and the height stays at the player's own. The result is never
 * empty; the spawner's standing-spot search then looks for a floor near it.
 */
package de.seltavel.wover.story.impl.spawn;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcSpawnLocation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;

import org.jetbrains.annotations.ApiStatus;

/// Spawn target: a point near the player at a random direction and distance.
@ApiStatus.Internal
public record NearPlayerLocation(IntProvider distance) implements NpcSpawnLocation {

    /**
     * The distance must be non-negative. A sample of 0 targets the player's own block.
     */
    public static final MapCodec<NearPlayerLocation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            IntProviders.NON_NEGATIVE_CODEC.fieldOf("distance").forGetter(NearPlayerLocation::distance)
    ).apply(i, NearPlayerLocation::new));

    @Override
    public Optional<BlockPos> findTarget(ServerPlayer player, RandomSource random) {
        int blocks = distance.sample(random);
        // Example: 10 blocks at angle π/2 gives cos 0 and sin 1, so the target lies 10 blocks
        // toward +z.
        double angle = random.nextDouble() * Math.PI * 2.0;

        return Optional.of(BlockPos.containing(
                player.getX() + Math.cos(angle) * blocks,
                player.getY(),
                player.getZ() + Math.sin(angle) * blocks
        ));
    }

    @Override
    public MapCodec<NearPlayerLocation> codec() {
        return CODEC;
    }
}
