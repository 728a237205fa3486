// Stand-in for Minecraft (not served from Maven Central): a feature with the placement steps that turn an origin into the positions it is
// placed at; the entries of the data-pack registry worldgen/placed_feature, written as {"feature": ..., "placement": [...]}.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public record PlacedFeature(Holder<Feature<?>> feature, List<PlacementModifier> placement) {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Feature.CODEC.fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().optionalFieldOf("placement", List.of()).forGetter(PlacedFeature::placement)
    ).apply(i, PlacedFeature::new));
    public static final Codec<HolderSet<PlacedFeature>> LIST_CODEC = Codec.lazyInitialized(() -> RegistryCodecs.holderSet(Registries.PLACED_FEATURE));

    /** As {@link #place}, with this feature as the one whose biomes the steps check. */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    /** The positions the steps give for the origin, in order. */
    public List<BlockPos> positions(PlacementContext context, RandomSource random, BlockPos origin) {
        List<BlockPos> positions = List.of(origin);
        for (PlacementModifier modifier : placement) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos pos : positions) modifier.modify(context, random, pos, next::add);
            positions = next;
        }
        return positions;
    }

    private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        boolean placed = false;
        for (BlockPos pos : positions(context, random, origin)) {
            placed |= feature.value().place(context.getLevel(), context.generator(), random, pos);
        }
        return placed;
    }
}
