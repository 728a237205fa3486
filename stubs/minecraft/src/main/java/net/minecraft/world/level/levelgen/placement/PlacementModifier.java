// Stand-in for Minecraft (not served from Maven Central): one step of a placed feature, turning a position into the positions the feature is placed at.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;

public interface PlacementModifier {
    /** Written as {"type": <placement modifier type>, ...}. */
    Codec<PlacementModifier> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.byNameCodec()
            .dispatch("type", PlacementModifier::codec, c -> c));

    void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output);

    MapCodec<? extends PlacementModifier> codec();
}
