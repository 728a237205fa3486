/*
 * Checks PortalScale in two ways: parse reads plain numbers and "a:b" ratios into a factor, and
 * the codec writes whole factors back as JSON numbers and other ratios as text. Both accept only
 * positive finite values.
 */
package de.seltavel.wover.portal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class PortalScaleTest {
    @Test
    void parsesNumbersAndRatios() {
        // A ratio "1:8" gives the factor 1 / 8 = 0.125.
        assertEquals(0.125, PortalScale.parse("1:8").getOrThrow().factor());
        // Surrounding spaces are trimmed, and a plain number is taken as the factor itself.
        assertEquals(0.5, PortalScale.parse(" 0.5 ").getOrThrow().factor());
        // The inverse swaps the two parts, so 1:8 becomes the record (8, 1), a factor of 8.
        assertEquals(new PortalScale(8, 1), PortalScale.parse("1:8").getOrThrow().inverse());
        assertTrue(PortalScale.parse("1:2:3").error().isPresent());
        assertTrue(PortalScale.parse("eight").error().orElseThrow().message().contains("is not a scale"));
        assertTrue(PortalScale.parse("0:1").error().orElseThrow().message().contains("positive numbers"));
        // of() refuses NaN even though it is a double.
        assertTrue(PortalScale.of(Double.NaN).error().isPresent());
    }

    @Test
    void codecWritesWholeFactorsAsNumbersAndRatiosAsText() {
        // (8, 1) is a whole factor and is written as the number 8.0, while (1, 8) stays as the
        // text "1:8".
        assertEquals(new JsonPrimitive(8.0), PortalScale.CODEC.encodeStart(JsonOps.INSTANCE, new PortalScale(8, 1)).getOrThrow());
        assertEquals(new JsonPrimitive("1:8"), PortalScale.CODEC.encodeStart(JsonOps.INSTANCE, new PortalScale(1, 8)).getOrThrow());
        assertEquals(new PortalScale(1, 8), PortalScale.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("\"1:8\"")).getOrThrow());
        // A negative number is refused by the codec, just as by parse.
        assertTrue(PortalScale.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("-2")).error().isPresent());
    }
}
