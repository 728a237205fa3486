/*
 * Checks the data pack's SDF structure example:hut from generation through placement. hutStart
 * generates one start in chunk (2, 3) with seed 42. The first test places that start into a fresh
 * level and counts stone in the piece's box. The second hands the same start to a
 * StructureManager, so that Beardifier.forStructuresInChunk returns the SDF variant. Further tests
 * read the pack's pool and structure set, place the pool element on its own, and find a cave
 * ceiling over a column function built inside the test. Each test that touches a level gets a new
 * one from StructureRun.level(), so earlier placements don't show up here.
 */
package de.seltavel.wover.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Either;

import de.seltavel.wover.structure.api.structures.sdf.NoiseColumns;
import de.seltavel.wover.structure.api.structures.sdf.SdfCaveCeiling;
import de.seltavel.wover.structure.api.structures.sdf.SdfCaveFloor;
import de.seltavel.wover.structure.api.structures.sdf.SdfPiece;
import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;
import de.seltavel.wover.structure.api.structures.sdf.SdfTerrain;
import de.seltavel.wover.structure.impl.sdf.SdfBeardifier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.junit.jupiter.api.Test;

class SdfStructureTest {
    @Test
    void theSdfStructureOfTheDataPackBuildsItsPieceIntoTheLevel() {
        ServerLevel level = StructureRun.level();
        var generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = new ChunkPos(2, 3);
        StructureStart start = hutStart(level, chunk);
        assertTrue(start.isValid());
        // assertInstanceOf both checks and casts, so the piece can be asked for its origin and
        // box.
        SdfPiece piece = assertInstanceOf(SdfPiece.class, start.getPieces().getFirst());
        BoundingBox box = piece.getBoundingBox();
        // The piece's own box is used as the chunk bounds, so nothing outside it is written and
        // the count below can scan just that box.
        start.placeInChunk(level, new StructureManager(), generator, RandomSource.create(42L), box, chunk);

        // width 2: walls of 5 by 5 around a room of 3 by 3, on the flat ground (its top at y 63);
        // the faces of the box fall on block middles, so four rings of 16 are solid
        BlockPos middle = new BlockPos(chunk.getMiddleBlockX(), 66, chunk.getMiddleBlockZ());
        // Chunk (2, 3) has its middle block at x 40, z 56. The origin is set one above the
        // ground's top at y 63, while the check point "middle" sits two higher, at y 66.
        assertEquals(new BlockPos(middle.getX(), 64, middle.getZ()), piece.origin());
        // Two east of the middle lies in the 5-wide wall ring, which spans offsets -2 to 2.
        assertEquals(Blocks.STONE, level.getBlockState(middle.offset(2, 0, 0)).getBlock());
        // The middle block is in the 3 by 3 room, so it stays air.
        assertEquals(Blocks.AIR, level.getBlockState(middle).getBlock());
        int stone = 0;
        // Each ring is 5 × 5 − 3 × 3 = 16 blocks, so the total is checked against four rings.
        for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (level.getBlockState(p).is(Blocks.STONE)) stone++;
        }
        assertEquals(4 * 16, stone);
        // its ground: the level below is empty, so the walls and a ring of flat 1 stand on an island
        // of grass over dirt right under the platform (the generator's surface, y 64)
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(middle.offset(2, -3, 0)).getBlock());
        // Three below y 66 is y 63. Under the wall at offset 2, and under the flat ring of 1 at
        // offset 3, the structure lays grass.
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(middle.offset(3, -3, 0)).getBlock());
        // Offset 5 lies beyond the wall and the one-block flat ring, where the empty level has
        // nothing of its own, so it stays air.
        assertEquals(Blocks.AIR, level.getBlockState(middle.offset(5, -3, 0)).getBlock());
    }

    @Test
    void theBeardifierOfAChunkWithTheHutAddsTheDensityOfItsGround() {
        ChunkPos chunk = new ChunkPos(2, 3);
        StructureStart start = hutStart(StructureRun.level(), chunk);
        StructureManager structures = new StructureManager();
        structures.setStartForStructure(start);
        // With the hut's start registered for chunk (2, 3), the factory picks the SDF subclass,
        // and assertInstanceOf casts it.
        SdfBeardifier beardifier = assertInstanceOf(SdfBeardifier.class, Beardifier.forStructuresInChunk(structures, chunk));
        // under the walls the hut's ground (mode both) has its surface between y 63 and 64
        int x = chunk.getMiddleBlockX() + 2, z = chunk.getMiddleBlockZ();
        // Below the ground's surface, which lies between y 63 and 64, the sample at y 63 comes out
        // as exactly 0.25.
        assertEquals(0.25F, beardifier.sampleValue(null, x, 63, z));
        // At y 64 the beardifier gives the same value as the piece's own ground density there, so
        // that value passes through unchanged.
        assertEquals(((SdfPiece) start.getPieces().getFirst()).densityGround().sample(x, 64, z), beardifier.sampleValue(null, x, 64, z));
        // The manager holds only the hut's start, so chunk (9, 9) gets a plain Beardifier.
        assertFalse(Beardifier.forStructuresInChunk(structures, new ChunkPos(9, 9)) instanceof SdfBeardifier);
    }

    /**
     * Both tests call this with chunk (2, 3) and the fixed seed 42, so they work on the same hut.
     */
    private static StructureStart hutStart(ServerLevel level, ChunkPos chunk) {
        return StructureRun.<Structure>get(Registries.STRUCTURE, "example:hut").generate(new Structure.GenerationContext(level.registryAccess(),
                level.getChunkSource().getGenerator(), level.getChunkSource().randomState(), StructureRun.server().getStructureTemplateManager(),
                42L, chunk, level));
    }

    @Test
    void theDataPackPoolsAndStructureSetsAreRead() {
        StructureTemplatePool huts = StructureRun.get(Registries.TEMPLATE_POOL, "example:huts");
        // The element's toString shows the shape id it was read with, which ties the pool entry to
        // example:hut.
        assertEquals("SDF[example:hut]", assertInstanceOf(SdfPoolElement.class, huts.getTemplates().getFirst().getFirst()).toString());
        StructureSet set = StructureRun.get(Registries.STRUCTURE_SET, "example:huts");
        assertEquals(StructureRun.get(Registries.STRUCTURE, "example:hut"), set.structures().getFirst().structure().value());
        // The set's placement must be a random spread; its spacing is 24 chunks.
        assertEquals(24, assertInstanceOf(RandomSpreadStructurePlacement.class, set.placement()).spacing());
    }

    @Test
    void theSdfPoolElementOfTheDataPackPlacesItsShape() {
        ServerLevel level = StructureRun.level();
        StructureTemplatePool huts = StructureRun.get(Registries.TEMPLATE_POOL, "example:huts");
        SdfPoolElement element = (SdfPoolElement) huts.getTemplates().getFirst().getFirst();
        BlockPos at = new BlockPos(100, 64, 100);
        var box = new BoundingBox(at).inflatedBy(16);
        assertTrue(element.place(StructureRun.server().getStructureTemplateManager(), level, new StructureManager(),
                level.getChunkSource().getGenerator(), at, at, Rotation.NONE, box, RandomSource.create(5L),
                LiquidSettings.APPLY_WATERLOGGING, false));
        // The box is inflatedBy 16 around (100, 64, 100), so 33 wide, which holds the whole shape.
        // With the default width 3 each ring is 7 × 7 − 5 × 5 = 24 blocks.
        int stone = 0;
        for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (level.getBlockState(p).is(Blocks.STONE)) stone++;
        }
        // the shape's default width 3: six rings of 7 by 7 around a room of 5 by 5
        assertEquals(6 * 24, stone);
    }

    @Test
    void aCaveCeilingAsHighAsItsMaxHeightIsFound() {
        // stone below y 10 and from y 20 up: a cave of 10, its floor at 10
        var level = new SdfTerrain.Level(null, null, null, new NoiseColumns((x, z) -> y -> y < 10 || y >= 20 ? NoiseColumns.SOLID : NoiseColumns.AIR));
        // The floor is passed as the right side of the Either, with the values 40, 0 and 4, and
        // the ceiling's max height is 10.
        var ceiling = new SdfCaveCeiling(Either.right(new SdfCaveFloor(40, 0, 4)), 10);
        // The floor is at 10 and the max height is 10, so the ceiling at y 20 lies exactly at the
        // limit and still counts.
        assertEquals(20, ceiling.origin(level, 0, 0, Integer.MIN_VALUE, 0L));
        // The column function ignores x and z, so column (1, 1) reports the same ceiling as the
        // origin.
        assertEquals(20, ceiling.columns(level, 0, 0, 20).applyAsInt(1, 1));
    }
}
