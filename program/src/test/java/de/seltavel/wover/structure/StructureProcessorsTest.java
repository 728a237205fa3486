/*
 * A single setup builds a small camp in a fresh level and places it once through the
 * example:builder_camp processor list; each test then checks one processor's effect on that placed
 * result. The camp is a 5 × 4 × 5 template filled from y 100, holding a platform marker, a tagged
 * sign, a log with leaves, a stray leaf and dirt. Before placing it, setup lays stone from y 55 to
 * 60 across x and z 14..30. It also puts stone where the template's dirt will land. All tests read
 * the shared static level; the sign test also writes to the sign.
 */
package de.seltavel.wover.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.structure.api.markers.TerrainMarkerBlock;
import de.seltavel.wover.structure.api.processors.SignTextProcessor;
import de.seltavel.wover.structure.api.processors.StructureSigns;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The processor list of the sample data pack (terrain platform, sign text, keep existing, prune
 * leaves) applied to a small template saved from the stand-in level and placed on low ground.
 */
class StructureProcessorsTest {
    /**
     * AT is at y 64, four above the stone top at y 60, so the platform has to fill y 61 to 64.
     */
    static final BlockPos AT = new BlockPos(20, 64, 20);
    /**
     * Set once in placeCamp and shared by every test.
     */
    static ServerLevel level;

    @BeforeAll
    static void placeCamp() {
        level = StructureRun.level();
        BlockPos src = new BlockPos(0, 100, 0);
        level.setBlockAndUpdate(src.offset(2, 0, 2), TerrainMarkerBlock.PLATFORM);
        // The sign's first front line holds "{wover:camp}"; after placement that line reads
        // "Builder's camp" and the sign is found under the tag "camp".
        level.setBlockAndUpdate(src.offset(1, 1, 1), Blocks.OAK_SIGN.defaultBlockState());
        ((SignBlockEntity) level.getBlockEntity(src.offset(1, 1, 1)))
                .setText(new SignText(List.of(Component.literal("{wover:camp}"), Component.empty(), Component.empty(), Component.empty()),
                        List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()),
                        net.minecraft.world.item.DyeColor.BLACK, false), SignTextSlot.FRONT);
        // A log with two leaves stacked above it, plus one leaf at (0, 3, 0) that touches neither
        // wood nor other leaves.
        level.setBlockAndUpdate(src.offset(3, 1, 3), Blocks.OAK_LOG.defaultBlockState());
        level.setBlockAndUpdate(src.offset(3, 2, 3), Blocks.OAK_LEAVES.defaultBlockState());
        level.setBlockAndUpdate(src.offset(3, 3, 3), Blocks.OAK_LEAVES.defaultBlockState());
        level.setBlockAndUpdate(src.offset(0, 3, 0), Blocks.OAK_LEAVES.defaultBlockState());
        // The template's dirt at (4, 1, 0) is meant to meet the stone set at the same offset from
        // AT.
        level.setBlockAndUpdate(src.offset(4, 1, 0), Blocks.DIRT.defaultBlockState());
        StructureTemplate camp = new StructureTemplate();
        // The fill ignores air, so only the set blocks and the sign's block entity are stored.
        camp.fillFromWorld(level, src, new Vec3i(5, 4, 5), false, List.of(Blocks.AIR));

        // low ground under the camp, and a stone where the template has dirt
        for (int x = 14; x <= 30; x++) for (int z = 14; z <= 30; z++) for (int y = 55; y <= 60; y++) {
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
        }
        // This stone sits where the template's dirt lands and is what keep_existing must leave in
        // place.
        level.setBlockAndUpdate(AT.offset(4, 1, 0), Blocks.STONE.defaultBlockState());

        StructurePlaceSettings settings = new StructurePlaceSettings();
        StructureRun.get(Registries.PROCESSOR_LIST, "example:builder_camp").list().forEach(settings::addProcessor);
        // The processors are added in the list's order; placement with seed 1 must report success.
        assertTrue(camp.placeInWorld(level, AT, AT, settings, RandomSource.create(1), Block.UPDATE_CLIENTS));
    }

    @Test
    void terrainPlatformFillsTheGroundUpToTheMarker() {
        // the marker's own block is the top of the platform; the marker itself is not placed
        for (int y = 61; y <= AT.getY(); y++) {
            // The marker sits at offset (2, 0, 2) in the template, so column (22, 22) must be
            // solid from the stone top up to AT's y.
            assertTrue(level.getBlockState(new BlockPos(AT.getX() + 2, y, AT.getZ() + 2)).isSolid(), "y " + y);
        }
    }

    @Test
    void signTextFillsTheSignAndTagsItForLater() {
        SignBlockEntity sign = (SignBlockEntity) level.getBlockEntity(AT.offset(1, 1, 1));
        assertEquals("Builder's camp", sign.getFrontText().getMessage(0, false).getString());
        // Besides filling the text, the processor waxes the sign.
        assertTrue(sign.isWaxed());
        BoundingBox around = new BoundingBox(AT).inflatedBy(8);
        // find looks for signs tagged "camp" within 8 blocks of AT and finds just the placed one.
        assertEquals(List.of(sign), StructureSigns.find(level, around, "camp"));
        // a mod fills the signs it tagged later on
        assertEquals(1, StructureSigns.write(level, around, SignTextProcessor.Entry.builder("camp").front(Component.literal("Closed")).build(), pool -> 0));
        // write reported one sign changed, and its first front line now carries the new text.
        assertEquals("Closed", sign.getFrontText().getMessage(0, false).getString());
    }

    @Test
    void keepExistingLeavesTheGroundThatIsThere() {
        // The template's dirt did not replace the stone that was already there.
        assertEquals(Blocks.STONE, level.getBlockState(AT.offset(4, 1, 0)).getBlock());
    }

    @Test
    void pruneLeavesSetsTheDistanceToWoodAndDropsStrayLeaves() {
        // Leaves directly on the log get distance 1, and the next one up gets 2.
        assertEquals(1, level.getBlockState(AT.offset(3, 2, 3)).getValue(BlockStateProperties.DISTANCE));
        assertEquals(2, level.getBlockState(AT.offset(3, 3, 3)).getValue(BlockStateProperties.DISTANCE));
        // The stray leaf has no chain of leaves to any wood, so it is removed rather than kept
        // with a distance.
        assertEquals(Blocks.AIR, level.getBlockState(AT.offset(0, 3, 0)).getBlock());
    }
}
