package de.seltavel.wover.feature.impl.features;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.feature.api.WriteZone;
import de.seltavel.wover.structure.api.StructureNBT;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whether a placed template fits inside a write zone, and a processor that
 * keeps a template from writing outside of one.
 */
@ApiStatus.Internal
public final class TemplateFit {
    /** Blocks kept free between the placed content and the zone's horizontal edges. */
    public static final int MARGIN = 1;

    private TemplateFit() {
    }

    /**
     * Whether the content, placed centered at {@code pos} with the given
     * rotation and mirror, stays inside {@code zone} horizontally with
     * {@link #MARGIN} to spare. Always true for an unbounded zone or unknown
     * content.
     */
    public static boolean fits(
            Vec3i size,
            @Nullable BoundingBox content,
            BlockPos pos,
            WriteZone zone,
            Rotation rotation,
            Mirror mirror
    ) {
        // A null content has unknown bounds, so there is nothing to check.
        if (zone.isUnbounded() || content == null) return true;
        // Where the content ends up once placed.
        BoundingBox box = StructureNBT.placedBounds(content, StructureNBT.centeredOrigin(
                size,
                pos,
                rotation,
                mirror
        ), rotation, mirror);
        // Only X and Z are compared; height is never checked. For example, a zone with minX 0
        // needs box.minX of at least 1.
        return box.minX() - MARGIN >= zone.minX() && box.maxX() + MARGIN <= zone.maxX()
                && box.minZ() - MARGIN >= zone.minZ()
                && box.maxZ() + MARGIN <= zone.maxZ();
    }

    /**
     * Drops every block that would land outside the zone.
     */
    public static final class Clip implements StructureProcessor {
        private final WriteZone zone;
        /**
         * A unit codec over this instance, so decoding yields this same instance with its zone.
         */
        private final MapCodec<Clip> codec = MapCodec.unit(this);

        public Clip(WriteZone zone) {this.zone = zone;}

        @Override
        public @Nullable StructureTemplate.StructureBlockInfo processBlock(
                @NotNull LevelReader level,
                @NotNull BlockPos targetPosition,
                @NotNull BlockPos referencePos,
                @NotNull BlockPos templateRelativePos,
                @NotNull StructureTemplate.StructureBlockInfo processedBlockInfo,
                @NotNull StructurePlaceSettings settings
        ) {
            // Returning null drops the block. The position tested is the one in
            // processedBlockInfo, so moves made by earlier processors count.
            return zone.contains(processedBlockInfo.pos()) ? processedBlockInfo : null;
        }

        @Override
        public @NotNull MapCodec<? extends StructureProcessor> codec() {
            return codec;
        }
    }
}
