/*
 * Decodes definition conditions from JSON with DefinitionCondition.CODEC and tests them against a
 * probe. The probe is set by ConditionEnvironment.use from a set of loaded mods and a
 * dev-environment flag. The probe is reset after each test so that a chosen environment does not
 * carry over into later tests. The second test writes a temporary config file and checks config
 * conditions that name their key by a dotted path.
 */
package de.seltavel.wover.core.impl.condition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefinitionConditionTest {
    static DefinitionCondition decode(String json) {
        return DefinitionCondition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @AfterEach
    void reset() {
        ConditionEnvironment.reset();
    }

    @Test
    void decodedConditionsAskTheProbe() {
        // all_of needs create loaded and no dev environment: true for {create} without dev, false
        // when dev is true, and false when create is missing.
        DefinitionCondition c = decode("{\"type\":\"wover:all_of\",\"conditions\":[{\"type\":\"wover:mods_loaded\",\"values\":[\"create\"]},"
                + "{\"type\":\"wover:not\",\"condition\":{\"type\":\"wover:dev_environment\"}}]}");
        ConditionEnvironment.use(ConditionEnvironment.only(Set.of("create"), false));
        assertTrue(c.test());
        ConditionEnvironment.use(ConditionEnvironment.only(Set.of("create"), true));
        assertFalse(c.test());
        ConditionEnvironment.use(ConditionEnvironment.only(Set.of(), false));
        assertFalse(c.test());
        // An any_of with an empty list of conditions tests false.
        assertFalse(decode("{\"type\":\"wover:any_of\",\"conditions\":[]}").test());
        assertTrue(decode("{\"type\":\"wover:always\"}").test());
        // An unknown condition type fails to decode, so the error is present.
        assertTrue(DefinitionCondition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"type\":\"wover:sometimes\"}")).error().isPresent());
    }

    @Test
    void configConditionReadsTheModsConfigFile() throws Exception {
        // The file goes to the config directory under wover-test/server.json, matching the mod
        // wover-test and the file server that the conditions name.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("wover-test").resolve("server.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"story\":{\"feeling_particles\":false,\"mode\":\"respawn\"}}");
        try {
            // The key story.feeling_particles walks into the story object, and its stored false
            // matches the wanted value.
            assertTrue(decode("{\"type\":\"wover:config\",\"mod\":\"wover-test\",\"file\":\"server\",\"key\":\"story.feeling_particles\",\"value\":false}").test());
            assertTrue(decode("{\"type\":\"wover:config\",\"mod\":\"wover-test\",\"file\":\"server\",\"key\":\"story.mode\",\"value\":\"respawn\"}").test());
            // With no value given and the key missing from the file, the condition tests false.
            assertFalse(decode("{\"type\":\"wover:config\",\"mod\":\"wover-test\",\"file\":\"server\",\"key\":\"story.missing\"}").test());
        } finally {
            // The file is deleted first so that its directory is empty when it is removed; the
            // finally block runs this even when an assertion fails.
            Files.delete(file);
            Files.delete(file.getParent());
        }
    }
}
