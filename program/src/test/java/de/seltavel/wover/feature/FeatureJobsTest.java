/*
 * Runs the wover features, the prune_leaves tree decorator and the placement modifiers, read from
 * the data pack through StructureRun, in the level that StructureRun supplies, and checks the
 * resulting blocks. Each test first seeds blocks with setBlock flag 2, which notifies clients
 * without updating neighbours, then places a feature through place or drives a modifier through
 * positions. Both helpers use the fixed seed 1, so random choices repeat from run to run. Origins
 * are picked to lie in the same chunk as the seeded blocks.
 */
package de.seltavel.wover.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.feature.api.placed.modifiers.DecoratedChunk;
import de.seltavel.wover.feature.api.placed.modifiers.FindListingBiome;
import de.seltavel.wover.feature.api.trees.LeafReach;
import de.seltavel.wover.structure.StructureRun;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The wover features and placement modifiers, read from the start's data pack and placed into the stand-in level. */
class FeatureJobsTest {
    /**
     * Looks the placed feature up by id and runs its whole placement chain along with the feature
     * through placeWithBiomeCheck, using the level's own generator; the result is whether the
     * feature placed anything.
     */
    static boolean place(ServerLevel level, String placedFeature, BlockPos origin) {
        PlacedFeature placed = StructureRun.get(Registries.PLACED_FEATURE, placedFeature);
        return placed.placeWithBiomeCheck(level, level.getChunkSource().getGenerator(), RandomSource.create(1L), origin);
    }

    @Test
    void holdFallingHoldsLooseSandAndHardensWetPowder() {
        ServerLevel level = StructureRun.level();
        // Loose sand at y 70 has nothing beneath it, so the feature must turn it into its held
        // form.
        level.setBlock(new BlockPos(3, 70, 3), Blocks.SAND.defaultBlockState(), 2);
        level.setBlock(new BlockPos(4, 60, 4), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(new BlockPos(4, 61, 4), Blocks.SAND.defaultBlockState(), 2);
        // The white concrete powder at (5, 70, 5) has water beside it at (6, 70, 5), so it is
        // hardened rather than held.
        level.setBlock(new BlockPos(5, 70, 5), Blocks.WHITE_CONCRETE_POWDER.defaultBlockState(), 2);
        level.setBlock(new BlockPos(6, 70, 5), Blocks.WATER.defaultBlockState(), 2);

        // The origin (9, 64, 9) lies in chunk (0, 0), like every seeded block from x 3 to 6 and z
        // 3 to 5.
        assertTrue(place(level, "example:hold_sand", new BlockPos(9, 64, 9)));
        assertEquals(Blocks.SANDSTONE, level.getBlockState(new BlockPos(3, 70, 3)).getBlock());
        // sand on stone is held already and stays
        assertEquals(Blocks.SAND, level.getBlockState(new BlockPos(4, 61, 4)).getBlock());
        assertEquals(Blocks.WHITE_CONCRETE, level.getBlockState(new BlockPos(5, 70, 5)).getBlock());
    }

    @Test
    void replaceFluidTurnsLavaIntoWaterOfTheSameShape() {
        ServerLevel level = StructureRun.level();
        BlockPos source = new BlockPos(18, 20, 2);
        BlockPos flowing = source.above();
        // This lava sits at y -5 and must survive, so the replacement does not reach that far
        // down.
        BlockPos belowMinY = new BlockPos(18, -5, 2);
        level.setBlock(source, Fluids.LAVA.defaultFluidState().createLegacyBlock(), 2);
        // Flowing lava of level 5 must become flowing water with the same amount, so the fluid's
        // shape is kept.
        level.setBlock(flowing, Fluids.FLOWING_LAVA.getFlowing(5, false).createLegacyBlock(), 2);
        level.setBlock(belowMinY, Fluids.LAVA.defaultFluidState().createLegacyBlock(), 2);

        // the placement finds the chunk's plains, which list the feature, and moves it to the chunk's base
        assertTrue(place(level, "example:lava_to_water", new BlockPos(20, 64, 9)));
        assertTrue(level.getFluidState(source).is(Fluids.WATER));
        assertTrue(level.getFluidState(flowing).is(Fluids.FLOWING_WATER));
        assertEquals(5, level.getFluidState(flowing).getAmount());
        // A tick must be scheduled for the new flowing water so that it goes on spreading instead
        // of freezing in place.
        assertTrue(level.getBlockTicks().hasScheduledTick(flowing, Fluids.FLOWING_WATER));
        assertTrue(level.getFluidState(belowMinY).is(Fluids.LAVA));
    }

    @Test
    void sealLeaksClosesRoofedSpringsThatBorderOpenSpace() {
        ServerLevel level = StructureRun.level();
        BlockPos open = new BlockPos(40, 30, 40);
        BlockPos enclosed = new BlockPos(44, 30, 44);
        BlockPos unroofed = new BlockPos(36, 30, 36);
        // The stone ten blocks above counts as a roof even with air in between; the unroofed
        // spring is given none.
        level.setBlock(open.above(10), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(enclosed.above(10), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(open, Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(unroofed, Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(enclosed, Blocks.WATER.defaultBlockState(), 2);
        // The enclosed spring is walled in below and on all four sides, so it touches no open
        // space, while the open spring borders air on its sides.
        for (BlockPos side : List.of(enclosed.below(), enclosed.north(), enclosed.south(), enclosed.east(), enclosed.west())) {
            level.setBlock(side, Blocks.STONE.defaultBlockState(), 2);
        }

        // The origin (33, 64, 33) is in chunk (2, 2), which covers x and z from 32 to 47, so all
        // three springs are in its range.
        assertTrue(place(level, "example:seal_springs", new BlockPos(33, 64, 33)));
        assertEquals(Blocks.STONE, level.getBlockState(open).getBlock());
        assertEquals(Blocks.WATER, level.getBlockState(enclosed).getBlock());
        assertEquals(Blocks.WATER, level.getBlockState(unroofed).getBlock());
    }

    @Test
    void sdfFeaturePlacesItsShapeAtTheAnchor() {
        ServerLevel level = StructureRun.level();
        // the anchor is absolute (y 64), whatever the origin's height: a hut of 5 by 5 around a room of 3 by 3
        assertTrue(place(level, "example:stone_hut", new BlockPos(100, 90, 100)));
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(102, 66, 100)).getBlock());
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(98, 64, 101)).getBlock());
        assertTrue(level.getBlockState(new BlockPos(100, 66, 100)).isAir());
        int stone = 0;
        // The search box runs from y 60 up to y 94, so it would also count stone placed near the
        // origin's height of 90.
        for (BlockPos p : BlockPos.betweenClosed(94, 60, 94, 106, 94, 106)) {
            if (level.getBlockState(p).is(Blocks.STONE)) stone++;
        }
        // 64 = 4 × 16, where 16 = 25 − 9 is a 5-by-5 ring around a 3-by-3 room; so four layers of
        // wall and no stone anywhere else.
        assertEquals(4 * 16, stone);
    }

    @Test
    void pruneLeavesDropsLeavesNoLogReachesAndRelabelsTheRest() {
        ServerLevel level = StructureRun.level();
        // The decorator is decoded from JSON that names only its type, so it runs on its default
        // settings.
        TreeDecorator prune = TreeDecorator.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"type\": \"wover:prune_leaves\"}")).getOrThrow();
        BlockPos log = new BlockPos(0, 64, 0);
        BlockPos near = log.east();
        BlockPos next = near.east();
        BlockPos lone = log.offset(0, 0, 5);
        BlockPos kept = lone.above();
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        level.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), 2);
        for (BlockPos leaf : List.of(near, next, lone)) level.setBlock(leaf, leaves, 2);
        // This leaf is persistent and connects to the log only through the lone leaf below it,
        // which gets dropped; it must stay anyway.
        level.setBlock(kept, leaves.setValue(LeavesBlock.PERSISTENT, true), 2);
        // The list must be mutable, because the decorator removes dropped leaves from it in place.
        List<BlockPos> leafList = new ArrayList<>(List.of(near, next, lone, kept));

        // Flag 19 is 1 + 2 + 16: neighbour updates, client notification and a known shape.
        prune.place(new TreeDecorator.Context(level, (pos, state) -> level.setBlock(pos, state, 19), RandomSource.create(1L),
                List.of(log), leafList, List.of()));
        // The distances are relabelled by steps from the log: near is one block east, next is two.
        assertEquals(1, level.getBlockState(near).getValue(LeavesBlock.DISTANCE));
        assertEquals(2, level.getBlockState(next).getValue(LeavesBlock.DISTANCE));
        assertTrue(level.getBlockState(lone).isAir());
        assertTrue(level.getBlockState(kept).is(Blocks.OAK_LEAVES));
        // Only the lone leaf leaves the list, and the rest stay in their order.
        assertEquals(List.of(near, next, kept), leafList);
    }

    @Test
    void aPackTreeWithPruneLeavesLeavesNoStrayLeaf() {
        ServerLevel level = StructureRun.level();
        BlockPos origin = new BlockPos(0, 64, 0);
        // a trunk of 5 logs and, from its top down, 5 layers of leaves 13 by 13: the outer ones reach no log
        assertTrue(place(level, "example:pruned_oak", origin));
        assertTrue(level.getBlockState(origin.above(4)).is(Blocks.OAK_LOG));
        List<BlockState> leaves = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-6, 0, -6), origin.offset(6, 5, 6))) {
            if (level.getBlockState(p).is(Blocks.OAK_LEAVES)) leaves.add(level.getBlockState(p));
        }
        // More than 100 leaves must be left, so pruning removes only the outer ones and not the
        // whole canopy.
        assertTrue(leaves.size() > 100, "leaves: " + leaves.size());
        // Every leaf that remains must be closer to a log than the decay distance, so none of them
        // decays later.
        assertTrue(leaves.stream().allMatch(state -> state.getValue(LeavesBlock.DISTANCE) < LeafReach.DECAY_DISTANCE));
    }

    @Test
    void placementModifiersGiveThePositionsOfTheirChunk() {
        ServerLevel level = StructureRun.level();
        PlacedFeature listed = StructureRun.get(Registries.PLACED_FEATURE, "example:lava_to_water");
        PlacedFeature unlisted = StructureRun.get(Registries.PLACED_FEATURE, "example:seal_springs");
        RandomSource random = RandomSource.create(1L);
        var generator = level.getChunkSource().getGenerator();

        // DecoratedChunk maps (37, 80, -5) to its chunk's base: 37 >> 4 = 2 gives x 32, -5 >> 4 =
        // -1 gives z -16, and y -64 is the level's lowest height.
        assertEquals(List.of(new BlockPos(32, -64, -16)), positions(new PlacementContext(level, generator, Optional.empty()),
                DecoratedChunk.INSTANCE, new BlockPos(37, 80, -5)));
        // the first probe of the chunk's lowest cell: the middle first (2), then 1, 3 and 0
        assertEquals(List.of(new BlockPos(34, -62, -14)), positions(new PlacementContext(level, generator, Optional.of(listed)),
                FindListingBiome.INSTANCE, new BlockPos(37, 80, -5)));
        // The feature not listed by any biome in the chunk gets no position.
        assertEquals(List.of(), positions(new PlacementContext(level, generator, Optional.of(unlisted)),
                FindListingBiome.INSTANCE, new BlockPos(37, 80, -5)));
        // When the context holds no feature, the position passes through unchanged.
        assertEquals(List.of(new BlockPos(37, 80, -5)), positions(new PlacementContext(level, generator, Optional.empty()),
                FindListingBiome.INSTANCE, new BlockPos(37, 80, -5)));
        // the chain of the data pack's placed feature: once, at the chunk's base
        assertEquals(List.of(new BlockPos(32, -64, -16)), listed.positions(new PlacementContext(level, generator, Optional.of(listed)),
                random, new BlockPos(37, 80, -5)));
    }

    @Test
    void notInStructureRejectsAPositionInsideAGeneratedHut() {
        ServerLevel level = StructureRun.level();
        var generator = level.getChunkSource().getGenerator();
        var hut = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(ResourceKey.create(Registries.STRUCTURE, Identifier.parse("example:hut")));
        // Chunk (4, 4) covers blocks 64 to 79 on x and z.
        ChunkPos chunk = new ChunkPos(4, 4);
        // generated as world generation does: the start is kept in its chunk, a reference in every chunk its box overlaps
        assertTrue(generator.tryGenerateStructure(new StructureSet.StructureSelectionEntry(hut, 1), level.structureManager(), level.registryAccess(),
                level.getChunkSource().randomState(), level.getStructureTemplateManager(), level.getSeed(), level.getChunk(chunk.x(), chunk.z()), chunk,
                level.dimension(), null));
        // The bounding box comes from the structure start stored in that chunk.
        BoundingBox box = level.structureManager().getStartForStructure(hut.value(), level.getChunk(chunk.x(), chunk.z())).getBoundingBox();
        // Registry ops are needed so that "example:hut" resolves against the server's structure
        // registry; a margin of 2 widens the avoided zone around the hut.
        PlacementModifier avoid = PlacementModifier.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, StructureRun.server().registryAccess()),
                JsonParser.parseString("{\"type\": \"wover:not_in_structure\", \"structures\": \"example:hut\", \"margin\": 2}")).getOrThrow();
        PlacementContext context = new PlacementContext(level, generator, Optional.empty());
        // The centre of the hut's box lies inside the structure, so the modifier gives no
        // position.
        assertEquals(List.of(), positions(context, avoid, box.getCenter()));
        // away from it, where no structure stands near, the position is kept
        BlockPos away = new BlockPos(box.maxX() + 20, 64, box.maxZ() + 20);
        assertEquals(List.of(away), positions(context, avoid, away));
    }

    /**
     * Collects every position the modifier emits for one origin, with the fixed seed 1, so that
     * calls can be compared as plain lists.
     */
    static List<BlockPos> positions(PlacementContext context, PlacementModifier modifier, BlockPos origin) {
        List<BlockPos> out = new ArrayList<>();
        modifier.modify(context, RandomSource.create(1L), origin, out::add);
        return out;
    }

    @Test
    void theConfiguredFeaturesOfThePackAreInTheirRegistry() {
        Feature<?> hold = StructureRun.get(Registries.FEATURE, "example:hold_sand");
        // The pack entry example:hold_sand is read back as a feature whose codec is registered
        // under the type wover:hold_falling.
        assertEquals("wover:hold_falling", BuiltInRegistries.FEATURE_TYPE.getKey(hold.codec()).toString());
    }
}
