// Stand-in for Minecraft (not served from Maven Central): the tree feature ("minecraft:tree"): a straight trunk of the trunk
// provider's blocks from the origin up, the foliage placer's leaves of the foliage provider's blocks where there is air, then the
// decorators over the tree's logs and leaves. Every trunk placer is read as a straight trunk of its heights; no roots, dirt or vines
// are placed and the leaves keep the distance of their state.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

public record TreeFeature(BlockStateProvider trunkProvider, StraightTrunk trunkPlacer, BlockStateProvider foliageProvider,
                          FoliagePlacer foliagePlacer, List<TreeDecorator> decorators) implements Feature<TreeFeature> {
    public static final MapCodec<TreeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockStateProvider.DIRECT_CODEC.fieldOf("trunk_provider").forGetter(TreeFeature::trunkProvider),
            StraightTrunk.CODEC.fieldOf("trunk_placer").forGetter(TreeFeature::trunkPlacer),
            BlockStateProvider.DIRECT_CODEC.fieldOf("foliage_provider").forGetter(TreeFeature::foliageProvider),
            FoliagePlacer.CODEC.fieldOf("foliage_placer").forGetter(TreeFeature::foliagePlacer),
            TreeDecorator.CODEC.listOf().optionalFieldOf("decorators", List.of()).forGetter(TreeFeature::decorators)
    ).apply(i, TreeFeature::new));

    @Override
    public MapCodec<TreeFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        List<BlockPos> logs = new ArrayList<>();
        List<BlockPos> leaves = new ArrayList<>();
        int height = trunkPlacer.height(random);
        for (int y = 0; y < height; y++) {
            BlockPos pos = origin.above(y);
            level.setBlock(pos, trunkProvider.getState(level, random, pos), 19);
            logs.add(pos);
        }
        foliagePlacer.createFoliage(random, origin.above(height), pos -> {
            if (!level.getBlockState(pos).isAir()) return;
            level.setBlock(pos, foliageProvider.getState(level, random, pos), 19);
            leaves.add(pos);
        });
        TreeDecorator.Context context = new TreeDecorator.Context(level, (pos, state) -> level.setBlock(pos, state, 19), random,
                logs, leaves, new ArrayList<>());
        decorators.forEach(decorator -> decorator.place(context));
        return true;
    }

    /** A straight trunk: the base height and up to each random part more ({"base_height", "height_rand_a", "height_rand_b"}). */
    public record StraightTrunk(int baseHeight, int heightRandA, int heightRandB) {
        public static final Codec<StraightTrunk> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("base_height").forGetter(StraightTrunk::baseHeight),
                Codec.INT.fieldOf("height_rand_a").forGetter(StraightTrunk::heightRandA),
                Codec.INT.fieldOf("height_rand_b").forGetter(StraightTrunk::heightRandB)
        ).apply(i, StraightTrunk::new));

        int height(RandomSource random) {
            return baseHeight + random.nextInt(heightRandA + 1) + random.nextInt(heightRandB + 1);
        }
    }
}
