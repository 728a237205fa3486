package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.NpcKeys;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Homes placed with structures: starts of the story test pack's camp generated as world generation generates them
 * (the level's generator tries the structure in a chunk, which records its start; the chunk's feature step places
 * its pieces).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryStructureHomeTest {
    static BoundingBox generateCamp(ChunkPos chunk) {
        ServerLevel level = StoryStart.server().overworld();
        var camp = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, StoryContentTest.id("camp")));
        var generator = level.getChunkSource().getGenerator();
        LevelChunk access = level.getChunk(chunk.x(), chunk.z());
        assertTrue(generator.tryGenerateStructure(new StructureSet.StructureSelectionEntry(camp, 1), level.structureManager(),
                level.registryAccess(), level.getChunkSource().randomState(), level.getStructureTemplateManager(), level.getSeed(),
                access, chunk, level.dimension(), null));
        StructureStart start = level.structureManager().getStartForStructure(camp.value(), access);
        start.placeInChunk(level, level.structureManager(), generator, RandomSource.create(level.getSeed()), start.getBoundingBox(), chunk);
        return start.getBoundingBox();
    }

    @Test
    @Order(1)
    void aGeneratedCampIsALuckyStartThatSpawnsTheScoutInIt() {
        StoryStart.player().teleportTo(8, 64, 8);
        BoundingBox box = generateCamp(new ChunkPos(1, 1));
        // the ChunkGeneratorMixin reports the start: the scout wins it, and the sweep places him once the player
        // near it has seen the spot for the movement's unseen wait (600 ticks)
        for (int i = 0; i < 800; i++) StoryStart.server().tickServer();
        BlockPos home = NpcKeys.npc(StoryContentTest.id("scout")).state(StoryStart.server()).home().orElseThrow().pos();
        assertTrue(box.isInside(home), home.toShortString() + " in " + box);
    }

    @Test
    @Order(2)
    void theHermitAdoptsTheBedOfACampGeneratedAfterHisSpawnAsHisHomeOnHisTicks() {
        // more than the search's 100 chunks away from the scout's camp
        BlockPos at = new BlockPos(1930, 64, 8);
        StoryStart.run("/wover npc tale:hermit spawn " + at.getX() + " " + at.getY() + " " + at.getZ());
        var hermit = NpcKeys.npc(StoryContentTest.id("hermit")).state(StoryStart.server());
        assertTrue(hermit.homeStructure().isEmpty());
        BoundingBox box = generateCamp(new ChunkPos(120, 0));
        // a bed in the camp, on its block
        BlockPos foot = new BlockPos(box.minX() + 1, box.maxY() - 1, box.minZ() + 2);
        ServerLevel level = StoryStart.server().overworld();
        level.setBlock(foot, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
        Blocks.RED_BED.setPlacedBy(level, foot, level.getBlockState(foot), null, ItemStack.EMPTY);
        // alive and awake, he looks for his home structure every hundred ticks of his body (the search's answer
        // that none is near is kept for five minutes) and claims its bed
        for (int i = 0; i < 6200 && hermit.homeStructure().isEmpty(); i++) StoryStart.server().tickServer();
        List<String> info = StoryStart.run("/wover npc tale:hermit info").getFirst().lines().toList();
        assertTrue(info.contains("  home structure: tale:camp at " + box.getCenter().toShortString())
                && info.stream().anyMatch(l -> l.startsWith("  home: minecraft:overworld " + foot.north().toShortString() + " ("))
                && info.contains("  bed: " + foot.north().toShortString()), info.toString());
    }
}
