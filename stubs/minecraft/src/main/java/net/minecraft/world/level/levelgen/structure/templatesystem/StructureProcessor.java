// Stand-in for Minecraft (not served from Maven Central): changes the blocks of a template while it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

public interface StructureProcessor {
    /** A processor written with its {@code processor_type} from the processor registry. */
    Codec<StructureProcessor> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec()
            .dispatch("processor_type", StructureProcessor::codec, codec -> codec));

    /**
     * One block: {@code targetPosition} is where the template is placed, {@code referencePos} its pivot,
     * {@code templateRelativePos} the block's place in the template and {@code processedBlockInfo} the block as placed
     * so far. Null drops the block.
     */
    default StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos targetPosition, BlockPos referencePos,
                                                              BlockPos templateRelativePos,
                                                              StructureTemplate.StructureBlockInfo processedBlockInfo,
                                                              StructurePlaceSettings settings) {
        return processedBlockInfo;
    }

    /** All blocks at once, after every processor has seen each block. */
    default List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos position, BlockPos referencePos,
                                                                          List<StructureTemplate.StructureBlockInfo> originalBlockInfoList,
                                                                          List<StructureTemplate.StructureBlockInfo> processedBlockInfoList,
                                                                          StructurePlaceSettings settings) {
        return processedBlockInfoList;
    }

    /** Whether the processor reads the whole piece rather than one block. */
    default boolean evaluatesEntirePieceState() {
        return false;
    }

    MapCodec<? extends StructureProcessor> codec();
}
