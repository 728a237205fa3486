/*
 * Runs Start once in game-test mode on the gametest pack folder, with the sample mod's config
 * directory deleted first, so the run is a first start. Standard error is captured as the log, and
 * the runner's results map is copied. Each test then checks the message recorded for one
 * ExampleGameTests method, or that none was recorded.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.fabric.impl.gametest.FabricGameTestRunner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start's game test run on the game-test pack (example/gametest), on a first start (no config yet): each of the
 * sample mod's game tests passes on the good content and reports the fault planted for its sweep, and each runs once.
 */
class GameTestsTest {
    private static Map<String, String> results;
    private static String log;

    @BeforeAll
    static void run() throws Exception {
        // Deleting the config means ExampleMod writes features.json only while the server starts,
        // after the definitions were read, so the lamp bricks are expected to be missing.
        Path config = Path.of("run/config", ExampleBlocks.C.modId);
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                // Reverse order puts each file before its parent directory, so every directory is
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        PrintStream err = System.err;
        var out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            Start.main(new String[] {"gametest", "gametest"});
        } finally {
            // Restored in finally, so a failing run does not leave standard error redirected for
            // later tests.
            System.setErr(err);
        }
        log = out.toString();
        // A copy of RESULTS taken right after the run.
        results = new HashMap<>(FabricGameTestRunner.RESULTS);
    }

    @Test
    void eachGameTestRunsOnce() {
        // Splitting with limit -1 keeps trailing pieces, so the count of pieces minus one is how
        // often the summary occurs; it must occur exactly once. Its six failures are the six tests
        // checked with failsWith below.
        assertEquals(1, log.split("9 game tests ran, 6 failed", -1).length - 1, log);
    }

    private static void failsWith(String test, String title, String... problems) {
        // Builds the expected message: the title, the problem count, then each problem on its own
        // indented line, looked up under the test's class-qualified name.
        assertEquals(title + ": " + problems.length + " problem(s)\n  " + String.join("\n  ", problems), results.get("ExampleGameTests." + test));
    }

    @Test
    void theShadeFlagDoesNotRoundTrip() {
        // The shade codec reads a whole percent as a fraction and writes the fraction back
        // rounded, so a 50 percent shade reads as 0.5 and is written back as 1.
        failsWith("classificationsRoundTrip", "Classification codecs", "example_gametest:shaded_tiles flag wover_example:shade: "
                + "Flag[wover_example:shade] decoded to Flag[wover_example:shade] (json {\"type\":\"wover_example:shade\",\"percent\":1})");
    }

    @Test
    void theLampBricksThatTheConfigEnablesAfterLoadingAreMissing() {
        failsWith("definitionsLoadAsTheirConditionsSay", "Definition conditions", "block example_gametest:lamp_bricks is not registered, though the condition of "
                + Path.of("target/classes/data/example_gametest/wover/block/lamp_bricks.json").toAbsolutePath().toUri() + " holds");
    }

    @Test
    void theReedTuftRecipeNeverWinsItsGrid() {
        failsWith("craftingRecipesAreReachable", "Crafting conflicts", "example_gametest:reed_tuft (-> 1x example_gametest:reed_tuft) is never crafted: "
                + "e.g. [minecraft:bone_meal, minecraft:vine, _ / _, _, _ / _, _, _] makes example_gametest:meadow_bell (-> 1x example_gametest:meadow_bell)");
    }

    @Test
    void theShadedTilesHaveNoRecipe() {
        failsWith("everyItemHasARecipe", "Recipe coverage", "example_gametest:shaded_tiles");
    }

    @Test
    void theReedTuftIsMissingFromTheWashedAwayTag() {
        failsWith("plantsAreTaggedByTheirShape", "Washed away by fluids",
                "example_gametest:reed_tuft has no collision shape but is not in #minecraft:washed_away_by_fluids");
    }

    @Test
    void waterWashesTheTaggedPlantAway() {
        assertNull(results.get("ExampleGameTests.waterWashesTaggedPlantsAway"));
    }

    @Test
    void theOldPostTemplateIsOutdated() {
        failsWith("templatesAreCurrent", "Structure templates", "example_gametest:old_post is at data version 3465, not 4440");
    }

    @Test
    void theCookeryPackIsLeftOutWithoutTheCookeryMod() {
        assertNull(results.get("ExampleGameTests.optionalPacksOfMissingModsAreLeftOut"));
    }
}
