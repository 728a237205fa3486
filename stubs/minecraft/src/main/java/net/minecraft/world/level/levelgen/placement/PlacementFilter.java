// Stand-in for Minecraft (not served from Maven Central): a placement step that keeps or drops the position it is given.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public interface PlacementFilter extends PlacementModifier {
    boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);

    @Override
    default void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output) {
        if (shouldPlace(context, random, pos)) output.accept(pos);
    }
}
