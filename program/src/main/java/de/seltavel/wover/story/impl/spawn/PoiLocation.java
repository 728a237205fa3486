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

/**
 * A {@link NpcSpawnLocation} which targets a point of interest. A POI is
 * a registered {@link PoiType} at a {@link BlockPos}.
 * <p>
 * The target is the closest matching POI around the player, occupied or not.
 *
 * @param poi    which kind of POI to search for
 * @param radius how far the search reaches, in blocks
 */
@ApiStatus.Internal
public record PoiLocation(
        HolderSet<PoiType> poi,
        int radius
) implements NpcSpawnLocation {
    public static final int DEFAULT_RADIUS = 64;

    /**
     * The radius must be at least 1 when decoded and becomes 64 when omitted. The field is
     * required and may name single POI types, a list or a tag.
     */
    public static final MapCodec<PoiLocation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.POINT_OF_INTEREST_TYPE)
                          .fieldOf("poi")
                          .forGetter(PoiLocation::poi),
            Codec.intRange(1, Integer.MAX_VALUE)
                 .optionalFieldOf("radius", DEFAULT_RADIUS)
                 .forGetter(PoiLocation::radius)
    ).apply(i, PoiLocation::new));

    @Override
    public Optional<BlockPos> findTarget(ServerPlayer player, RandomSource random) {
        // The search is centred on the player's block position. It returns empty when no matching
        // POI lies within the radius. ANY also counts POIs that are already claimed.
        return player.level().getPoiManager().findClosest(
                poi::contains,
                player.blockPosition(),
                radius,
                PoiManager.Occupancy.ANY
        );
    }

    @Override
    public MapCodec<PoiLocation> codec() {
        return CODEC;
    }
}
