/*
 * Runs the start once in datagen mode into a temporary directory and checks the JSON written for
 * the itemtest namespace. The setup keeps the namespace's output folder in a static field. Every
 * test reads its files through read and compares recipes, the registration order, item
 * definitions, a creative tab and an armor material with expected values. The run happens once for
 * the class, so the tests only read the output and never write to it.
 */
package de.seltavel.wover.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.seltavel.wover.ProgramStart;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.impl.datagen.FabricDataGenHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start's datagen run over the test content mod's namespace itemtest: its set, items, tab and armor material come out as data. */
class ItemDatagenTest {
    /**
     * Set by runDatagen before any test runs; read resolves its paths against this folder.
     */
    static Path data;

    @BeforeAll
    static void runDatagen() throws Exception {
        Path game = Files.createTempDirectory("wover-item-datagen");
        // The property is set before the boot so the start comes up in datagen mode.
        // FabricDataGenHelper.run then writes into generated, beneath the game directory.
        System.setProperty("fabric-api.datagen", "true");
        ProgramStart.boot(EnvType.SERVER, game);
        FabricDataGenHelper.run(game.resolve("generated"));
        data = game.resolve("generated/data/itemtest");
    }

    /**
     * Parses one generated file as a JSON object; a missing file makes Files.readString throw,
     * which fails the calling test.
     */
    static JsonObject read(String path) throws Exception {
        return JsonParser.parseString(Files.readString(data.resolve(path))).getAsJsonObject();
    }

    @Test
    void aBlockRecipeTemplateWritesItsRecipesFromTheBlockItIsMadeOf() throws Exception {
        // the set linked the stairs to its cube; the stairs template writes the crafting and the stonecutting recipe
        JsonObject stairs = read("recipe/basalt_stairs.json");
        assertEquals("minecraft:crafting_shaped", stairs.get("type").getAsString());
        // The three rows hold 1 + 2 + 3 = 6 blocks in a staircase, and the recipe yields a count
        // of 4.
        assertEquals("[\"#  \",\"## \",\"###\"]", stairs.get("pattern").toString());
        assertEquals("itemtest:basalt", stairs.getAsJsonObject("key").get("#").getAsString());
        assertEquals("{\"id\":\"itemtest:basalt_stairs\",\"count\":4}", stairs.get("result").toString());
        assertEquals("itemtest:basalt", read("recipe/basalt_stairs_from_stonecutting.json").get("ingredient").getAsString());
    }

    @Test
    void aWoodSetsBoatIsCraftedFromTheSetsPlanksWhichAreCraftedFromItsLogs() throws Exception {
        JsonObject boat = read("recipe/maple_boat.json");
        assertEquals("itemtest:maple_planks", boat.getAsJsonObject("key").get("#").getAsString());
        assertEquals("itemtest:maple_boat", boat.getAsJsonObject("result").get("id").getAsString());
        // The planks recipe takes the set's log tag as its single shapeless ingredient, so the
        // boat traces back through the planks to the logs.
        assertEquals("[\"#itemtest:maple_logs\"]", read("recipe/maple_planks.json").get("ingredients").toString());
    }

    /**
     * Each block comes before what is made of it: basalt before its stairs, and maple planks
     * before the boat. The items defined without blocks follow in the order defineBlocks adds
     * them.
     */
    @Test
    void aSetRegistersWhatItsBlocksAreMadeOfFirstAndItsItemsAfterThem() throws Exception {
        // the stairs were added before the cube they are made of
        assertEquals("[\"itemtest:basalt\",\"itemtest:basalt_stairs\",\"itemtest:maple_planks\",\"itemtest:maple_boat\",\"itemtest:honey_cake\",\"itemtest:blue_ball\",\"itemtest:wings\"]",
                read("wover/order.json").get("items").toString());
    }

    @Test
    void itemsTheirCreativeTabAndAnArmorMaterialAreWrittenAsFilesWithPlaceholdersForItemsOfModsNotLoaded() throws Exception {
        JsonObject ball = read("wover/item/blue_ball.json");
        assertEquals("wover:misc/ball", ball.get("kind").getAsString());
        // The ball mass of 3f given in code is written as a number in the item file's inputs and
        // reads back as 3.0.
        assertEquals(3.0, ball.getAsJsonObject("inputs").get("mass").getAsDouble());
        assertEquals("[\"itemtest:honey_cake\",\"itemtest:blue_ball\"]", read("wover/creative_tab/kitchen.json").get("items").toString());
        // The feather of the mod birds is written under its own id, birds:feather, although a
        // placeholder stood in for it while the data was generated.
        assertEquals("birds:feather", read("wover/item/wings.json").getAsJsonObject("inputs").get("repair_item").getAsString());
        JsonObject tin = read("wover/armor_material/tin.json");
        // tin.json carries the values of the TIN material registered in code: durability 9, and
        // its repair tag itemtest:tin_ingots written with a # prefix.
        assertEquals(9, tin.get("durability").getAsInt());
        assertEquals("#itemtest:tin_ingots", tin.get("repair_ingredient").getAsString());
    }
}
