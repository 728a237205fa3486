/*
 * Runs the data generator once on a booted server side and checks the files it writes: a block
 * definition with its overrides, a profession naming a block, the registration order, tags, a loot
 * table and an override audit report. All tests read from the one output folder that is filled
 * before any of them runs.
 */
package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.seltavel.wover.ProgramStart;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.impl.datagen.FabricDataGenHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start's datagen run over the test content mod: its blocks and profession defined in code come out as data. */
class BlockDatagenTest {
    /**
     * Static so the once-per-class setup can fill them; data is the data folder inside generated.
     */
    static Path data;
    static Path generated;

    @BeforeAll
    static void runDatagen() throws Exception {
        // A fresh temporary folder each run, so files left by an earlier run cannot make an
        // assertion pass.
        Path game = Files.createTempDirectory("wover-datagen");
        // Set before the boot, so it is already in place while the main entry points run.
        System.setProperty("fabric-api.datagen", "true");
        ProgramStart.boot(EnvType.SERVER, game);
        generated = game.resolve("generated");
        FabricDataGenHelper.run(generated);
        data = generated.resolve("data");
    }

    static String read(String path) throws Exception {
        return Files.readString(data.resolve(path));
    }

    @Test
    void codeDefinitionsAreWrittenAsDefinitionFilesInRegistrationOrder() throws Exception {
        JsonObject marble = JsonParser.parseString(read("blocktest/wover/block/marble.json")).getAsJsonObject();
        assertEquals("wover:structural/cube", marble.get("kind").getAsString());
        assertEquals("wover:stone", marble.get("material").getAsString());
        assertTrue(marble.getAsJsonObject("overrides").has("strength"), marble.toString());
        assertTrue(read("blocktest/wover/villager_profession/sculptor.json").contains("blocktest:marble"));
        // Compared as Gson's compact text of the array, so both the entries and their order must
        // match exactly.
        assertEquals("[\"blocktest:marble\",\"blocktest:granite_tiles\",\"blocktest:basalt_bricks\"]",
                JsonParser.parseString(read("blocktest/wover/order.json")).getAsJsonObject().get("items").toString());
    }

    @Test
    void traitsAndKindsGiveTagsAndLootTables() throws Exception {
        assertTrue(read("minecraft/tags/block/mineable/pickaxe.json").contains("blocktest:granite_tiles"));
        assertTrue(read("blocktest/loot_table/blocks/basalt_bricks.json").contains("blocktest:basalt_bricks"));
        // the profession's job site is one a villager may take
        assertTrue(read("minecraft/tags/point_of_interest_type/acquirable_job_site.json").contains("blocktest:sculptor"));
    }

    @Test
    void theOverrideAuditProposesAnOverrideSharedByThreeBlocks() throws Exception {
        String audit = Files.readString(generated.resolve("wover_override_audit.md"));
        // The whole report is the failure message, so a mismatch shows what was written.
        assertTrue(audit.contains("3 overrides in 1 groups"), audit);
        assertTrue(audit.contains("blocktest:granite_tiles"), audit);
    }
}
