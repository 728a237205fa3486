/*
 * Removes leaves that no log reaches after a tree is placed, and rewrites the distance of the
 * leaves that are reached. LeafReach computes distances inside a box around the roots, logs and
 * leaves before anything is changed. Leaves it misses are pruned from the context's leaf set.
 * Reached leaves then get their distance corrected.
 */
package de.seltavel.wover.feature.api.trees;

import com.google.common.collect.Iterables;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.feature.impl.FeatureManagerImpl;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class PruneLeavesDecorator extends TreeDecorator {
    /**
     * One shared instance; the unit codec has no fields and always decodes back to it.
     */
    public static final PruneLeavesDecorator INSTANCE = new PruneLeavesDecorator();
    public static final MapCodec<PruneLeavesDecorator> CODEC = MapCodec.unit(() -> INSTANCE);

    private PruneLeavesDecorator() {
    }

    @Override
    protected TreeDecoratorType<?> type() {
        return FeatureManagerImpl.PRUNE_LEAVES;
    }

    @Override
    public void place(Context context) {
        if (context.leaves().isEmpty()) return;

        Optional<BoundingBox> box = BoundingBox.encapsulatingPositions(
                Iterables.concat(context.roots(), context.logs(), context.leaves())
        );
        if (box.isEmpty()) return;

        WorldGenLevel level = context.level();
        // Blocks for which vanilla reports no leaf distance give an empty result, so the search
        // spreads only through leaf-like blocks.
        Map<BlockPos, Integer> held = LeafReach.distances(
                box.get(),
                context.logs(),
                pos -> LeavesBlock.getOptionalDistanceAt(level.getBlockState(pos))
        );

        // removeIf both drops the position from the tracked leaves and, through setBlock, clears
        // it in the world.
        context.leaves().removeIf(pos -> {
            if (held.containsKey(pos)) return false;

            BlockState state = level.getBlockState(pos);
            // Unreached persistent leaves, and blocks without a distance, are kept.
            if (!PruneLeavesDecorator.decays(state)) return false;

            // Keeps any fluid the leaf held: a waterlogged leaf becomes water, a dry one becomes
            // air.
            context.setBlock(pos, state.getFluidState().createLegacyBlock());
            return true;
        });

        held.forEach((pos, distance) -> {
            // Distance 0 marks the logs themselves, which have nothing to update.
            if (distance == 0) return;

            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(BlockStateProperties.DISTANCE)) return;
            if (state.is(BlockTags.PREVENTS_NEARBY_LEAF_DECAY)) return;

            // Writes only on change, e.g. a leaf still showing 7 two steps from a log becomes 2.
            if (state.getValue(BlockStateProperties.DISTANCE) != distance) {
                level.setBlock(
                        pos,
                        state.setValue(BlockStateProperties.DISTANCE, distance),
                        19
                );
            }
        });
    }

    /**
     * Whether vanilla would let this leaf decay. A persistent leaf never decays.
     */
    static boolean decays(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.DISTANCE)) return false;
        return !state.hasProperty(BlockStateProperties.PERSISTENT)
                || !state.getValue(BlockStateProperties.PERSISTENT);
    }

}
