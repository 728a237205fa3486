/*
 * Checks the rules of HoldFallingFeature, ReplaceFluidFeature and SealLeaksFeature on instances
 * built directly in code rather than from the data pack. Static lookups such as defaultFor,
 * heldFor and open are asserted first, and then each instance is placed into the StructureRun
 * level so that its height bounds and sealing show in the blocks.
 */
package de.seltavel.wover.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.feature.api.features.HoldFallingFeature;
import de.seltavel.wover.feature.api.features.HoldFallingFeature.Held;
import de.seltavel.wover.feature.api.features.ReplaceFluidFeature;
import de.seltavel.wover.feature.api.features.SealLeaksFeature;
import de.seltavel.wover.structure.StructureRun;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The rules the features rest on: which state holds which, their height bounds and the cells they seal. */
class FeatureRulesTest {
    @Test
    void holdFallingTakesTheFirstEntryThenTheDefaultsWithinItsHeights() {
        // The defaults map each falling block to its solid form, and dirt, which has no default,
        // gives null.
        assertEquals(Blocks.SANDSTONE, HoldFallingFeature.defaultFor(Blocks.SAND).getBlock());
        assertEquals(Blocks.RED_SANDSTONE, HoldFallingFeature.defaultFor(Blocks.RED_SAND).getBlock());
        assertEquals(Blocks.WHITE_CONCRETE, HoldFallingFeature.defaultFor(Blocks.WHITE_CONCRETE_POWDER).getBlock());
        assertNull(HoldFallingFeature.defaultFor(Blocks.DIRT));

        // The custom list is checked first, so sand becomes obsidian instead of sandstone.
        HoldFallingFeature custom = new HoldFallingFeature(List.of(new Held(Blocks.DIRT, Blocks.STONE), new Held(Blocks.SAND, Blocks.OBSIDIAN)));
        assertEquals(Blocks.OBSIDIAN, custom.heldFor(Blocks.SAND.defaultBlockState()).getBlock());
        // a listed block that does not fall is never held
        assertNull(custom.heldFor(Blocks.DIRT.defaultBlockState()));
        // Red sand is not listed, so it falls back to the default mapping.
        assertEquals(Blocks.RED_SANDSTONE, custom.heldFor(Blocks.RED_SAND.defaultBlockState()).getBlock());
        // With defaults turned off and an empty list, nothing maps, so red sand gives null.
        HoldFallingFeature noDefaults = new HoldFallingFeature(List.of(), false, true, Optional.empty(), Optional.of(65));
        assertNull(noDefaults.heldFor(Blocks.RED_SAND.defaultBlockState()));

        ServerLevel level = StructureRun.level();
        BlockPos high = new BlockPos(2, 70, 2);
        BlockPos wet = new BlockPos(4, 60, 4);
        level.setBlock(high, Blocks.WHITE_CONCRETE_POWDER.defaultBlockState(), 2);
        level.setBlock(wet, Blocks.WHITE_CONCRETE_POWDER.defaultBlockState(), 2);
        level.setBlock(wet.below(), Blocks.WATER.defaultBlockState(), 2);
        // The origin BlockPos.ZERO is in chunk (0, 0), like both powders.
        assertTrue(noDefaults.place(level, level.getChunkSource().getGenerator(), RandomSource.create(1L), BlockPos.ZERO));
        // The powder at y 70 lies above the bound of 65 and stays; the one at y 60 has water below
        // it and hardens, even though the held list is empty.
        assertEquals(Blocks.WHITE_CONCRETE_POWDER, level.getBlockState(high).getBlock());
        assertEquals(Blocks.WHITE_CONCRETE, level.getBlockState(wet).getBlock());
    }

    @Test
    void replaceFluidLeavesTheWorldAloneForTheSameOrAStillFluid() {
        ServerLevel level = StructureRun.level();
        BlockPos lava = new BlockPos(1, 10, 1);
        level.setBlock(lava, Blocks.LAVA.defaultBlockState(), 2);
        var generator = level.getChunkSource().getGenerator();
        // Lava replaced by flowing lava, and lava replaced by Fluids.EMPTY, both report that
        // nothing was placed.
        assertFalse(new ReplaceFluidFeature(Fluids.LAVA, Fluids.FLOWING_LAVA, HolderSet.empty(), Optional.empty(), Optional.empty())
                .place(level, generator, RandomSource.create(1L), lava));
        assertFalse(new ReplaceFluidFeature(Fluids.LAVA, Fluids.EMPTY, HolderSet.empty(), Optional.empty(), Optional.empty())
                .place(level, generator, RandomSource.create(1L), lava));
        // The lava must still be there after both attempts.
        assertEquals(Blocks.LAVA, level.getBlockState(lava).getBlock());
    }

    @Test
    void sealLeaksDriesWaterloggedBlocksAndSealsUnroofedCellsWhenNotRoofed() {
        ServerLevel level = StructureRun.level();
        BlockPos spring = new BlockPos(3, 40, 3);
        BlockPos leaf = new BlockPos(7, 40, 7);
        level.setBlock(spring, Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true), 2);
        // Water does not count as open space, but air does.
        assertFalse(SealLeaksFeature.open(Blocks.WATER.defaultBlockState()));
        assertTrue(SealLeaksFeature.open(Blocks.AIR.defaultBlockState()));

        // With the third argument false, the unroofed spring at (3, 40, 3) is filled with dirt; in
        // the pack's seal_springs run an unroofed spring stays water.
        new SealLeaksFeature(Fluids.WATER, BlockStateProvider.simple(Blocks.DIRT), false, Optional.empty(), Optional.empty())
                .place(level, level.getChunkSource().getGenerator(), RandomSource.create(1L), spring);
        assertEquals(Blocks.DIRT, level.getBlockState(spring).getBlock());
        // The waterlogged leaves at (7, 40, 7) are dried but stay leaves.
        assertFalse(level.getBlockState(leaf).getValue(BlockStateProperties.WATERLOGGED));
        assertTrue(level.getBlockState(leaf).is(Blocks.OAK_LEAVES));
    }
}
