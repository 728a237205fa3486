/*
 * Sets up a bare server level holding one bed. It puts two records of the bed's point-of-interest
 * type into one section of a class_4153: one at the bed, and one at a spot with no bed. It then
 * runs the section's consistency check and expects only the record at the bed to remain.
 */
package de.seltavel.wover.poi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2826;
import net.minecraft.class_4076;
import net.minecraft.class_4153;
import net.minecraft.class_4156;
import net.minecraft.class_4157;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;

/** L5: the consistency check of a section drops the home records whose block is no longer a bed (PoiManagerMixin). */
class PoiManagerMixinTest {
    @Test
    void homeRecordsWithoutTheirBedAreRemovedBeforeTheCheck() throws Exception {
        // The game's registries must be bootstrapped before any block or level is built.
        Bootstrap.bootStrap();
        MinecraftServer server = new MinecraftServer(java.nio.file.Files.createTempDirectory("wover-poi").resolve("world"), List.of());
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        BlockPos bed = new BlockPos(2, 64, 2);
        BlockPos gone = new BlockPos(5, 64, 5);
        // The bed is placed as its head part, the state that PoiTypes.forState maps to a type.
        level.setBlock(bed, new BedBlock(DyeColor.RED, BlockBehaviour.Properties.of()).defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD)
                .setValue(BedBlock.FACING, Direction.NORTH), 3);
        var home = PoiTypes.forState(level.getBlockState(bed)).orElseThrow();

        class_4153 pois = new class_4153();
        // Section 0, 4, 0 spans x and z from 0 to 15 and y from 64 to 79, so it holds both 2, 64,
        // 2 and 5, 64, 5.
        class_4076 sectionPos = new class_4076(0, 4, 0);
        class_4157 section = pois.getOrCreate(sectionPos.method_18694());
        section.add(new class_4156(new PoiRecord(bed, home)));
        // No block is set at gone, so this record has no bed behind it.
        section.add(new class_4156(new PoiRecord(gone, home)));

        pois.checkConsistencyWithBlocks(sectionPos, new class_2826(new LevelChunkSection(level, 0, 64, 0)));

        // The filter accepts every type, and the remaining positions are compared as a list, so
        // the stale record must be gone and the bed's record kept.
        assertEquals(List.of(bed), section.method_19150(type -> true, class_4153.class_4155.field_18489)
                .map(r -> r.method_19141().unwrap()).toList());
    }
}
