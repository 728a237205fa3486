/*
 * Checks that SDF shapes turn into Blueprints whose solid and hollow parts fall where the geometry
 * says, and that broken shape data is refused. Each shape is either taken from the data pack's
 * registry or parsed from inline JSON through SdfShape.CODEC. SdfResolver.resolve then turns it
 * into a Blueprint, given parameter overrides and a seed. Points are probed with eval into a
 * reused SdfHit: a negative d means inside the solid, and role is an index into blueprint.roles().
 * The path test uses the longer resolve overload, which also fills a caller's map with the anchors
 * the shape publishes.
 */
package de.seltavel.wover.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.structure.api.sdf.SdfMaterial;
import de.seltavel.wover.structure.api.sdf.SdfMaterialRegistry;
import de.seltavel.wover.structure.api.sdf.MaterialSample;
import de.seltavel.wover.structure.api.sdf.SdfShapeRegistry;
import de.seltavel.wover.structure.api.sdf.shape.NamedAnchor;
import de.seltavel.wover.structure.api.sdf.shape.NumberValue;
import de.seltavel.wover.structure.api.sdf.shape.SdfResolver;
import de.seltavel.wover.structure.api.sdf.shape.SdfShape;
import de.seltavel.wover.structure.api.sdf.shape.ShapeLookup;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SdfShapesTest {
    @Test
    void shapeAndMaterialFromTheDataPackResolve() {
        SdfShape hut = StructureRun.get(SdfShapeRegistry.SDF_SHAPE_REGISTRY, "example:hut");
        var shapes = StructureRun.server().registryAccess().lookupOrThrow(SdfShapeRegistry.SDF_SHAPE_REGISTRY);
        // The registry goes in as a lookup beside the width override and seed 7. In this file's
        // examples, width w gives an outer box of 2w + 1 and a room of 2w - 1 (width 2 gives 5 and
        // 3, width 3 gives 7 and 5), so width 4 gives the 9 and 7 of the comment below.
        Blueprint blueprint = SdfResolver.resolve(hut, Map.of("width", NumberValue.constant(4)), 7L, SdfShapeRegistry.lookup(shapes));
        SdfHit hit = new SdfHit();
        // a box of 9 around (0, 4, 0) less a room of 7: solid in the wall, hollow in the room
        blueprint.eval(0, 4, 4, hit);
        // The box's faces lie at ±4.5 and the room's at ±3.5, so z 4 lies in the one-block wall: d
        // is negative and the hit carries the wall role.
        assertTrue(hit.d < 0);
        assertEquals("wall", blueprint.roles().get(hit.role));
        blueprint.eval(0, 4, 0, hit);
        // The room's centre is 3.5 from every inner face, so it lies outside the solid and d is
        // positive.
        assertTrue(hit.d > 0);

        SdfMaterial stone = StructureRun.get(SdfMaterialRegistry.SDF_MATERIAL_REGISTRY, "example:stone_wall");
        // The material is resolved with the same seed 7 and picked for a default MaterialSample;
        // the pack's stone_wall gives plain stone's default state.
        assertEquals(Blocks.STONE.defaultBlockState(), stone.resolve(7L).pick(new MaterialSample()));
    }

    @Test
    void badShapesAreRefusedWithTheCodecsError() {
        var unknown = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"root\": {\"type\": \"pyramid\"}}"));
        // An unknown node type fails inside the codec, so parse returns an error result and the
        // message names the type.
        assertTrue(unknown.error().orElseThrow().message().contains("Unknown sdf node type 'pyramid'"));
        var badParameter = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"parameters\": {\"w\": {\"default\": 1, \"min\": 3, \"max\": 2}}, \"root\": {\"type\": \"sphere\", \"radius\": 1}}"));
        // The bounds are checked while decoding, so a min of 3 above a max of 2 never reaches
        // resolve.
        assertTrue(badParameter.error().orElseThrow().message().contains("parameter min is above max"));
        var badExpression = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"root\": {\"type\": \"sphere\", \"radius\": \"($r + \"}}"));
        // An unfinished expression also fails at parse time; only the presence of the error is
        // checked, not its wording.
        assertTrue(badExpression.error().isPresent());
    }

    @Test
    void expressionsReadParametersAndRefuseUnknownOnes() {
        SdfShape shape = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"parameters\": {\"r\": {\"default\": 2, \"max\": 5}}, \"root\": {\"type\": \"sphere\", \"radius\": \"max($r * 2, 1) - 1\"}}"))
                .getOrThrow();
        SdfHit hit = new SdfHit();
        // r is clamped to its max 5, so the radius is 9
        SdfResolver.resolve(shape, Map.of("r", NumberValue.constant(8)), 1L).eval(8.5, 0, 0, hit);
        // Tracing the expression with the clamped r gives max(5 * 2, 1) - 1 = 9, so x 8.5 on the
        // axis is half a block inside a sphere of radius 9 at the origin.
        assertTrue(hit.d < 0);
        SdfShape unknown = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"root\": {\"type\": \"sphere\", \"radius\": \"$q\"}}")).getOrThrow();
        // $q is declared nowhere, yet the codec accepts the text; the unknown name is only caught
        // when resolving, as an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SdfResolver.resolve(unknown, Map.of(), 1L));
    }

    @Test
    void aBuildingMassWithNoLevelsStandsOnLevelZeroBesideMassesAboveIt() {
        // the tower takes levels 1 and 2; the annex, with no levels, takes level 0
        SdfShape house = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"root\": {\"type\": \"building\", \"levels\": [{\"level\": 1}, {\"level\": 2}], \"masses\": ["
                        + "{\"name\": \"tower\", \"levels\": [1, 2], \"footprint\": {\"size\": [7, 7]}},"
                        + " {\"name\": \"annex\", \"levels\": [], \"offset\": [10, 0, 0], \"footprint\": {\"size\": [5, 5]}}]}}"))
                .getOrThrow();
        SdfHit hit = new SdfHit();
        // the east wall of the annex, 5 wide around x 10
        SdfResolver.resolve(house, Map.of(), 1L).eval(12, 2, 0, hit);
        // The annex's 5-wide footprint centred on x 10 spans x 7.5 to 12.5, so x 12 is in its east
        // wall. A negative distance there shows that the mass with an empty level list was still
        // built.
        assertTrue(hit.d < 0);
    }

    @Test
    void anInternalDoorAsWideAsItsPartitionStaysInIt() {
        // with two room types the mass, 3 by 7 inside, is split at z 0 into two rooms of 3 by 3;
        // the partition between them runs from x -1 to 1, as wide as the door
        SdfShape house = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"root\": {\"type\": \"building\", \"masses\": [{\"footprint\": {\"size\": [5, 9]}}],"
                        + " \"floorplan\": {\"room_types\": {\"hall\": {}, \"study\": {}}},"
                        + " \"portals\": {\"internal_doors\": {\"pool\": [{\"width\": 3}]}}}}"))
                .getOrThrow();
        Blueprint blueprint = SdfResolver.resolve(house, Map.of(), 1L);
        SdfHit hit = new SdfHit();
        // the door opens the whole partition and keeps the east wall beside it
        blueprint.eval(-1, 1, 0, hit);
        // Splitting the 3 by 7 inside at z 0 puts the partition on that line. The door is 3 wide,
        // so it spans x -1 to 1 and turns the point at x -1 into interior.
        assertEquals("interior", blueprint.roles().get(hit.role));
        blueprint.eval(2, 1, 0, hit);
        // The inside runs from x -1.5 to 1.5, so x 2 lies in the outer wall ring, which the door
        // leaves standing.
        assertEquals("wall", blueprint.roles().get(hit.role));
    }

    @Test
    void aPathIsSolidAlongItsLineAndPublishesItsEnds() {
        SdfShape road = SdfShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"root\": {\"type\": \"path\", \"name\": \"road\", \"generator\": {\"type\": \"line\", \"to\": [12, 0, 0]},"
                        + " \"use\": [{\"type\": \"solid\", \"radius\": {\"type\": \"profile\", \"start\": 1.5}, \"role\": \"road\"}]}}"))
                .getOrThrow();
        Map<String, List<NamedAnchor>> anchors = new HashMap<>();
        // This overload adds a shape lookup (none here), a null and the anchor map that resolve
        // fills. Anchors are keyed by the path's name, so this road's end ends up under
        // "road.end".
        Blueprint blueprint = SdfResolver.resolve(road, Map.of(), 3L, ShapeLookup.NONE, null, anchors);
        SdfHit hit = new SdfHit();
        blueprint.eval(6, 0.5, 0, hit);
        // The point x 6, y 0.5 is halfway along the line and 0.5 from it, inside the radius of
        // 1.5, so it is solid and carries the path's role.
        assertTrue(hit.d < 0);
        assertEquals("road", blueprint.roles().get(hit.role));
        blueprint.eval(6, 3, 0, hit);
        // The point at y 3 is 3 from the line, beyond the radius of 1.5, so it is outside.
        assertTrue(hit.d > 0);
        // The end anchor sits at the line's "to" point, x 12.
        assertEquals(12.0, anchors.get("road.end").getFirst().x(), 1e-9);
    }
}
