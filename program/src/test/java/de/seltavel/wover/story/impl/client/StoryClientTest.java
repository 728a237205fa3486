/*
 * Drives the story's client through ClientRun's shared client, server and player: commands run on
 * its server, payloads are sent straight to the client, and the texts, models or labels of a
 * rendered frame are checked. join runs once to get the client and spawn the miller, and noScreen
 * closes any screen before each test so one left open does not carry over. The tests share the
 * server, the player and the miller, so several first reset what they depend on, such as the flour
 * quest's progress or the miller's relationship value.
 */
package de.seltavel.wover.story.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.client.ClientRun;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.ItemToasts;
import de.seltavel.wover.story.impl.NpcHeads;
import de.seltavel.wover.story.impl.QuestJournal;
import de.seltavel.wover.story.impl.Quests;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;
import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wover.story.impl.net.QuestMarkersPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.List;
import java.util.Optional;

import mcp.mobius.waila.standin.WailaHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The story's client jobs, on the start's sample pack: what the server sends reaches the screens and the HUD. */
@Tag("client-side")
class StoryClientTest {
    /**
     * The miller's id, used for the quest marker lookup.
     */
    static final Identifier MILLER = Identifier.parse("tale:miller");
    static final ResourceKey<QuestDefinition> FLOUR = ResourceKey.create(QuestRegistry.QUEST_REGISTRY, Identifier.parse("tale:flour"));
    static Minecraft client;

    @BeforeAll
    static void join() {
        // Spawning the miller once here is what every miller() call below depends on.
        client = ClientRun.client();
        run("wover npc tale:miller spawn");
    }

    @BeforeEach
    void noScreen() {
        // Closing the screen first means each test starts with no dialog, journal or compass open.
        client.gui.setScreen(null);
    }

    /**
     * Commands run with the server's own command source, so the player is named as "Player" in
     * them rather than acting as the sender.
     */
    static void run(String command) {
        ClientRun.server.getCommands().performPrefixedCommand(ClientRun.server.createCommandSourceStack(), command);
    }

    static List<String> frame() {
        // Renders one frame and keeps only the strings it drew, in drawing order.
        return client.renderFrame(0, 0).texts.stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) ClientRun.tick();
    }

    static StoryNpc miller() {
        // Returns the first StoryNpc within 1000 blocks of the origin on each axis; getFirst
        // throws if none is there.
        return ClientRun.server.overworld().getEntitiesOfClass(StoryNpc.class, new AABB(-1000, -1000, -1000, 1000, 1000, 1000), npc -> true).getFirst();
    }

    @Test
    void aDialogTheServerOpensShowsItsPageAndClosesWithItsButton() {
        run("wover dialog open Player tale:miller_intro");
        ticks(1);
        assertInstanceOf(StoryDialogScreen.class, client.gui.screen());
        // The page is read after 80 ticks, not straight after it opens.
        ticks(80);
        List<String> texts = frame();
        assertTrue(texts.containsAll(List.of("- npc.tale.miller -", "Welcome to the mill, stranger.", "Close")), texts.toString());
        // Enter presses the dialog's Close button, so the screen is gone a tick later.
        client.pressKey(GLFW.GLFW_KEY_ENTER);
        ticks(1);
        assertNull(client.gui.screen());
    }

    @Test
    void aLeftClickOnADialogChoiceStartsItsQuest() {
        // The quest is reset first because other tests start it, and the choice only changes a
        // quest that is not already active.
        Quests.reset(ClientRun.player, FLOUR);
        run("wover dialog open Player tale:miller_talk");
        ticks(80);
        // The choice's drawn position is looked up by its text and clicked one pixel inside it.
        GuiGraphicsExtractor.DrawnText choice = client.renderFrame(0, 0).texts.stream()
                .filter(t -> t.text().equals("Can I help you?")).findFirst().orElseThrow();
        client.gui.screen().mouseClicked(new MouseButtonEvent(choice.x() + 1, choice.y() + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), false);
        ticks(1);
        assertNull(client.gui.screen());
        // Clicking the choice both closes the dialog and sets the flour quest to ACTIVE on the
        // server.
        assertEquals(Optional.of(QuestStatus.ACTIVE), Quests.progress(ClientRun.player, FLOUR).map(QuestProgress::status));
    }

    @Test
    void theJournalKeyOpensTheJournalWithTheStartedQuestAndDownSelectsTheNext() {
        ClientRun.player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("tale:journal"))));
        run("wover quest tale:flour start Player");
        client.pressKey(GLFW.GLFW_KEY_J);
        ticks(1);
        assertInstanceOf(JournalScreen.class, client.gui.screen());
        List<String> texts = frame();
        // The list shows the title cut to its width, the narrow detail panel wraps it and the stage.
        assertTrue(texts.containsAll(List.of("- Active -", "Flour for th...", "Flour for the", "Grind a sack")), texts.toString());
        // The server's journal with a second quest refreshes the open screen; Down selects that quest and shows its stage.
        JournalPayload.Quest bread = new JournalPayload.Quest(Identifier.parse("tale:bread"), Component.literal("Bread"), Optional.empty(),
                Optional.empty(), JournalPayload.State.AVAILABLE, List.of(new JournalPayload.Stage(Component.literal("Bake bread"), JournalPayload.StageState.CURRENT)));
        // The server's own journal for the player is built, and its first quest and characters are
        // resent with the bread quest added as a second entry.
        JournalPayload journal = QuestJournal.build(ClientRun.player, false, Optional.empty());
        NetworkRegistry.sendToClient(ClientRun.player, StoryMessages.JOURNAL,
                new JournalPayload(false, List.of(journal.quests().getFirst(), bread), Optional.empty(), journal.characters()));
        // The new quest is listed but its stage stays hidden until it is selected.
        assertFalse(frame().contains("Bake bread"));
        client.pressKey(GLFW.GLFW_KEY_DOWN);
        texts = frame();
        assertTrue(texts.contains("Bake bread") && !texts.contains("Grind a sack"), texts.toString());
        // Pressing J again closes the journal.
        client.pressKey(GLFW.GLFW_KEY_J);
        assertNull(client.gui.screen());
    }

    @Test
    void aCompassThePlayerUsesListsItsPlacesAndEnterPicksOne() {
        // The test content's entangled compass, with two places.
        ItemStack compass = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("storytest:entangled_compass")));
        // The compass goes into the main hand so that useItem below uses it.
        ClientRun.player.setItemInHand(InteractionHand.MAIN_HAND, compass);
        run("wover compass add Player storytest:entangled_compass pos 10 64 -20 minecraft:overworld The mill");
        run("wover compass add Player storytest:entangled_compass pos 3 64 3 minecraft:overworld The bakery");
        ClientRun.player.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(EntangledCompassScreen.class, client.gui.screen());
        assertTrue(frame().containsAll(List.of("The mill", "The bakery")));
        // Down moves from the first place to the second, so Enter picks the bakery, which the
        // item's target component then carries as its label.
        client.pressKey(GLFW.GLFW_KEY_DOWN);
        client.pressKey(GLFW.GLFW_KEY_ENTER);
        ticks(1);
        assertNull(client.gui.screen());
        assertEquals(Optional.of(Component.literal("The bakery")), compass.get(StoryDataComponents.ENTANGLED_TARGET).label());
        // The hand is emptied so later tests do not hold the compass.
        ClientRun.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void anItemToastPopsUpOnTheHudAndInTheChat() throws InterruptedException {
        ItemToasts.notice(ClientRun.player, new ItemStack(Items.WRITABLE_BOOK), Component.literal("A loaf for the road"));
        // Popups fade in over their first 150 ms.
        Thread.sleep(300);
        List<String> texts = frame();
        assertTrue(texts.contains("A loaf for the road"), texts.toString());
        // The same text also arrives as the last chat message.
        assertEquals("A loaf for the road", client.player.receivedMessages.getLast().getString());
    }

    @Test
    void aRelationshipChangeAndAQuestToastReadInEnglishWithTheirArguments() {
        // Setting 0 first makes the next change exactly +5, whatever value an earlier test left.
        run("wover npc tale:miller relationship Player set 0");
        run("wover npc tale:miller relationship Player set 5");
        // The quest is reset so that starting it sends the started toast again.
        Quests.reset(ClientRun.player, FLOUR);
        run("wover quest tale:flour start Player");
        ticks(1);
        // The program's language file (assets/wover/lang/en_us.json); the miller's name is the pack's to give.
        List<String> chat = client.player.receivedMessages.stream().map(Component::getString).toList();
        assertTrue(chat.containsAll(List.of("Relationship with npc.tale.miller: +5",
                "Journal updated: Quest started: Flour for the baker")), chat.toString());
    }

    @Test
    void sneakingAtAnNpcShowsTheRelationshipBar() {
        // A value of 40 shows as the Medium stage on the bar.
        run("wover npc tale:miller relationship Player set 40");
        StoryNpc npc = miller();
        // The player stands 3 blocks north of the miller with yaw 0, facing south and so looking
        // at him.
        ClientRun.player.snapTo(npc.getX(), npc.getY(), npc.getZ() - 3, 0, 0);
        ClientRun.player.setShiftKeyDown(true);
        ticks(1);
        List<String> texts = frame();
        assertTrue(texts.containsAll(List.of("npc.tale.miller", "Medium")), texts.toString());
        ClientRun.player.setShiftKeyDown(false);
        ticks(1);
        // Once the player stops sneaking the bar, and with it the stage name, is gone.
        assertTrue(!frame().contains("Medium"));
    }

    @Test
    void theHeadsSentOnJoinPutTheNpcsFaceBeforeItsNameOnTheBar() {
        run("wover npc tale:miller relationship Player set 40");
        StoryNpc npc = miller();
        ClientRun.player.snapTo(npc.getX(), npc.getY(), npc.getZ() - 3, 0, 0);
        ClientRun.player.setShiftKeyDown(true);
        ticks(1);
        int withFace = nameX();
        // What a disconnect does: the heads are forgotten, and the name takes the face's place (11 wide).
        ClientNpcHeads.clear();
        assertEquals(withFace - 11, nameX());
        // A reload sends them again.
        NpcHeads.sendAll(ClientRun.server);
        assertEquals(withFace, nameX());
        // Sneaking is released so later frames do not draw the bar.
        ClientRun.player.setShiftKeyDown(false);
        ticks(1);
    }

    static int nameX() {
        // Throws if the miller's name is not drawn in the frame.
        return client.renderFrame(0, 0).texts.stream().filter(t -> t.text().equals("npc.tale.miller")).findFirst().orElseThrow().x();
    }

    @Test
    void aWhisperReachesTheNpcsSpeech() {
        run("wover npc tale:miller whisper Player Fine day");
        // The client's speech line is looked up by the miller's entity id at the server's current
        // game time.
        ClientSpeech.Line line = ClientSpeech.get(miller().getId(), ClientRun.server.overworld().getGameTime());
        assertEquals("Fine day", line.text().getString());
    }

    @Test
    void bedClaimsShowTheirLabelNearby() throws InterruptedException {
        BlockPos bed = ClientRun.player.blockPosition().offset(1, 0, 1);
        NetworkRegistry.sendToClient(ClientRun.player, StoryMessages.BED_CLAIMS,
                new BedClaimsPayload(true, List.of(new BedClaimsPayload.Claim(bed, Optional.of(Component.literal("Miller"))))));
        client.renderFrame(0, 0);
        // The label is checked on a frame rendered 300 ms after the first, after its fade-in.
        Thread.sleep(300);
        client.renderFrame(0, 0);
        assertTrue(client.levelSubmits.texts.contains("Miller's bed"), client.levelSubmits.texts.toString());
        NetworkRegistry.sendToClient(ClientRun.player, StoryMessages.BED_CLAIMS,
                new BedClaimsPayload(false, List.of(new BedClaimsPayload.Claim(bed, Optional.empty()))));
        assertEquals(0, ClientBedLabels.size());
    }

    @Test
    void theFrameDrawsTheMillerWithHisNameAndHisLineInABubbleInItsPlace() {
        StoryNpc npc = miller();
        String name = npc.getCustomName().getString();
        run("wover npc tale:miller say Fresh flour today");
        client.renderFrame(0, 0);
        List<String> texts = client.levelSubmits.texts;
        // While he speaks, the bubble's line is drawn and his name is not.
        assertTrue(texts.contains("Fresh flour today") && !texts.contains(name), texts.toString());
        // His model, in the texture of his appearance.
        assertTrue(client.levelSubmits.models.contains(RenderTypes.entityCutout(Identifier.parse("tale:textures/entity/miller.png"))));
        // Once no line is spoken, the name is back.
        do ticks(1); while (npc.isSpeaking(ClientRun.server.overworld().getGameTime()));
        client.renderFrame(0, 0);
        assertTrue(client.levelSubmits.texts.contains(name), client.levelSubmits.texts.toString());
    }

    @Test
    void wthitAsksTheStoryPluginForTheMillersRelationshipBar() {
        // A value of 95 puts the miller in the exceptional stage, whose heart the bar shows.
        run("wover npc tale:miller relationship Player set 95");
        // Clearing the client's cached values makes the first tooltip have none to show.
        ClientRelationshipValues.clear();
        // The first tooltip asks the server for the value; its answer makes the bar of the next one.
        assertTrue(WailaHost.tooltip(miller()).lines.isEmpty());
        ticks(1);
        WailaHost.Line bar = WailaHost.tooltip(miller()).lines.get(Identifier.parse("wover:story.relationship_bar"));
        // The bar (50 wide) and the heart of the exceptional stage.
        assertEquals(60, bar.components.getFirst().getWidth());
    }

    @Test
    void questMarkersComeForTheirNpcs() {
        NetworkRegistry.sendToClient(ClientRun.player, StoryMessages.QUEST_MARKERS,
                new QuestMarkersPayload(List.of(new QuestMarkersPayload.Entry(MILLER, QuestMarkersPayload.Mark.values()[1]))));
        assertEquals(QuestMarkersPayload.Mark.values()[1], ClientQuestMarkers.markOf(MILLER));
    }
}
