/*
 * Tests the program's codecs by encoding to and decoding from Gson JSON through JsonOps. It covers
 * registry references and the recording of unknown ids inside a missing-references scope. It also
 * covers vanilla constants encoded by name against custom sound types encoded by their fields,
 * value comparison with CodecValues.same, and lowercase enums with array codecs. Bootstrap runs
 * once before all tests so that the vanilla registries and constants exist.
 */
package de.seltavel.wover.core.api.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WoverCodecsTest {
    /**
     * NORTH_EAST checks that the enum codec lowercases names and keeps the underscore.
     */
    enum Facing {NORTH_EAST, SOUTH}

    @BeforeAll
    static void boot() {
        Bootstrap.bootStrap();
    }

    static <T> JsonElement encode(Codec<T> codec, T value) {
        // getOrThrow turns a codec error into an exception, so a failed encode or decode fails the
        // test at once.
        return codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
    }

    static <T> T decode(Codec<T> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void referencesRoundTripAndUnknownOnesAreCollected() {
        assertEquals("\"minecraft:stone\"", encode(WoverCodecs.BLOCK, Blocks.STONE).toString());
        assertSame(Blocks.STONE, decode(WoverCodecs.BLOCK, "\"minecraft:stone\""));
        MissingReferences.Found found = MissingReferences.collector();
        MissingReferences.collect(found, () -> {
            // An unknown block id fails to parse, and because this runs inside the collect scope,
            // the id is recorded in found.
            assertTrue(WoverCodecs.BLOCK.parse(JsonOps.INSTANCE, JsonParser.parseString("\"minecraft:nope\"")).error().isPresent());
            // A lazy item decodes, and fails and is recorded only when used.
            ItemLike lazy = decode(WoverCodecs.ITEM_LIKE, "\"wover:ghost\"");
            assertThrows(IllegalStateException.class, lazy::asItem);
            return null;
        });
        assertEquals(Set.of(Identifier.parse("minecraft:nope")), found.blocks());
        assertEquals(Set.of(Identifier.parse("wover:ghost")), found.items());
        // Outside a scope nothing is recorded.
        WoverCodecs.BLOCK.parse(JsonOps.INSTANCE, JsonParser.parseString("\"minecraft:other\""));
        // Still one entry: minecraft:other was parsed outside the scope and so was not added.
        assertEquals(1, found.blocks().size());
    }

    @Test
    void vanillaConstantsGoByNameAndCustomSoundsByTheirFields() {
        assertEquals("\"stone\"", encode(WoverCodecs.SOUND_TYPE, SoundType.STONE).toString());
        assertSame(MapColor.STONE, decode(WoverCodecs.MAP_COLOR, "\"stone\""));
        // A custom sound type with volume 0.5 and pitch 2 has no vanilla name, so it encodes as a
        // JSON object of its fields and decodes to a new instance with the same values.
        SoundType custom = new SoundType(0.5F, 2F, SoundEvents.STONE_BREAK, SoundEvents.STONE_STEP, SoundEvents.STONE_PLACE, SoundEvents.STONE_HIT, SoundEvents.STONE_FALL);
        JsonElement json = encode(WoverCodecs.SOUND_TYPE, custom);
        assertTrue(json.isJsonObject());
        SoundType back = decode(WoverCodecs.SOUND_TYPE, json.toString());
        assertNotSame(custom, back);
        assertTrue(CodecValues.same(custom, back));
        assertFalse(CodecValues.same(custom, SoundType.STONE));
        // Sets compare regardless of order, while lists compare in order, as the next line shows.
        assertTrue(CodecValues.same(Set.of(List.of(1), List.of(2)), Set.of(List.of(2), List.of(1))));
        assertFalse(CodecValues.same(List.of(1, 2), List.of(2, 1)));
        // Two elements matching one and the same element leave the other unmatched.
        assertFalse(CodecValues.same(Set.of(Blocks.MAGMA_BLOCK, Items.MAGMA_BLOCK), List.of(Items.MAGMA_BLOCK, Items.BOOK)));
    }

    @Test
    void enumsAreLowercaseAndArraysAreLists() {
        Codec<Facing> facing = WoverCodecs.enumOf(Facing.class);
        assertEquals("\"north_east\"", encode(facing, Facing.NORTH_EAST).toString());
        // Upper-case input is refused, and the error message lists the accepted lowercase names.
        String error = facing.parse(JsonOps.INSTANCE, JsonParser.parseString("\"NORTH_EAST\"")).error().orElseThrow().message();
        assertTrue(error.contains("expected one of [north_east, south]"), error);
        // The array codec keeps the JSON order, so the array holds south first and then
        // north_east.
        Facing[] both = decode(WoverCodecs.array(facing, Facing[]::new), "[\"south\",\"north_east\"]");
        assertEquals(List.of(Facing.SOUTH, Facing.NORTH_EAST), List.of(both));
    }
}
