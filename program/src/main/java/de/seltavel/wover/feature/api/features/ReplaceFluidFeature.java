/*
 * Turns a configured fluid into another across the origin's whole chunk: CODEC builds the record
 * from data, and place walks each of the 256 columns from its top bound downward. Each column
 * keeps its own biome decision, made once at the first cell that qualifies for replacement. Liquid
 * cells keep their source or flowing shape, while contained cells are swapped for a whole source
 * block.
 */
package de.seltavel.wover.feature.api.features;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Swaps a fluid column by column in the chunk of the origin: every
 * {@code from} cell between the world surface (capped by {@code maxY}) and
 * {@code minY} is replaced by {@code to}. A column is only handled if its
 * topmost {@code from} cell lies in one of the {@code biomes}.
 * <p>
 * Without {@code contained} only liquid blocks are converted; with it, blocks
 * that merely hold a {@code from} fluid state are replaced by a {@code to}
 * source block as well.
 */
public record ReplaceFluidFeature(
        Fluid from,
        Fluid to,
        HolderSet<Biome> biomes,
        Optional<Integer> minY,
        Optional<Integer> maxY,
        boolean contained) implements Feature {

    /**
     * An absent contained key decodes as false, and an absent min_y or max_y leaves the matching
     * bound at the world's limit.
     */
    public static final MapCodec<ReplaceFluidFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("from").forGetter(ReplaceFluidFeature::from),
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("to").forGetter(ReplaceFluidFeature::to),
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(ReplaceFluidFeature::biomes),
            Codec.INT.optionalFieldOf("min_y").forGetter(ReplaceFluidFeature::minY),
            Codec.INT.optionalFieldOf("max_y").forGetter(ReplaceFluidFeature::maxY),
            Codec.BOOL.optionalFieldOf("contained", false).forGetter(ReplaceFluidFeature::contained)
    ).apply(i, ReplaceFluidFeature::new));

    public ReplaceFluidFeature(
            Fluid from,
            Fluid to,
            HolderSet<Biome> biomes,
            Optional<Integer> minY,
            Optional<Integer> maxY
    ) {
        // Matches the codec default, so code-built features only convert liquid blocks.
        this(from, to, biomes, minY, maxY, false);
    }

    public MapCodec<ReplaceFluidFeature> codec() {return CODEC;}

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // The target must be a FlowingFluid because its getSource and getFlowing build the new
        // states; swapping a fluid for itself would change nothing.
        if (!(to instanceof FlowingFluid target) || from.isSame(to)) {
            return false;
        }
        // Clearing the low four bits rounds down to the chunk corner, negatives included: 37 gives
        // 32 and -3 gives -16.
        int x0 = origin.getX() & ~15;
        int z0 = origin.getZ() & ~15;
        // A min_y below the world floor is clamped to it.
        int bottom = Math.max(level.getMinY(), minY.orElse(level.getMinY()));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // Surface height capped by max_y: a surface of 70 with max_y 64 starts the scan at
                // 64; a cap below bottom skips the column.
                int top = Math.min(level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z),
                        maxY.orElse(Integer.MAX_VALUE)
                );
                boolean inBiome = false;
                boolean decided = false;
                for (int y = top; y >= bottom; y--) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    FluidState fluid = state.getFluidState();
                    // Cells without the source fluid are skipped before the biome is decided, so
                    // air or stone above never settles it.
                    if (!fluid.getType().isSame(from)) {
                        continue;
                    }

                    boolean liquid = state.getBlock() instanceof LiquidBlock;
                    // Without contained, a waterlogged-style cell is ignored and also does not
                    // decide the biome.
                    if (!liquid && !contained) {
                        continue;
                    }

                    // the biome is checked once per column, at its topmost matching cell
                    if (!decided) {
                        inBiome = biomes.contains(level.getBiome(pos));
                        decided = true;
                    }
                    if (!inBiome) {
                        // Ends the column: once its topmost qualifying cell is outside the biomes,
                        // nothing lower is converted.
                        break;
                    }

                    if (!liquid) {
                        // The whole block is replaced, so whatever held the fluid is lost.
                        level.setBlock(pos, target.getSource(false).createLegacyBlock(), Block.UPDATE_CLIENTS);
                        changed = true;
                    } else {
                        // Keeps the FALLING flag and, for flowing cells, the amount, so a flowing
                        // level 5 stays level 5 in the new fluid.
                        FluidState replaced = fluid.isSource()
                                ? target.getSource(fluid.getValue(FlowingFluid.FALLING))
                                : target.getFlowing(fluid.getAmount(), fluid.getValue(FlowingFluid.FALLING));
                        // UPDATE_CLIENTS alone sends the change without notifying neighbours.
                        level.setBlock(pos, replaced.createLegacyBlock(), Block.UPDATE_CLIENTS);
                        if (!fluid.isSource()) {
                            // A zero-delay fluid tick makes the new flowing cell recompute its
                            // spread.
                            level.scheduleTick(pos, replaced.getType(), 0);
                        }
                        changed = true;
                    }
                }
            }
        }
        // True only if at least one cell was rewritten.
        return changed;
    }
}
