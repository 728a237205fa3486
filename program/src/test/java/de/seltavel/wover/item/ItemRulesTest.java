/*
 * Parses small JSON snippets with the codecs of challenge points, challenge definitions and recipe
 * materials, and checks both the values they give and the errors they raise. parse and error wrap
 * the same codec call: parse returns the value or throws, and error returns the message of a
 * refused parse. Each codec test starts the server first, so registries and tags hold itemtest
 * content. The creative tab test needs no server; it works only on a key it creates and on the
 * file codec.
 */
package de.seltavel.wover.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.BlockStart;
import de.seltavel.wover.block.impl.classify.CreativeTabDefinitions;
import de.seltavel.wover.challenge.api.ChallengeDefinition;
import de.seltavel.wover.challenge.api.ChallengePoints;
import de.seltavel.wover.recipe.api.RecipeMaterial;
import de.seltavel.wover.tabs.api.CreativeTabKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The rules the item, challenge, recipe and tab jobs rest on. */
class ItemRulesTest {
    /**
     * getOrThrow turns a refused parse into an exception, so a snippet meant to be valid fails the
     * test loudly.
     */
    static <T> T parse(Codec<T> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    /**
     * If the JSON parses, the error is empty and orElseThrow throws, so each bare error call below
     * works as an assertion that its snippet is refused.
     */
    static <T> String error(Codec<T> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).error().orElseThrow().message();
    }

    @Test
    void aBlockScoresItsOwnPointsBeforeThoseOfItsTagsWhichCountInTheirListedOrder() {
        BlockStart.server();
        // bullseyes holds the target and slate, stones holds slate
        ChallengePoints points = parse(ChallengePoints.CODEC, "{\"#itemtest:bullseyes\": 2, \"#itemtest:stones\": 3, \"minecraft:target\": 10}");
        // The target's own entry, 10, wins over the tag bullseyes, which also holds the target.
        assertEquals(10, points.of(Blocks.TARGET.defaultBlockState()));
        // Slate is in both tags, and the first one listed, bullseyes, counts, so it scores 2
        // rather than 3.
        assertEquals(2, points.of(ItemJobsTest.block("slate").defaultBlockState()));
        // Stone is named by no entry and is in no listed tag, so it scores 0.
        assertEquals(0, points.of(Blocks.STONE.defaultBlockState()));
        assertTrue(error(ChallengePoints.CODEC, "{\"Not An Id\": 1}").contains("neither a block id nor a block tag"));
    }

    @Test
    void aChallengeLastsFiveSecondsToAnHourAndPaysTheTiersUpToItsScore() {
        BlockStart.server();
        // An empty object takes the default duration. 3600 seconds, an hour, is the longest
        // accepted. 4 falls below the five-second floor and 3601 is above the ceiling.
        assertEquals(ChallengeDefinition.DEFAULT_DURATION, parse(ChallengeDefinition.CODEC, "{}").duration());
        assertEquals(3600, parse(ChallengeDefinition.CODEC, "{\"duration\": 3600}").duration());
        error(ChallengeDefinition.CODEC, "{\"duration\": 4}");
        error(ChallengeDefinition.CODEC, "{\"duration\": 3601}");
        error(ChallengeDefinition.CODEC, "{\"plate_range\": 17}");
        ChallengeDefinition tiers = parse(ChallengeDefinition.CODEC, """
                {"tiers": [{"points": 100, "item": "minecraft:stick"}, {"points": 10, "item": "minecraft:book"},
                           {"points": 50, "item": "minecraft:vine", "count": 3}]}""");
        // reached returns the tiers up to the score by ascending points. With 60, the tiers of 10
        // and 50 are reached and 100 is not, though the file lists 100 first; a score of 9 reaches
        // none.
        assertEquals(List.of(10, 50), tiers.reached(60).stream().map(ChallengeDefinition.Tier::points).toList());
        assertEquals(List.of(), tiers.reached(9));
        // A tier worth 0 points is refused.
        error(ChallengeDefinition.CODEC, "{\"tiers\": [{\"points\": 0, \"item\": \"minecraft:stick\"}]}");
    }

    /** What a material hands its consumer: a tag, or items. */
    static List<Object> consumed(RecipeMaterial material) {
        // The consumer records a tag by its location and item likes as Items, so the list shows
        // which of the three apply overloads the material called.
        List<Object> got = new ArrayList<>();
        material.consume(new RecipeMaterial.Consumer() {
            public void apply(TagKey<Item> tag) {
                got.add(tag.location());
            }

            public void apply(ItemLike... items) {
                Arrays.stream(items).map(ItemLike::asItem).forEach(got::add);
            }

            public void apply(ItemStack... stacks) {
                got.addAll(Arrays.asList(stacks));
            }
        });
        return got;
    }

    @Test
    void aRecipeMaterialIsAnItemIdATagOrAListOfItemIds() {
        BlockStart.server();
        for (String json : List.of("\"minecraft:stick\"", "\"#minecraft:planks\"", "[\"minecraft:stick\",\"minecraft:book\"]")) {
            // Encoding the parsed material must give back the JSON it came from, so a single id
            // stays a string and a list stays an array.
            RecipeMaterial material = parse(RecipeMaterial.CODEC, json);
            // each form is written back as it was read
            assertEquals(JsonParser.parseString(json), RecipeMaterial.CODEC.encodeStart(JsonOps.INSTANCE, material).getOrThrow());
        }
        assertEquals(List.of(Items.STICK), consumed(parse(RecipeMaterial.CODEC, "\"minecraft:stick\"")));
        // The tag form hands over the tag itself, seen here as its location minecraft:planks, not
        // the items in it.
        assertEquals(List.of(Identifier.withDefaultNamespace("planks")), consumed(parse(RecipeMaterial.CODEC, "\"#minecraft:planks\"")));
        assertEquals(List.of(Items.STICK, Items.BOOK), consumed(parse(RecipeMaterial.CODEC, "[\"minecraft:stick\",\"minecraft:book\"]")));
        // An id with spaces and capitals is refused.
        error(RecipeMaterial.CODEC, "\"Not An Id\"");
    }

    @Test
    void aCreativeTabKeepsItsItemsInOrderOnceAndCannotBothListThemAndShowTheWholeNamespace() {
        CreativeTabKey tab = CreativeTabKey.create(Identifier.fromNamespaceAndPath("itemtest", "rules"), Identifier.withDefaultNamespace("stick"), "Rules");
        tab.add(Identifier.withDefaultNamespace("book"));
        tab.add(Identifier.withDefaultNamespace("stick"));
        tab.add(Identifier.withDefaultNamespace("book"));
        // The book was added twice but appears once, at its first place, so the file lists book
        // before stick.
        JsonElement file = CreativeTabDefinitions.File.CODEC.encodeStart(JsonOps.INSTANCE, CreativeTabDefinitions.File.of(tab)).getOrThrow();
        assertEquals("[\"minecraft:book\",\"minecraft:stick\"]", file.getAsJsonObject().get("items").toString());
        // After the tab is set to show its whole namespace, building its file throws
        // IllegalStateException, because it also lists items.
        tab.everyItemOfNamespace();
        assertThrows(IllegalStateException.class, () -> CreativeTabDefinitions.File.of(tab));
    }
}
