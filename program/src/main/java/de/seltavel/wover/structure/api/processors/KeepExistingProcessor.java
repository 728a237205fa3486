/*
 * A structure processor that filters template blocks against the current world. Each block info
 * passes through unchanged when its world position holds air, a block whose state can be replaced,
 * or a block in the configured tag. Otherwise it becomes null, so that block is not placed. The
 * tag comes from the codec's optional "replaceable" field, and codec() returns the manager's
 * shared codec.
 */
package de.seltavel.wover.structure.api.processors;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps what is already in the world: a template block is only placed where the world holds air, a
 * replaceable block or a block in the {@code replaceable} tag. Everywhere else the template block is
 * dropped.
 */
public class KeepExistingProcessor implements StructureProcessor {
    /**
     * When data omits "replaceable", the tree-replaceable block tag is used, so a bare processor
     * entry still works.
     */
    public static final MapCodec<KeepExistingProcessor> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(TagKey.hashedCodec(Registries.BLOCK)
                         .optionalFieldOf("replaceable", BlockTags.REPLACEABLE_BY_TREES)
                         .forGetter(p -> p.replaceable))
            .apply(instance, KeepExistingProcessor::new));

    // Blocks that may be overwritten besides air and replaceable blocks.
    private final TagKey<Block> replaceable;

    public KeepExistingProcessor(@NotNull TagKey<Block> replaceable) {
        this.replaceable = replaceable;
    }

    @Nullable
    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(
            @NotNull LevelReader level,
            @NotNull BlockPos targetPosition,
            @NotNull BlockPos referencePos,
            @NotNull BlockPos templateRelativePos,
            @NotNull StructureTemplate.StructureBlockInfo processedBlockInfo,
            @NotNull StructurePlaceSettings settings
    ) {
        // The processed info's position is the block's place in the world after earlier
        // processors, so the check reads the block that would actually be overwritten.
        BlockState existing = level.getBlockState(processedBlockInfo.pos());
        if (existing.isAir() || existing.canBeReplaced() || existing.is(replaceable))
            return processedBlockInfo;
        // Null drops only this block from placement; the template's other blocks are judged
        // separately.
        return null;
    }

    @NotNull
    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        // Returns the manager's KEEP_EXISTING codec rather than this class's CODEC field.
        return StructureProcessorManagerImpl.KEEP_EXISTING;
    }
}
