// Stand-in for Minecraft (not served from Maven Central): drops the template blocks of the given kinds.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Drops any template block whose kind is in the list by returning null for it; every other block
 * passes through unchanged.
 */
public class BlockIgnoreProcessor implements StructureProcessor {
    public static final MapCodec<BlockIgnoreProcessor> CODEC = BuiltInRegistries.BLOCK.byNameCodec().listOf()
            .fieldOf("blocks").xmap(BlockIgnoreProcessor::new, p -> p.toIgnore);
    public static final BlockIgnoreProcessor AIR = new BlockIgnoreProcessor(List.of(Blocks.AIR));

    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos targetPosition, BlockPos referencePos,
                                                             BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo processedBlockInfo,
                                                             StructurePlaceSettings settings) {
        return toIgnore.contains(processedBlockInfo.state().getBlock()) ? null : processedBlockInfo;
    }

    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        return CODEC;
    }
}
