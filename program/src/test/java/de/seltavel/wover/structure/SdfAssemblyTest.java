package de.seltavel.wover.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.structure.api.sdf.shape.Furnishing;
import de.seltavel.wover.structure.api.structures.sdf.SdfPiece;
import de.seltavel.wover.structure.impl.sdf.FurniturePlacer;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

/** The sample pack's {@code example:yard}: an assembly of a room and a shed on its door socket, with furnishings. */
class SdfAssemblyTest {
    private static StructureStart start(ServerLevel level, StructureTemplateManager templates) {
        return StructureRun.get(Registries.STRUCTURE, "example:yard").generate(new Structure.GenerationContext(
                level.registryAccess(), level.getChunkSource().getGenerator(), level.getChunkSource().randomState(),
                templates, 42L, new ChunkPos(4, 0), level));
    }

    @Test
    void theAssemblyBuildsItsModulesAndTheirFurnishings() {
        ServerLevel level = StructureRun.level();
        StructureStart start = start(level, StructureRun.server().getStructureTemplateManager());
        SdfPiece piece = (SdfPiece) start.getPieces().getFirst();
        start.placeInChunk(level, new StructureManager(), level.getChunkSource().getGenerator(), RandomSource.create(42L),
                piece.getBoundingBox(), new ChunkPos(4, 0));
        BlockPos o = piece.origin();
        // the room (5 wide, 5 high) is hollow behind its walls; the shed (3 wide, 3 high) joins its east side,
        // and the union of both is shelled, so the room's east wall is open into the shed
        assertEquals(Blocks.STONE, block(level, o.offset(-2, 1, 0)));
        assertEquals(Blocks.AIR, block(level, o.offset(2, 1, 0)));
        assertEquals(Blocks.STONE, block(level, o.offset(5, 1, 0)));
        assertEquals(Blocks.AIR, block(level, o.offset(5, 3, 0)));
        // each module's blocks, and the room's nbt template (stone under grass)
        assertEquals(Blocks.CRAFTING_TABLE, block(level, o.offset(0, 1, 0)));
        assertEquals(Blocks.BARREL, block(level, o.offset(4, 1, 0)));
        assertEquals(Blocks.STONE, block(level, o.offset(-1, 1, -1)));
        assertEquals(Blocks.GRASS_BLOCK, block(level, o.offset(-1, 2, -1)));
    }

    @Test
    void aFurnishingWhoseTemplateIsMissingDropsTheStart() {
        String log = ProgramStart.logOf(() -> assertFalse(start(StructureRun.level(), new StructureTemplateManager(null, null)).isValid()));
        assertTrue(log.contains("cannot start: nbt: there is no structure template 'example:post'"), log);
    }

    @Test
    void aFaceTheBlockCannotTakeIsIgnored() {
        // a bed faces only north, east, south or west
        Furnishing.Block up = new Furnishing.Block(0, 0, 0, "minecraft:red_bed", Optional.of("up"), Optional.empty());
        assertEquals(Blocks.RED_BED.defaultBlockState(), FurniturePlacer.stateOf(up));
    }

    private static Block block(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock();
    }
}
