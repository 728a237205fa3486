package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Entry points for the weighted-pillar {@code log} / {@code bark} block models.
 *
 * @see BlockModelShapes.WeightedPillarLog
 * @see BlockModelShapes.WeightedPillarBark
 */
public class WeightedPillarModels {
    /**
     * Stores the weights as a plain integer list and rebuilds an int[] on decode, so [1, 3]
     * round-trips through List.of(1, 3).
     */
    private static final Codec<int[]> WEIGHTS = Codec.INT.listOf()
            .xmap(list -> list.stream().mapToInt(Integer::intValue).toArray(),
                    weights -> Arrays.stream(weights).boxed().toList());

    /**
     * The weights are copied into a list here, so later writes to the caller's array do not reach
     * the model. Null textures become empty Optionals.
     */
    public static BlockModel log(int[] weights, @Nullable Identifier sideTexture, @Nullable Identifier endTexture) {
        return BlockModel.of(BlockModelShapes.WEIGHTED_PILLAR_LOG.call(new BlockModelShapes.WeightedPillarLog(
                Arrays.stream(weights).boxed().toList(),
                Optional.ofNullable(sideTexture), Optional.ofNullable(endTexture))));
    }

    /**
     * The log block is passed on as a Supplier and is not called here.
     */
    public static BlockModel bark(Supplier<Block> logBlock,
                                  int[] weights,
                                  @Nullable Identifier sideTexture,
                                  @Nullable Identifier endTexture) {
        return BlockModel.of(BlockModelShapes.WEIGHTED_PILLAR_BARK.call(new BlockModelShapes.WeightedPillarBark(
                logBlock, Arrays.stream(weights).boxed().toList(),
                Optional.ofNullable(sideTexture), Optional.ofNullable(endTexture))));
    }

    /**
     * Parameters of a weighted column: the weights, optional side/end texture
     * overrides, whether bark models are wanted and, for bark, the source log.
     */
    record ColumnParams(
            int[] weights,
            @Nullable Identifier sideOverride,
            @Nullable Identifier endOverride,
            boolean bark,
            @Nullable Supplier<Block> logBlock
    ) {}
}
