// Stand-in for Minecraft (not served from Maven Central): the leaves of a cherry tree, as settings and their codec; placed as layers of
// squares, without the game's hanging leaves and the holes of its wide bottom layer.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;

public class CherryFoliagePlacer extends FoliagePlacer {
    public static final MapCodec<CherryFoliagePlacer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            IntProviders.codec(0, 16).fieldOf("radius").forGetter(p -> p.radius),
            IntProviders.codec(0, 16).fieldOf("offset").forGetter(p -> p.offset),
            IntProviders.codec(4, 16).fieldOf("height").forGetter(p -> p.height),
            Codec.floatRange(0.0F, 1.0F).fieldOf("wide_bottom_layer_hole_chance").forGetter(p -> p.wideBottomLayerHoleChance),
            Codec.floatRange(0.0F, 1.0F).fieldOf("corner_hole_chance").forGetter(p -> p.cornerHoleChance),
            Codec.floatRange(0.0F, 1.0F).fieldOf("hanging_leaves_chance").forGetter(p -> p.hangingLeavesChance),
            Codec.floatRange(0.0F, 1.0F).fieldOf("hanging_leaves_extension_chance").forGetter(p -> p.hangingLeavesExtensionChance)
    ).apply(i, CherryFoliagePlacer::new));

    private final IntProvider height;
    private final float wideBottomLayerHoleChance;
    private final float cornerHoleChance;
    private final float hangingLeavesChance;
    private final float hangingLeavesExtensionChance;

    public CherryFoliagePlacer(IntProvider radius, IntProvider offset, IntProvider height, float wideBottomLayerHoleChance,
                               float cornerHoleChance, float hangingLeavesChance, float hangingLeavesExtensionChance) {
        super(radius, offset);
        this.height = height;
        this.wideBottomLayerHoleChance = wideBottomLayerHoleChance;
        this.cornerHoleChance = cornerHoleChance;
        this.hangingLeavesChance = hangingLeavesChance;
        this.hangingLeavesExtensionChance = hangingLeavesExtensionChance;
    }

    @Override
    protected FoliagePlacerType<?> type() {
        return FoliagePlacerType.CHERRY_FOLIAGE_PLACER;
    }

    /** Height layers from the offset top down, each a square of the radius; each corner is left out by the corner hole chance. */
    @Override
    public void createFoliage(RandomSource random, BlockPos top, Consumer<BlockPos> leaves) {
        int r = radius.sample(random);
        BlockPos start = top.above(offset.sample(random));
        for (int layers = height.sample(random), dy = 0; dy < layers; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && random.nextFloat() < cornerHoleChance) continue;
                    leaves.accept(start.offset(dx, -dy, dz));
                }
            }
        }
    }
}
