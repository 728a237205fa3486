/*
 * Chooses an NPC spawn target as the closest point of interest whose type belongs to the
 * configured holder set, searched around the player's block position. The codec requires `poi` and
 * takes an optional `radius`, so data files may leave the radius out.
 */
package de.seltavel.wover.story.impl.spawn;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcSpawnLocation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;

import org.jetbrains.annotations.ApiStatus;

/// Spawn target: the nearest point of interest of the given types.
@ApiStatus.Internal
public record PoiLocation(HolderSet<PoiType> poi, int radius) implements NpcSpawnLocation {

    /**
     * Radius used when the data leaves `radius` out; the codec rejects any value below 1.
     */
    public static final int DEFAULT_RADIUS = 64;

    public static final MapCodec<PoiLocation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.POINT_OF_INTEREST_TYPE).fieldOf("poi").forGetter(PoiLocation::poi),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("radius", DEFAULT_RADIUS)
                    .forGetter(PoiLocation::radius)
    ).apply(i, PoiLocation::new));

    @Override
    public Optional<BlockPos> findTarget(ServerPlayer player, RandomSource random) {
        // Yields empty when no matching point lies within `radius`. Occupancy.ANY counts claimed
        // and unclaimed points alike, and the random source is not used.
        return player.level()
                .getPoiManager()
                .findClosest(poi::contains, player.blockPosition(), radius, PoiManager.Occupancy.ANY);
    }

    @Override
    public MapCodec<PoiLocation> codec() {
        return CODEC;
    }
}
