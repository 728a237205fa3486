/*
 * Checks how GroundProfile shapes the ground skirt between a raised platform and the surrounding
 * ground, and how BankProfile and GroundDensity.term grade the ground near water. Profiles come
 * from GroundProfile.CODEC or the BankProfile constructor.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class GroundProfileTest {
    static GroundProfile decode(String json) {
        return GroundProfile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void theSkirtRunsFromThePlatformToTheGroundWithinItsReach() {
        GroundProfile p = decode("{\"flat\": 2, \"reach\": {\"min\": 1, \"max\": 6}, \"slope\": 1, \"roughness\": 0}");
        // The widest skirt is flat 2 plus reach.max 6.
        assertEquals(8.0, p.maxReach());
        // a height of 3 needs a skirt of 3; a height of 20 is capped at reach.max
        assertEquals(5.0, p.reachFor(3));
        assertEquals(8.0, p.reachFor(20));
        assertEquals(70, p.surfaceY(70, 60, 1.5, 8, 0));
        assertEquals(60, p.surfaceY(70, 60, 8.5, 8, 0));
        int previous = 70;
        // Across the skirt the surface must never rise and never drop below the ground at 60.
        for (double d = 2; d <= 8; d += 0.5) {
            int y = p.surfaceY(70, 60, d, 8, 0);
            assertTrue(y <= previous && y >= 60, "at " + d);
            previous = y;
        }
        // A reach whose min is above its max is refused, and the error names reach.min.
        assertTrue(GroundProfile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"reach\": {\"min\": 5, \"max\": 2}}"))
                .error().orElseThrow().message().contains("reach.min"));
    }

    @Test
    void banksGradeOnlyWithinTheirReach() {
        BankProfile banks = new BankProfile(1, 4, 0);
        // the flat strip starts past the bed: bank level 64 (one above the water at 63) up to 2 blocks off the edge
        assertEquals(64, banks.target(63.0, 70, 1.5, 1.0, 0));
        assertEquals(1.0, banks.weight(63.0, 70, 1.5, 1.0));
        // Past the bank's reach target returns Integer.MIN_VALUE, meaning no target there.
        assertEquals(Integer.MIN_VALUE, banks.target(63.0, 70, 6.5, 1.0, 0));
        assertEquals(0.0, GroundDensity.term(1.0, 64, 60, 70, 75));
        // The term is zero far above, positive below the bank level 64 and negative above it.
        assertTrue(GroundDensity.term(1.0, 64, 60, 70, 61) > 0 && GroundDensity.term(1.0, 64, 60, 70, 67) < 0);
    }
}
