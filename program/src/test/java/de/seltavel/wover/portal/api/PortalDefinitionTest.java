/*
 * Checks the validation messages of PortalDefinition.CODEC. Each case decodes a minimal valid
 * definition with a few top-level fields overlaid, and then compares the error text exactly or by
 * its opening. The registry ops are built over the built-in registries, so block ids resolve
 * without starting a server.
 */
package de.seltavel.wover.portal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;

import org.junit.jupiter.api.Test;

class PortalDefinitionTest {
    /**
     * This is the smallest definition the tests treat as valid: vertical, obsidian frame and
     * portal block, one fire ignition, and the nether as the destination.
     */
    static final String BASE = "{\"orientation\":\"vertical\",\"frame\":\"minecraft:obsidian\",\"portal_block\":\"minecraft:obsidian\","
            + "\"ignition\":[{\"type\":\"wover:fire\"}],\"destination\":{\"dimension\":\"minecraft:the_nether\"}}";

    /** The base definition with the fields given as JSON replaced or added. */
    static DataResult<PortalDefinition> decode(String fields) {
        JsonObject json = JsonParser.parseString(BASE).getAsJsonObject();
        // JsonObject.add replaces a key that is already present, so the overlay swaps whole
        // top-level values; a nested object such as destination must therefore restate all of its
        // fields, as the link case does with its dimension.
        JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        return PortalDefinition.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)), json);
    }

    static String error(String fields) {
        // orElseThrow fails the test whenever the definition decodes without an error.
        return decode(fields).error().orElseThrow().message();
    }

    @Test
    void definitionsWhosePartsDoNotFitAreRefused() {
        // "{}" adds nothing, so this is the base itself, and the size and cooldown it omits come
        // back as their defaults.
        PortalDefinition plain = decode("{}").getOrThrow();
        assertEquals(PortalSize.DEFAULT, plain.sizeOrDefault());
        assertEquals(PortalDefinition.DEFAULT_COOLDOWN, plain.cooldown());
        assertEquals("A portal needs at least one ignition", error("{\"ignition\":[]}"));
        assertTrue(error("{\"size\":{},\"shape\":[\"111\",\"101\",\"111\"]}").startsWith("A portal has either a size"));
        assertEquals("The shape has a K cell, so the portal needs a keystone", error("{\"shape\":[\"1K1\",\"101\",\"111\"]}"));
        assertEquals("The portal has a keystone, but it has no fixed shape with a K cell", error("{\"keystone\":\"minecraft:stone\"}"));
        // Two K cells are refused by the keystone ignition, even though a keystone is given.
        assertEquals("wover:keystone ignition needs a fixed shape with exactly one K cell",
                error("{\"shape\":[\"1K1\",\"101\",\"1K1\"],\"keystone\":\"minecraft:stone\",\"ignition\":[{\"type\":\"wover:keystone\"}]}"));
        assertTrue(error("{\"destination\":{\"dimension\":\"minecraft:the_nether\",\"link\":[{\"type\":\"wover:known_location\"}]}}")
                .startsWith("wover:known_location needs at least one of"));
        // The minimal width 5 exceeds the maximal width 4, so the range is refused although the
        // heights 3 and 21 are in order.
        assertTrue(error("{\"size\":{\"min\":[5,3],\"max\":[4,21]}}").startsWith("The minimal size [5, 3] is larger"));
    }
}
