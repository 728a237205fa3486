/*
 * Checks how definition files are read and resolved, and how the definition digest is built. JSON
 * is written with single quotes and parsed with Gson. readError takes the message the block
 * definition codec gives for a bad file, while resolve reads a good file and passes its
 * classification and factory to the Resolver under one fixed id. Every test except the digest one
 * first calls BlockStart.server(), so the program's content is in place before any codec or
 * resolver runs.
 */
package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.api.classify.MissingInputException;
import de.seltavel.wover.block.api.classify.SealedValueException;
import de.seltavel.wover.block.impl.classify.BlockDefinitionFile;
import de.seltavel.wover.block.impl.classify.ResolvedBlock;
import de.seltavel.wover.block.impl.classify.Resolver;
import de.seltavel.wover.block.impl.classify.TintTrait;
import de.seltavel.wover.block.impl.join.DefinitionDigest;
import de.seltavel.wover.villager.impl.VillagerProfessionDefinitionFile;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules the block jobs rest on: reading definition files, the sealed property pipeline, the definition digest. */
class BlockRulesTest {
    /**
     * Every block built by resolve gets this identifier.
     */
    static final Identifier ID = Identifier.fromNamespaceAndPath("blocktest", "probe");

    /**
     * Turns every single quote into a double quote, so JSON fits in Java literals without escapes;
     * an apostrophe inside a value would be turned too.
     */
    static JsonElement json(String text) {
        return JsonParser.parseString(text.replace('\'', '"'));
    }

    static String readError(String file) {
        // error().orElseThrow() throws when the file reads without error, so a case expected to
        // fail cannot pass on an absent message.
        return BlockDefinitionFile.CODEC.parse(JsonOps.INSTANCE, json(file)).error().orElseThrow().message();
    }

    static ResolvedBlock resolve(String file) {
        // getOrThrow stops a bad file at reading, so it never reaches the Resolver.
        BlockDefinitionFile read = BlockDefinitionFile.CODEC.parse(JsonOps.INSTANCE, json(file)).getOrThrow();
        return Resolver.resolve(ID, read.classification(), read.factory());
    }

    @Test
    void aDefinitionFileIsRefusedWithTheFieldThatIsWrong() {
        // Only the first call to BlockStart.server() starts the program; later calls get the
        // cached server.
        BlockStart.server();
        assertTrue(readError("{'kind': 'wover:structural/cube'}").contains("missing field 'material'"));
        // 'cubes' is not a known kind, and the error message begins with the field path "kind: ".
        assertTrue(readError("{'kind': 'wover:structural/cubes', 'material': 'wover:stone'}").startsWith("kind: "));
        // A misnamed input fails at reading, while a missing inputs map only fails in resolve (see
        // the next test).
        assertTrue(readError("{'kind': 'wover:structural/stairs', 'material': 'wover:stone', 'inputs': {'steps': 'minecraft:stone'}}")
                .contains("has no input 'steps'"));
        assertTrue(readError("{'kind': 'wover:structural/cube', 'material': 'wover:stone', 'item': 'some'}").startsWith("item: "));
        assertTrue(VillagerProfessionDefinitionFile.CODEC.parse(JsonOps.INSTANCE,
                json("{'workstation': 'minecraft:stone', 'trades': {'6': 'a:b'}}")).error().isPresent());
        // The six hex digits become the low 24 bits and FF is set as the alpha byte, giving
        // 0xFF660093.
        assertEquals(0xFF660093, TintTrait.COLOR_CODEC.parse(JsonOps.INSTANCE, json("'#660093'")).getOrThrow());
        assertTrue(TintTrait.COLOR_CODEC.parse(JsonOps.INSTANCE, json("'#66009'")).error().isPresent());
        // A key with a space and capitals fails at reading, unlike the well-formed 'wood_type',
        // which only fails in resolve.
        assertTrue(readError("{'kind': 'wover:structural/cube', 'material': 'wover:stone', 'overrides': {'Wood Type': 'oak'}}")
                .contains("Invalid value key 'Wood Type'"));
        assertTrue(readError("{'kind': 'wover:structural/cube', 'material': 'wover:stone', 'traits': [{'type': 'wover:tint', 'item': false, "
                + "'palette': {'colors': [1], 'mode': 'SUM', 'min_saturation': 0}}]}").contains("Unknown palette mode: SUM"));
        assertTrue(readError("{'kind': 'wover:structural/cube', 'material': 'wover:stone', 'traits': [{'type': 'wover:pottable', "
                + "'texture': 'a:b', 'model': 'a:c'}]}").contains("not both"));
    }

    @Test
    void aKindsBlockTakesTheBehaviourItsKindGivesIt() {
        BlockStart.server();
        // a button has no collision, like the game's buttons
        BlockState button = resolve("{'kind': 'wover:redstone/button', 'material': 'wover:stone', 'inputs': {'base': 'minecraft:stone'}}")
                .createBlock().defaultBlockState();
        assertTrue(button.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty());
        // a vine lit at its bottom only, whose blocks have no segments, gives its light
        BlockState vine = resolve("{'kind': 'wover:plant/vine', 'material': 'wover:plant', 'inputs': {'light': 10, 'only_bottom_lit': true}}")
                .createBlock().defaultBlockState();
        assertEquals(10, vine.getLightEmission());
    }

    @Test
    void thePropertyPipelineRefusesASecondWriterAnUnreadOverrideAndMissingInputs() {
        BlockStart.server();
        // the wood cube's kind already decides that it burns
        var sealed = assertThrows(SealedValueException.class, () -> resolve(
                "{'kind': 'wover:structural/cube', 'material': 'wover:wood', 'traits': [{'type': 'wover:flammable', 'burn': 1, 'spread': 1}]}"));
        // The failure message shows firstSource, so a changed source text is visible at once.
        assertTrue(sealed.firstSource.startsWith("kind wover:structural/cube"), sealed.firstSource);
        assertEquals("trait wover:flammable", sealed.secondSource);
        // Here the whole inputs map is absent, so the file reads and the Resolver throws.
        assertThrows(MissingInputException.class, () -> resolve("{'kind': 'wover:structural/stairs', 'material': 'wover:stone'}"));
        var unread = assertThrows(IllegalArgumentException.class, () -> resolve(
                "{'kind': 'wover:structural/cube', 'material': 'wover:stone', 'overrides': {'wood_type': 'oak'}}"));
        // A well-formed override that no stage reads is refused by the Resolver with "does not
        // consume".
        assertTrue(unread.getMessage().contains("does not consume"), unread.getMessage());
    }

    @Test
    void theDigestIgnoresKeyOrderAndNamesTheDifferingDefinition() {
        // No server is needed here, because the digest is computed from the map alone.
        DefinitionDigest server = DefinitionDigest.of(Map.of(
                "block:a:x", json("{'kind': 'k', 'material': 'm'}"), "block:a:y", json("{'kind': 'k'}")));
        DefinitionDigest reordered = DefinitionDigest.of(Map.of(
                "block:a:y", json("{'kind': 'k'}"), "block:a:x", json("{'material': 'm', 'kind': 'k'}")));
        DefinitionDigest other = DefinitionDigest.of(Map.of(
                "block:a:x", json("{'kind': 'k', 'material': 'n'}"), "block:a:z", json("{'kind': 'k'}")));
        // The maps list entries in a different order, and x's object lists its fields in a
        // different order, yet the hashes match.
        assertEquals(server.hash(), reordered.hash());
        assertNotEquals(server.hash(), other.hash());
        // With server and other: y is only in server, z only in other, and x is in both with
        // different material, matching the order of the asserted string.
        var diff = DefinitionDigest.Diff.of(server.idHashes(), other.idHashes());
        assertEquals("[block:a:y] [block:a:z] [block:a:x]", diff.onlyServer() + " " + diff.onlyClient() + " " + diff.differing());
    }
}
