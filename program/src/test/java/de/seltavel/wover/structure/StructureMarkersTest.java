/*
 * Tests the marker blocks in four ways. It checks their place in the operators' creative tab, and
 * how TerrainMarkerValidator reads terrain markers from a saved template's NBT and checks them
 * against a processor list. It also checks how SpaceMarkerTemplate separates marker cells from
 * ordinary blocks, and how it turns them. The level-based tests write blocks into a fresh level
 * and fill a StructureTemplate from it with air ignored. The positions they compare are relative
 * to the fill origin.
 */
package de.seltavel.wover.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;
import de.seltavel.wover.structure.api.markers.TerrainMarkerBlock;
import de.seltavel.wover.structure.api.markers.TerrainMarkerItem;
import de.seltavel.wover.structure.api.markers.TerrainMarkerValidator;
import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;

class StructureMarkersTest {
    @Test
    void theMarkersJoinTheOperatorTabAfterTheJigsaw() {
        // The server is started before the tab is listed, so the program's blocks and tab hooks
        // are in place.
        StructureRun.server();
        List<ItemStack> stacks = CreativeModeTabEvents.displayItems(CreativeModeTabs.OP_BLOCKS, new CreativeModeTab.ItemDisplayParameters(true));
        // The list holds 11 stacks: an edge terrain marker at index 2, the space marker at 9 and
        // the barrier last, at 10.
        assertEquals(11, stacks.size());
        assertEquals(TerrainMarkerBlock.Kind.EDGE, TerrainMarkerItem.kindOf(stacks.get(2)));
        assertTrue(stacks.get(9).is(SpaceMarkerBlock.ITEM));
        assertTrue(stacks.get(10).is(Items.BARRIER));
    }

    @Test
    void terrainMarkersOfASavedTemplateAreValidated() {
        ServerLevel level = StructureRun.level();
        BlockPos src = new BlockPos(0, 80, 0);
        level.setBlockAndUpdate(src, TerrainMarkerBlock.BOUNDS);
        level.setBlockAndUpdate(src.offset(2, 0, 2), TerrainMarkerBlock.PLATFORM);
        StructureTemplate template = new StructureTemplate();
        // The fill spans 9 × 1 × 9 from src and skips air, so only the two marker blocks are
        // stored.
        template.fillFromWorld(level, src, new Vec3i(9, 1, 9), false, List.of(Blocks.AIR));
        CompoundTag nbt = template.save(new CompoundTag());
        // markersOf reads the markers back from the saved NBT with positions relative to src, in
        // the order shown by the expected list.
        var markers = TerrainMarkerValidator.markersOf(nbt);
        assertEquals(List.of(new TerrainMarkerValidator.Marker(0, 0, 0, TerrainMarkerBlock.Kind.BOUNDS),
                new TerrainMarkerValidator.Marker(2, 0, 2, TerrainMarkerBlock.Kind.PLATFORM)), markers);

        var processors = StructureRun.get(Registries.PROCESSOR_LIST, "example:builder_camp").list();
        // With just one bounds marker, the first message reports that two are needed.
        assertTrue(TerrainMarkerValidator.validate("camp", markers, processors).getFirst().contains("needs exactly two"));
        // A second bounds marker at (8, 0, 8) completes the pair, and the template is filled again
        // from the same area.
        level.setBlockAndUpdate(src.offset(8, 0, 8), TerrainMarkerBlock.BOUNDS);
        template.fillFromWorld(level, src, new Vec3i(9, 1, 9), false, List.of(Blocks.AIR));
        var bounded = TerrainMarkerValidator.markersOf(template.save(new CompoundTag()));
        // reach.max of the default platform is 6: the marker has 2 blocks of room to the bounds
        assertTrue(TerrainMarkerValidator.validate("camp", bounded, processors).getFirst().contains("closer than reach.max"));
        // Against an empty processor list, the first message instead reports the missing terrain
        // platform processor.
        assertTrue(TerrainMarkerValidator.validate("camp", bounded, List.of()).getFirst().contains("has no wover:terrain_platform"));
    }

    @Test
    void spaceMarkersAreSplitFromTheBlocksAndTurnWithThem() {
        // The four cells are a floor marker, a wall marker, a lantern and a structure void.
        SpaceMarkerTemplate room = SpaceMarkerTemplate.fromCells(List.of(
                new SpaceMarkerTemplate.Cell(0, 0, 0, SpaceMarkerBlock.FLOOR),
                new SpaceMarkerTemplate.Cell(2, 0, 0, SpaceMarkerBlock.WALL),
                new SpaceMarkerTemplate.Cell(1, 1, 0, Blocks.LANTERN.defaultBlockState()),
                new SpaceMarkerTemplate.Cell(1, 0, 1, Blocks.STRUCTURE_VOID.defaultBlockState())));
        // The size is one past the largest coordinate on each axis: x 0..2 gives 3, y 0..1 gives
        // 2, z 0..1 gives 2.
        assertEquals(new Vec3i(3, 2, 2), room.size());
        assertEquals(2, room.markers().size());
        // The two markers go to markers(), the lantern is the one block, and the structure void
        // lands in neither list.
        assertEquals(1, room.blocks().size());
        SpaceMarkerTemplate turned = room.transformed(Mirror.NONE, 1);
        // One turn step swaps the x and z extents, from (3, 2, 2) to (2, 2, 3), while y is
        // unchanged.
        assertEquals(new Vec3i(2, 2, 3), turned.size());
        // The marker kinds come through the turn in their original order.
        assertEquals(List.of(SpaceMarkerBlock.Kind.FLOOR, SpaceMarkerBlock.Kind.WALL),
                turned.markers().stream().map(SpaceMarkerTemplate.Marker::kind).toList());
    }

    @Test
    void regularBlocksOfASavedTemplateKeepTheirStates() {
        ServerLevel level = StructureRun.level();
        BlockPos src = new BlockPos(20, 80, 0);
        BlockState log = Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        level.setBlockAndUpdate(src, log);
        level.setBlockAndUpdate(src.above(), SpaceMarkerBlock.FLOOR);
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(level, src, new Vec3i(1, 2, 1), false, List.of(Blocks.AIR));
        SpaceMarkerTemplate room = SpaceMarkerTemplate.fromTemplate(template);
        // The log keeps its X axis in its stored state, and its entry's last field is null.
        assertEquals(List.of(new SpaceMarkerTemplate.BlockEntry(0, 0, 0, log, null)), room.blocks());
        // The floor marker above the log goes to markers() only, at (0, 1, 0).
        assertEquals(List.of(new SpaceMarkerTemplate.Marker(0, 1, 0, SpaceMarkerBlock.Kind.FLOOR)), room.markers());
    }
}
