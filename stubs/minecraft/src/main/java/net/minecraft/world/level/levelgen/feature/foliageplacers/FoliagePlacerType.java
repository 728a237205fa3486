// Stand-in for Minecraft (not served from Maven Central): the type of a foliage placer: its codec.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.serialization.MapCodec;

public record FoliagePlacerType<P extends FoliagePlacer>(MapCodec<P> codec) {
    public static final FoliagePlacerType<CherryFoliagePlacer> CHERRY_FOLIAGE_PLACER = new FoliagePlacerType<>(CherryFoliagePlacer.CODEC);
}
