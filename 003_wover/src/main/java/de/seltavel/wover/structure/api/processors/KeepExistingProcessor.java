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
 * Keeps a block that is already in the level where the structure would
 * place its own block.
 * <p>
 * A block counts as "something in place", if it is not air, not a
 * replaceable block and not part of the {@code replaceable} tag.
 */
public class KeepExistingProcessor implements StructureProcessor {
    /**
     * When "replaceable" is missing from the data, it defaults to the tag of blocks that trees may
     * replace.
     */
    public static final MapCodec<KeepExistingProcessor> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    TagKey.hashedCodec(Registries.BLOCK)
                            .optionalFieldOf("replaceable", BlockTags.REPLACEABLE_BY_TREES)
                            .forGetter(p -> ((KeepExistingProcessor) p).replaceable)
            ).apply(instance, KeepExistingProcessor::new)
    );
    private final TagKey<Block> replaceable;

    public KeepExistingProcessor(@NotNull TagKey<Block> replaceable) {
        this.replaceable = replaceable;
    }

    @Override
    public @Nullable StructureTemplate.StructureBlockInfo processBlock(
            @NotNull LevelReader level,
            @NotNull BlockPos targetPosition,
            @NotNull BlockPos referencePos,
            @NotNull BlockPos templateRelativePos,
            @NotNull StructureTemplate.StructureBlockInfo processedBlockInfo,
            @NotNull StructurePlaceSettings settings
    ) {
        // The lookup uses the position the block would be placed at, so the check sees what is
        // already in the level there, not the template content.
        BlockState existing = level.getBlockState(processedBlockInfo.pos());
        // The structure block is placed only if the spot is air, replaceable, or in the tag; a
        // block that fails all three is kept.
        if (!existing.isAir() && !existing.canBeReplaced() && !existing.is(replaceable)) {
            //Something is already in there, the structure keeps out of its way.
            return null;
        }
        return processedBlockInfo;
    }

    @Override
    public @NotNull MapCodec<? extends StructureProcessor> codec() {
        // Serialization uses the codec returned here, so it must be the instance registered for
        // this processor type.
        return StructureProcessorManagerImpl.KEEP_EXISTING;
    }
}
