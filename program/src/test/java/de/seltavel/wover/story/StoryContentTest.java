/*
 * Checks what the started server loaded from the test data pack: the NPC, screen, button, quest
 * and trade registries, add-on contributions merged into NPC definitions, the reload log,
 * reference validation and the codecs' refusal messages. Button placement is checked on hand-built
 * entries, without any registry. The last test checks block kinds and a block entity type
 * registered at start. The static helpers id, error and entry build tale identifiers, codec error
 * texts and placement entries. The other story tests also use id.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonPlacement;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.ButtonSlot;
import de.seltavel.wover.story.api.GiftRule;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcSpeechDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStage;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.SpeechLine;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableRegistry;
import de.seltavel.wover.story.impl.StoryChecks;
import de.seltavel.wover.story.impl.StoryValidation;

import java.util.List;
import java.util.Map;

import de.seltavel.wover.block.api.classify.Kind;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Story content loaded from the test data pack by the started server, and the rules it rests on. */
class StoryContentTest {
    /**
     * All test content lives in the tale namespace, so the tests name it by path alone, e.g.
     * id("miller") is tale:miller.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("tale", path);
    }

    @Test
    void npcsScreensButtonsQuestsTradesAndAddOnsLoad() {
        RegistryAccess access = StoryStart.server().registryAccess();
        // Counts the keys of the NPC registry as loaded, before any add-on merge: the pack holds
        // seven NPCs.
        assertEquals(7, access.lookupOrThrow(NpcRegistry.NPC_REGISTRY).keySet().size());
        assertTrue(access.lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY).getValue(id("miller_talk")).isRoot());
        assertEquals(2, access.lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY).keySet().size());
        // Stage order is the file's order. QuestProgression in the rules test relies on it: start
        // lands on grind, and advance moves to deliver.
        assertEquals(List.of("grind", "deliver"), access.lookupOrThrow(QuestRegistry.QUEST_REGISTRY).getValue(id("flour"))
                .stages().stream().map(QuestStage::id).toList());
        // Only the first offer of mill_goods is checked: its cost is three sticks.
        TradeTable.Offer offer = access.lookupOrThrow(TradeTableRegistry.TRADE_TABLE_REGISTRY).getValue(id("mill_goods")).offers().getFirst();
        assertEquals(Items.STICK, offer.cost().item());
        assertEquals(3, offer.cost().count());
        // the add-on speech: a negative order goes before the miller's own line, the others after it
        NpcDefinition miller = StoryExtensions.npcs(access).get(NpcRegistry.createKey(id("miller")));
        assertEquals(List.of("Mind the sacks.", "The stones are turning.", "Grain in, flour out."),
                miller.speech().idle().stream().map(l -> l.text().getString()).toList());
    }

    @Test
    void giftTradeRelationshipAndCompanionAddOnsShowInTheMergedApprentice() {
        RegistryAccess access = StoryStart.server().registryAccess();
        ResourceKey<NpcDefinition> apprentice = NpcRegistry.createKey(id("apprentice"));
        NpcDefinition merged = StoryExtensions.npcs(access).get(apprentice);
        // Gifts, trades and relationships that add-ons give the apprentice show only in the merged
        // definition from StoryExtensions.npcs, not in the raw registry entry.
        assertEquals(List.of("bread"), merged.gifts().stream().map(GiftRule::id).toList());
        assertEquals(List.of(id("mill_goods")), merged.trades().stream().map(r -> r.table().identifier()).toList());
        assertEquals(Map.of(NpcRegistry.createKey(id("miller")), 20), merged.relationship().npcs());
        // Asked for the miller's leaders, leadersOf finds exactly one Leader record: the
        // apprentice key with the number 6.
        assertEquals(List.of(new StoryExtensions.Leader(apprentice, 6)), StoryExtensions.leadersOf(access, NpcRegistry.createKey(id("miller"))));
    }

    @Test
    void anAddOnsMissingRequirementIsLoggedOnReload() {
        // logOf captures the log written while the reload runs. The whole log is passed as the
        // failure message, so a missing line shows what was logged instead.
        String log = ProgramStart.logOf(() -> StoryStart.server().reloadResources());
        assertTrue(log.contains("The add-on tale requires [lost_pack], which is not loaded"), log);
    }

    @Test
    void aReferenceToAMissingScreenIsReported() {
        // The predicate accepts every pair it is given. The one problem left names the file path,
        // the field and the missing screen.
        List<StoryValidation.Problem> problems = StoryValidation.check(StoryStart.server().registryAccess(), (registry, id) -> true);
        assertEquals(1, problems.size());
        assertEquals("data/tale/wover/npc/baker.json: introduction refers to the screen tale:baker_intro, which does not exist",
                problems.getFirst().message());
        // the content checks find nothing else wrong with the pack
        assertEquals(List.of(), StoryChecks.run(StoryChecks.input(StoryStart.server())));
    }

    /**
     * The ops come from the server's registry access, so codecs that name registry entries (such
     * as the speech entry's npc field) can resolve them. orElseThrow makes the helper fail when
     * the JSON unexpectedly parses.
     */
    static <T> String error(Codec<T> codec, String json) {
        RegistryOps<com.google.gson.JsonElement> ops = StoryStart.server().registryAccess().createSerializationContext(JsonOps.INSTANCE);
        return codec.parse(ops, JsonParser.parseString(json)).error().orElseThrow().message();
    }

    @Test
    void codecsRefuseContentThatCannotWork() {
        assertEquals("A screen needs at least one page", error(ScreenDefinition.CODEC, "{\"pages\": []}"));
        assertTrue(error(ButtonDefinition.CODEC, "{\"appears_on\": [], \"text\": \"x\", \"leads_to\": \"close\"}")
                .contains("A button needs at least one screen in appears_on"));
        // A buy count of 100 is refused, and the message has to mention the number.
        assertTrue(error(TradeTable.CODEC, "{\"offers\": [{\"buy\": {\"id\": \"minecraft:stick\", \"count\": 100}, \"sell\": {\"id\": \"minecraft:book\"}}]}")
                .contains("100"));
        assertEquals("A speech entry needs at least one line in idle, nothing_to_say or on", error(NpcSpeechDefinition.CODEC, "{\"npc\": \"tale:miller\"}"));
        // A speech line without text fails on the missing text field, even inside a list.
        assertTrue(error(SpeechLine.CODEC.listOf(), "[{}]").contains("text"));
    }

    /**
     * Wraps an entry with a tale id, so that assertEquals can compare entries the placement
     * methods return.
     */
    static ButtonPlacement.Entry entry(String id, ButtonSlot slot, int priority, boolean leaves) {
        return new ButtonPlacement.Entry(id(id), slot, priority, leaves);
    }

    @Test
    void buttonsArePlacedBySlotAndPriorityAndPagedWhenTheyDoNotFit() {
        var quest = entry("quest", ButtonSlot.QUEST, 5, false);
        var talk = entry("talk", ButtonSlot.SMALLTALK, 1, false);
        var info = entry("info", ButtonSlot.INFO, 9, false);
        var bye = entry("bye", ButtonSlot.CONTROL, 0, true);
        // With priorities bye 0, talk 1, quest 5 and info 9, the result follows slot order
        // (SMALLTALK, INFO, QUEST, CONTROL), not priority order.
        assertEquals(List.of(talk, info, quest, bye), ButtonPlacement.arrange(List.of(bye, quest, talk, info)));
        // three fit: the least weighty goes, but on a screen that cannot be closed the way out
        // stays and the least weighty question gives way
        assertEquals(List.of(talk, info, quest), ButtonPlacement.fit(List.of(bye, quest, talk, info), 3, true));
        // With false, the way out (bye, priority 0) stays and the lowest question, talk at
        // priority 1, is dropped.
        assertEquals(List.of(info, quest, bye), ButtonPlacement.fit(List.of(bye, quest, talk, info), 3, false));
        // With room for two, quest (priority 5) also goes, and info (priority 9) stays with bye.
        assertEquals(List.of(info, bye), ButtonPlacement.fit(List.of(bye, quest, talk, info), 2, false));
        // ten buttons on views of five: the first keeps room for MORE, the middle for MORE and BACK
        List<ButtonPlacement.Entry> many = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) many.add(entry("b" + i, ButtonSlot.INFO, i, false));
        ButtonPlacement.Layout layout = ButtonPlacement.layout(many, 5, true);
        // Views of five: the first view holds 4 buttons plus MORE, the middle 3 plus MORE and
        // BACK, the last 3 plus BACK. That accounts for all ten buttons.
        assertEquals(List.of(4, 3, 3), layout.views().stream().map(List::size).toList());
        assertTrue(layout.hasMore(0) && !layout.hasBack(0) && layout.hasBack(2) && !layout.hasMore(2));
        // capacity turns 240 into room for five buttons, the view size used above.
        assertEquals(5, ButtonPlacement.capacity(240));
    }

    @Test
    void theStoryBlockKindsAreRegisteredFromTheStart() {
        // Called only so the server is started; the registrations checked below exist only after
        // that.
        StoryStart.server();
        // the wunder.blocks entry point LibWoverStoryBlocks: the story's block kinds and the vessel's block entity
        assertTrue(Kind.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("\"wover:story/vessel\"")).isSuccess());
        assertTrue(Kind.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("\"wover:story/altar\"")).isSuccess());
        // Checks the vessel's block entity type by its id in the built-in registry.
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Identifier.fromNamespaceAndPath("wover", "story_vessel")));
    }
}
