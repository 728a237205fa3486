/*
 * Runs the start in datagen mode into target/run-datagen and checks that a provider named Portals
 * ran. It then compares the generated gate.json field by field with the hand-written copy in the
 * test resources pack.
 */
package de.seltavel.wover.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.seltavel.wover.ProgramStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.impl.datagen.FabricDataGenHelper;

import org.junit.jupiter.api.Test;

/** The start's datagen mode: the portal provider of the test content mod writes its portal. */
class PortalDatagenTest {
    @Test
    void thePortalProviderWritesThePortalsJson() throws Exception {
        System.setProperty("fabric-api.datagen", "true");
        // The path is fixed and relative to the working directory, so every run writes into the
        // same folder.
        ProgramStart.boot(EnvType.SERVER, Path.of("target/run-datagen"));
        Path output = Path.of("target/run-datagen/generated");
        List<String> ran = FabricDataGenHelper.run(output);
        // run returns the names of the providers that ran; Portals among them shows that the test
        // content mod's portal provider took part.
        assertTrue(ran.contains("Portals"), ran.toString());

        JsonObject gate = JsonParser.parseString(Files.readString(output.resolve("data/portaltest/wover/portal/gate.json"))).getAsJsonObject();
        JsonObject pack = JsonParser.parseString(Files.readString(Path.of("src/test/resources/portal-pack/data/portaltest/wover/portal/gate.json"))).getAsJsonObject();
        // what the builder made is what the test pack says by hand
        for (String field : List.of("orientation", "portal_block", "shape", "ignition")) {
            assertEquals(pack.get(field), gate.get(field), field);
        }
        // The destination is checked by its dimension alone, which must be the Nether.
        assertEquals("minecraft:the_nether", gate.getAsJsonObject("destination").get("dimension").getAsString());
    }
}
