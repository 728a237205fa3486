package de.seltavel.wover.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

/** The sample pack's {@code example:court}: a jigsaw structure whose start element, the SDF court, draws a mast for its yard socket. */
class SdfJigsawTest {
    @Test
    void theCourtBindsItsMastAndLetsItRiseThroughItsOwnSpace() {
        ServerLevel level = StructureRun.level();
        var generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = new ChunkPos(2, 3);
        StructureStart start = StructureRun.<Structure>get(Registries.STRUCTURE, "example:court").generate(new Structure.GenerationContext(
                level.registryAccess(), generator, level.getChunkSource().randomState(), StructureRun.server().getStructureTemplateManager(),
                42L, chunk, level));
        assertEquals(2, start.getPieces().size());
        var court = (PoolElementStructurePiece) start.getPieces().get(0);
        var mast = (PoolElementStructurePiece) start.getPieces().get(1);
        // the mast is bound to its place, and reaches above the court's box, which only the court's own free space allows
        assertTrue(((SdfPoolElement) mast.getElement()).isResolved());
        assertTrue(mast.getBoundingBox().maxY() > court.getBoundingBox().maxY());
        start.placeInChunk(level, new StructureManager(), generator, RandomSource.create(42L), start.getBoundingBox(), chunk);
        // the court stands at the chunk's corner: walls of 7 by 7 from y 65 to 70; the yard socket, one above the court's floor,
        // faces up, so the mast (9 high) stands on y 67 in the middle of the yard
        for (int y = 64; y <= 76; y++) {
            BlockPos middle = new BlockPos(32, y, 48);
            assertEquals(y >= 67 && y <= 75 ? Blocks.STONE : Blocks.AIR, level.getBlockState(middle).getBlock(), "mast, y " + y);
            assertEquals(y >= 65 && y <= 70 ? Blocks.STONE : Blocks.AIR, level.getBlockState(middle.offset(3, 0, 0)).getBlock(), "wall, y " + y);
            assertEquals(Blocks.AIR, level.getBlockState(middle.offset(2, 0, 0)).getBlock(), "yard, y " + y);
        }
    }
}
