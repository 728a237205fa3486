// Stand-in for Minecraft (not served from Maven Central): turns the jigsaw blocks of a template into the block they name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Swaps a jigsaw block for its final_state block, and drops it when that is air or cannot be read.
 */
public class JigsawReplacementProcessor implements StructureProcessor {
    public static final JigsawReplacementProcessor INSTANCE = new JigsawReplacementProcessor();
    public static final MapCodec<JigsawReplacementProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos targetPosition, BlockPos referencePos,
                                                             BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo processedBlockInfo,
                                                             StructurePlaceSettings settings) {
        if (!processedBlockInfo.state().is(Blocks.JIGSAW)) return processedBlockInfo;
        if (processedBlockInfo.nbt() == null) return null;
        String finalState = processedBlockInfo.nbt().getStringOr("final_state", "minecraft:air");
        BlockState state;
        try {
            // The stub parses against the built-in block registry and ignores level, and it drops
            // a bad state without logging it.
            state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, finalState, true).blockState();
        } catch (Exception e) {
            return null;
        }
        return state.isAir() ? null : new StructureTemplate.StructureBlockInfo(processedBlockInfo.pos(), state, null);
    }

    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        return CODEC;
    }
}
