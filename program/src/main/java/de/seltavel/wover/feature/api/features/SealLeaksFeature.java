package de.seltavel.wover.feature.api.features;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Seals source blocks of a fluid in the origin's chunk that border open space
 * below or to the sides: liquid blocks are replaced by a provider block,
 * waterlogged blocks are dried.
 * <p>
 * With {@code roofed}, only cells below the column's ocean floor height are
 * sealed. {@code minY} and {@code maxY} limit the scanned height range.
 */
public record SealLeaksFeature(
        Fluid fluid,
        BlockStateProvider blocks,
        boolean roofed,
        Optional<Integer> minY,
        Optional<Integer> maxY
) implements Feature {
    public static final MapCodec<SealLeaksFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().optionalFieldOf("fluid", Fluids.WATER).forGetter(SealLeaksFeature::fluid),
            BlockStateProvider.DIRECT_CODEC.fieldOf("blocks").forGetter(SealLeaksFeature::blocks),
            Codec.BOOL.optionalFieldOf("roofed", true).forGetter(SealLeaksFeature::roofed),
            Codec.INT.optionalFieldOf("min_y").forGetter(SealLeaksFeature::minY),
            Codec.INT.optionalFieldOf("max_y").forGetter(SealLeaksFeature::maxY)
    ).apply(i, SealLeaksFeature::new));

    public SealLeaksFeature(BlockStateProvider blocks) {
        // Same defaults as the codec: water, roofed, no height limits.
        this(Fluids.WATER, blocks, true, Optional.empty(), Optional.empty());
    }

    public MapCodec<SealLeaksFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        ChunkAccess chunk = level.getChunk(origin);
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Only the bottom is clamped to the world. Without maxY there is no upper limit besides
        // the sections themselves.
        int bottom = Math.max(level.getMinY(), minY.orElse(Integer.MIN_VALUE));
        int top = maxY.orElse(Integer.MAX_VALUE);
        // sections whose palette cannot hold a matching source are skipped,
        // the rest are read straight from the section
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            if (section == null || section.hasOnlyAir()) continue;
            // Shifting the section Y by 4 gives the block y of the section's lowest layer: section
            // Y -4 gives y0 = -64.
            int y0 = chunk.getSectionYFromSectionIndex(index) << 4;
            // A section spans y0..y0+15. It is skipped only when it lies wholly above top or
            // wholly below bottom.
            if (y0 > top || y0 + 15 < bottom) continue;
            if (!section.maybeHas(this::holdsSource)) continue;
            for (int dy = 0; dy < 16; dy++) {
                int y = y0 + dy;
                if (y < bottom || y > top) continue;
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        // dx, dy and dz are section-local, 0..15, and match the section's storage.
                        BlockState state = section.getBlockState(dx, dy, dz);
                        if (!holdsSource(state)) continue;
                        // only liquid blocks and waterlogged blocks are handled
                        boolean liquid = state.getBlock() instanceof LiquidBlock;
                        if (!liquid && !canDry(state)) continue;
                        int x = x0 + dx;
                        int z = z0 + dz;
                        // with roofed, only cells below the ocean floor height are sealed
                        if (roofed && y >= chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, dx, dz)) continue;

                        // the source leaks if the block below or to a side is open
                        pos.set(x, y, z);
                        // leaks overwrites scan, which is set again before dropStranded reads it.
                        if (!leaks(level, pos, scan)) continue;

                        // A liquid cell becomes the provider's block. A waterlogged block keeps
                        // its state with the water removed.
                        level.setBlock(pos, liquid
                                        ? blocks.getState(level, random, pos)
                                        : state.setValue(BlockStateProperties.WATERLOGGED, false),
                                Block.UPDATE_CLIENTS);
                        changed = true;
                        // remove a plant above the new block that can no longer survive
                        if (liquid) dropStranded(level, scan.setWithOffset(pos, Direction.UP));
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Removes the block above if it is not air, holds no fluid, has no
     * collision shape and can no longer survive there.
     */
    private static void dropStranded(WorldGenLevel level, BlockPos above) {
        BlockState plant = level.getBlockState(above);
        // The block above stays if it is air, holds fluid, has a collision shape, or can still
        // survive there.
        if (plant.isAir()
                || !plant.getFluidState().isEmpty()
                || !plant.getCollisionShape(level, above).isEmpty()
                || plant.canSurvive(level, above)) return;
        // setBlock instead of destroyBlock: no drops
        level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    private boolean holdsSource(BlockState state) {
        FluidState fluidState = state.getFluidState();
        return fluidState.isSource() && fluidState.getType().isSame(fluid);
    }

    /** Whether the block has the waterlogged property and it is set. */
    private static boolean canDry(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
    }

    private static boolean leaks(WorldGenLevel level, BlockPos pos, BlockPos.MutableBlockPos scan) {
        // Only the block below and the four sides count, never the block above. Neighbours may lie
        // in adjacent chunks and are read through the level.
        if (open(level.getBlockState(scan.setWithOffset(pos, Direction.DOWN)))) return true;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (open(level.getBlockState(scan.setWithOffset(pos, d)))) return true;
        }
        return false;
    }

    /**
     * Whether a fluid could flow into this block: it holds no fluid and is
     * air or washed away by fluids.
     */
    public static boolean open(BlockState state) {
        // Any block holding fluid, even a flowing or different fluid, blocks flow. Because of
        // that, neighbouring sources never make each other leak.
        if (!state.getFluidState().isEmpty()) return false;
        return state.isAir() || state.is(BlockTags.WASHED_AWAY_BY_FLUIDS);
    }

}
