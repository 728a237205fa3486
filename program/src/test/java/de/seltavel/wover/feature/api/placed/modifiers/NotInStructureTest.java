/*
 * Checks the rules of NotInStructure directly: how its codec decodes and bounds an avoid zone, how
 * rejection rises or fades with the distance to a structure, and the helpers that measure distance
 * to a box, place a template's box and pick the chunks a reference covers. Decoding goes through
 * decode, which uses registry ops over an empty structure registry, so it needs no server.
 */
package de.seltavel.wover.feature.api.placed.modifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.feature.api.placed.modifiers.NotInStructure.Shape;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import org.junit.jupiter.api.Test;

class NotInStructureTest {
    static DataResult<NotInStructure> decode(String json) {
        // An empty structure registry in the ops is enough for the tag reference #wover:avoid to
        // decode.
        var ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(Stream.of(new MappedRegistry<>(Registries.STRUCTURE))));
        return NotInStructure.CODEC.codec().parse(ops, JsonParser.parseString(json));
    }

    @Test
    void decodedRuleRejectsWithinTheMarginAndFadesOverTheFalloff() {
        NotInStructure rule = decode("{\"structures\":\"#wover:avoid\",\"margin\":2,\"falloff\":4,\"inset\":1,\"shape\":\"ellipse\"}").getOrThrow();
        assertEquals(Shape.ELLIPSE, rule.shape);
        // A reach of 5 fits margin + falloff − inset, 2 + 4 − 1, and the 16 limit below fits the
        // same sum, 10 + 8 = 18.
        assertEquals(5, rule.reach());
        // A distance of 2 lies within the margin, so rejection is full at 1.
        assertEquals(1, rule.rejection(2, 42, 0, 0, 0, 0));
        // A distance of 6 lies past the reach of 5, so the rule no longer rejects.
        assertEquals(0, rule.rejection(6, 42, 0, 0, 0, 0));
        double mid = rule.rejection(4, 42, 3, 7, 0, 0);
        assertTrue(mid > 0 && mid < 1, "fades in the band: " + mid);
        // A zone reaching more than a chunk past its piece is refused with a decoding error.
        String error = decode("{\"structures\":\"#wover:avoid\",\"margin\":10,\"falloff\":8}").error().orElseThrow().message();
        assertTrue(error.contains("must be at most 16"), error);
        assertTrue(decode("{\"structures\":\"#wover:avoid\",\"shape\":\"star\"}").error().isPresent());
    }

    @Test
    void distancesAreMeasuredFromTheWallsAndFootprintsFollowThePlacement() {
        BoundingBox box = new BoundingBox(0, 0, 0, 9, 5, 9);
        // x 9 lies on the box's wall, giving 0; x 10 is one block past it, giving 1.
        assertEquals(0, NotInStructure.distance(box, 9, 4, 0, Shape.BOX));
        assertEquals(1, NotInStructure.distance(box, 10, 4, 0, Shape.BOX));
        assertEquals(2, NotInStructure.distance(box, 9, 4, 2, Shape.BOX));
        // With the ellipse shape the same point comes out near 0, within 0.06.
        assertEquals(0, NotInStructure.distance(box, 9, 4, 0, Shape.ELLIPSE), 0.06);
        assertTrue(NotInStructure.distance(box, 9, 9, 0, Shape.ELLIPSE) > 0);
        BoundingBox placed = NotInStructure.place(new StructurePlaceSettings().setRotation(Rotation.CLOCKWISE_90),
                new BlockPos(10, 64, 10), new BoundingBox(0, 0, 0, 2, 0, 4));
        assertEquals(new BoundingBox(6, 64, 10, 10, 64, 12), placed);
        // A reach of 16 around the origin touches chunks -1 to 1 on both axes, 9 chunks in all;
        // given chunk (1, 1), the set shrinks to 4.
        assertEquals(4, NotInStructure.referenceChunks(BlockPos.ZERO, 16, new ChunkPos(1, 1)).size());
        assertEquals(9, NotInStructure.referenceChunks(BlockPos.ZERO, 16, null).size());
    }
}
