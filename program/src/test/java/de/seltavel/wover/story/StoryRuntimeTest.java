/*
 * Runs the story on the started server in a fixed order: dialog screens and their buttons, the
 * /wover quest, npc, dialog, story, home and tp commands, hurt permissions and blame, the trade
 * screen, the tick handlers and a trigger on entering the Nether. State carries from test to test.
 * The miller spawned in test 1 serves every later test, the relationship of 5 set in test 4 is
 * what test 7 charges, and the introduction that test 5 reopens stays open until test 8 closes it
 * through lastOpened. Payload checks go through sent(), which keeps a shared index into the
 * player's sent payloads, so each check sees only what was sent since the previous call.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.net.DialogEndPayload;
import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The story at run time on the started server: a player talks to an NPC and chooses a button, and the
 * /wover commands, dispatched as command strings through the server's dispatcher, drive NPCs and quests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryRuntimeTest {
    /**
     * How many of the player's sent payloads earlier sent() calls have already returned; shared by
     * every test.
     */
    static int seen;

    /** The payloads sent to the player since the last call. */
    static List<CustomPacketPayload> sent() {
        List<CustomPacketPayload> all = StoryStart.player().connection.sentPayloads();
        // Copied, so the returned list stays fixed when more payloads arrive. With seven sent and
        // seen at 4, it returns the last three and seen becomes 7.
        List<CustomPacketPayload> fresh = List.copyOf(all.subList(seen, all.size()));
        seen = all.size();
        return fresh;
    }

    static OpenDialogPayload lastOpened;

    static OpenDialogPayload opened(List<CustomPacketPayload> payloads) {
        // reduce keeps the later element, so the last screen opened wins; it is also stored for
        // test 8, and with none opened the error lists what was sent.
        return lastOpened = payloads.stream().filter(OpenDialogPayload.class::isInstance).map(OpenDialogPayload.class::cast)
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no screen opened: " + payloads));
    }

    @Test
    @Order(1)
    void talkingToTheMillerShowsHisScreensAndAButtonStartsTheQuest() {
        ServerPlayer player = StoryStart.player();
        ServerLevel level = StoryStart.server().overworld();
        // Drains older payloads, so the next call sees only what the click sends.
        sent();
        StoryNpc miller = NpcKeys.npc(StoryContentTest.id("miller")).spawn(level, new BlockPos(2, 64, 0)).orElseThrow();

        // the first talk shows the introduction
        assertTrue(player.interactOn(miller, InteractionHand.MAIN_HAND).consumesAction());
        OpenDialogPayload intro = opened(sent());
        assertEquals("tale:miller_intro", intro.dialog().toString());
        assertEquals(List.of("Welcome to the mill, stranger."), intro.pages().stream().map(c -> c.getString()).toList());

        // closing it leads on to the root screen with the two buttons of the pack
        player.connection.handleCustomPayload(new DialogResultPayload(intro.session(), Optional.empty()));
        OpenDialogPayload talk = opened(sent());
        assertEquals("tale:miller_talk", talk.dialog().toString());
        // The buttons' order follows the pack, and each has an icon: quest for help, shop for
        // trade.
        assertEquals(List.of("tale:help", "tale:trade"), talk.options().stream().map(OpenDialogPayload.Option::id).toList());
        assertEquals(List.of(OpenDialogPayload.OptionIcon.QUEST, OpenDialogPayload.OptionIcon.SHOP),
                talk.options().stream().map(OpenDialogPayload.Option::icon).toList());

        // "Can I help you?" starts the flour quest and closes the screen
        player.connection.handleCustomPayload(new DialogResultPayload(talk.session(), Optional.of("tale:help")));
        // The screen counts as closed only when the end payload carries the talk screen's session.
        assertTrue(sent().stream().anyMatch(p -> p instanceof DialogEndPayload end && end.session() == talk.session()));
        assertEquals(List.of("Alex: tale:flour: active at grind (0 stage(s) done)"), StoryStart.run("/wover quest list Alex"));
    }

    @Test
    @Order(2)
    void questCommandsMoveThePlayersQuest() {
        // Advance moves grind to deliver; after fail and reset, start leaves the quest active for
        // the export in test 5.
        assertEquals(List.of("tale:flour for Alex: advanced"), StoryStart.run("/wover quest tale:flour advance Alex"));
        assertEquals(List.of("Alex: tale:flour: active at deliver (1 stage(s) done)"), StoryStart.run("/wover quest list Alex"));
        assertEquals(List.of("tale:flour for Alex: failed"), StoryStart.run("/wover quest tale:flour fail Alex"));
        assertEquals(List.of("tale:flour for Alex: reset"), StoryStart.run("/wover quest tale:flour reset Alex"));
        assertEquals(List.of("tale:flour for Alex: started"), StoryStart.run("/wover quest tale:flour start Alex"));
    }

    @Test
    @Order(3)
    void npcCommandsSpawnKnockOutReviveAndKill() {
        // Kill without --permanent knocks out, and only a downed character revives; after
        // --permanent the character is dead and binds no entity.
        assertEquals(List.of("Spawned tale:baker at 0, 0, 0"), StoryStart.run("/wover npc tale:baker spawn"));
        assertTrue(StoryStart.run("/wover npc tale:baker info").getFirst().contains("status: alive"));
        assertEquals(List.of("Knocked out tale:baker"), StoryStart.run("/wover npc tale:baker kill"));
        assertTrue(StoryStart.run("/wover npc tale:baker info").getFirst().contains("status: downed"));
        assertEquals(List.of("Revived tale:baker at 0, 0, 0"), StoryStart.run("/wover npc tale:baker revive"));
        assertEquals(List.of("Killed tale:baker"), StoryStart.run("/wover npc tale:baker kill --permanent"));
        // a dead character binds no body
        assertTrue(StoryStart.run("/wover npc tale:baker info").getFirst().contains("entity: -"));
        assertEquals(List.of("tale:baker is dead and cannot be revived (only a downed character can; --force also revives a dead one)"),
                StoryStart.run("/wover npc tale:baker revive"));
        // a mistyped id is answered, not refused
        assertTrue(StoryStart.run("/wover npc tale:bakr info").getFirst().startsWith("tale:bakr (no definition loaded)"));
    }

    @Test
    @Order(4)
    void relationshipTradesAndSpeechCommands() {
        // The value must lie in -100..100; test 7 checks its penalty against this 5.
        assertEquals(List.of("Set the relationship of tale:miller towards Alex to 5 (-100..100)"),
                StoryStart.run("/wover npc tale:miller relationship Alex set 5"));
        assertEquals(List.of("tale:miller -> Alex: 5"), StoryStart.run("/wover npc tale:miller relationship Alex get"));
        List<String> trades = StoryStart.run("/wover npc tale:miller trades");
        // The lines are joined first, so the offer is found whatever line it falls on.
        assertTrue(String.join("\n", trades).contains("[0] minecraft:stick x3 -> minecraft:book x1, max 4 uses"), trades.toString());
        assertEquals(List.of("tale:miller said it"), StoryStart.run("/wover npc tale:miller say Hello there"));
        assertEquals(List.of("tale:miller gives no gifts"), StoryStart.run("/wover npc tale:miller gifts"));
    }

    @Test
    @Order(5)
    void dialogOpenAndExportWorkFromCommands() throws IOException {
        // Drains the payloads left over from the earlier tests.
        sent();
        assertEquals(List.of("2 dialog(s): tale:miller_intro, tale:miller_talk"), StoryStart.run("/wover dialog list"));
        // the introduction was seen while talking; only force shows it again
        assertEquals(List.of("tale:miller_intro for Alex: skipped_finished"), StoryStart.run("/wover dialog open Alex tale:miller_intro"));
        assertEquals(List.of("tale:miller_intro for Alex: opened"), StoryStart.run("/wover dialog open Alex tale:miller_intro force"));
        assertEquals("tale:miller_intro", opened(sent()).dialog().toString());

        // The first output line names the export file, which lies under wover/story_export in the
        // world's root folder.
        String line = StoryStart.run("/wover story export Alex").getFirst();
        assertTrue(line.startsWith("Story state exported: "), line);
        Path dir = StoryStart.server().getWorldPath(LevelResource.ROOT).resolve("wover/story_export");
        Path file = dir.resolve(line.substring("Story state exported: ".length()));
        String json = Files.readString(file);
        assertTrue(json.contains("tale:flour") && json.contains("tale:miller"), json);
        // The check reports a consistent story here, after all the commands above.
        assertEquals(List.of("The story is consistent: all fingerprints match, nobody is suspended, no body or form is missing from a loaded chunk"),
                StoryStart.run("/wover story check"));
    }

    @Test
    @Order(6)
    void memoryHurtPermitsTeleportAndHomeCommands() {
        // World memory and player memory are set through different subcommands, and both answer
        // with the stored value.
        assertEquals(List.of("tale:miller remembers mood = 42"), StoryStart.run("/wover npc tale:miller memory world set mood 42"));
        assertEquals(List.of("mood = 42"), StoryStart.run("/wover npc tale:miller memory world get mood"));
        assertEquals(List.of("tale:miller remembers greeted = true"), StoryStart.run("/wover npc tale:miller memory player Alex set greeted true"));
        assertEquals(List.of("Alex may hurt tale:miller now"), StoryStart.run("/wover npc tale:miller hurt allow Alex 100"));
        assertEquals(List.of("Alex may not hurt tale:miller any more"), StoryStart.run("/wover npc tale:miller hurt forbid Alex"));
        // Forbidding again is answered, not refused, with a different line.
        assertEquals(List.of("Alex was not allowed to hurt tale:miller any more"), StoryStart.run("/wover npc tale:miller hurt forbid Alex"));
        // One command moves the miller home; the other moves the player to him.
        assertTrue(StoryStart.run("/wover npc tale:miller teleport home").getFirst().startsWith("Teleported tale:miller"));
        assertTrue(StoryStart.run("/wover tp tale:miller").getFirst().startsWith("Teleported Alex to tale:miller"));
        assertEquals(List.of("tale:miller has no shrine (no downed block)"), StoryStart.run("/wover shrine locate tale:miller"));
        assertEquals(List.of("No home item placed for tale:miller"), StoryStart.run("/wover npc tale:miller home check"));
        // the stand-in level is open to the sky: the shipped rule set rates the spot as dark and tiny
        List<String> home = StoryStart.run("/wover home check 0 64 0");
        assertEquals("enclosed: false (reaches the sky)", home.getFirst());
        assertTrue(home.contains("  dark -3.0 (1)") && home.contains("  tiny -3.0 (1)"), home.toString());
    }

    @Test
    @Order(7)
    void aHitCostsRelationshipUnlessPermittedAndIsBlamedOnThePlayer() {
        ServerPlayer player = StoryStart.player();
        ServerLevel level = StoryStart.server().overworld();
        NpcKey key = NpcKeys.npc(StoryContentTest.id("miller"));
        // The live body is looked up through the UUID bound to the miller's state.
        StoryNpc miller = (StoryNpc) level.getEntity(key.state(StoryStart.server()).entity().orElseThrow());
        // A player attack is blamed on that player directly.
        DamageSource punch = level.damageSources().playerAttack(player);
        assertEquals(player, Blame.culprit(punch, miller));
        // Suspects near a position: one block east of the player finds Alex, 500 blocks off finds
        // nobody.
        assertEquals(List.of(player), Blame.suspects(StoryStart.server(), level.dimension(), player.blockPosition().east()));
        assertEquals(List.of(), Blame.suspects(StoryStart.server(), level.dimension(), player.blockPosition().offset(500, 0, 500)));

        // permitted: the hit costs nothing
        StoryStart.run("/wover npc tale:miller hurt allow Alex 100");
        // Under the permission the relationship stays at the 5 from test 4.
        miller.hurtServer(level, punch, 1);
        assertEquals(List.of("tale:miller -> Alex: 5"), StoryStart.run("/wover npc tale:miller relationship Alex get"));
        // not permitted: the default penalty of 2, once within the hit interval
        StoryStart.run("/wover npc tale:miller hurt forbid Alex");
        miller.hurtServer(level, punch, 1);
        // Two hits in quick succession are charged once: 5 - 2 = 3.
        miller.hurtServer(level, punch, 1);
        assertEquals(List.of("tale:miller -> Alex: 3"), StoryStart.run("/wover npc tale:miller relationship Alex get"));
    }

    @Test
    @Order(8)
    void theTradeButtonOpensTheMillersShop() {
        ServerPlayer player = StoryStart.player();
        // Drains the payloads left over from the earlier tests.
        sent();
        // the introduction opened by the command before is still open: the screen waits behind it
        assertEquals(List.of("tale:miller_talk for Alex: queued"), StoryStart.run("/wover dialog open Alex tale:miller_talk force"));
        // A queued screen sends nothing until the open one closes.
        assertEquals(List.of(), sent());
        // Closing the introduction from test 5 lets the queued talk screen through.
        player.connection.handleCustomPayload(new DialogResultPayload(lastOpened.session(), Optional.empty()));
        OpenDialogPayload talk = opened(sent());
        assertEquals("tale:miller_talk", talk.dialog().toString());
        // The trade button sends the player the miller's offers: 3 sticks for a book.
        player.connection.handleCustomPayload(new DialogResultPayload(talk.session(), Optional.of("tale:trade")));
        MerchantOffer offer = player.sentOffers().getFirst();
        assertEquals(Items.STICK, offer.getCostA().getItem());
        assertEquals(3, offer.getCostA().getCount());
        assertEquals(Items.BOOK, offer.getResult().getItem());
    }

    @Test
    @Order(9)
    void serverTicksRunTheStorysTickHandlers() {
        ServerPlayer player = StoryStart.player();
        ServerLevel level = StoryStart.server().overworld();
        BlockPos was = player.blockPosition();
        // 120 ticks let the blame trail sample the player's position before the move.
        for (int i = 0; i < 120; i++) StoryStart.server().tickServer();
        // the player walks far off; the blame trail sampled on the ticks still places them where they were
        player.setPos(was.getX() + 500, was.getY(), was.getZ() + 500);
        // 500 blocks east and south, the player is still a suspect at the old spot; 500 blocks the
        // other way, now about a thousand from the player, nobody is.
        assertEquals(List.of(player), Blame.suspects(StoryStart.server(), level.dimension(), was));
        assertEquals(List.of(), Blame.suspects(StoryStart.server(), level.dimension(), was.offset(-500, 0, -500)));
        assertTrue(StoryStart.run("/wover npc tale:miller info").getFirst().contains("status: alive"));
    }

    @Test
    @Order(10)
    void enteringTheNetherStartsTheQuestThatWaitsForIt() {
        ServerPlayer player = StoryStart.player();
        // Before the trip the quest must not be listed.
        assertFalse(StoryStart.run("/wover quest list Alex").getFirst().contains("tale:nether_trip"));
        // the quest's start trigger listens on the player's advancements (the PlayerAdvancements mixins)
        player.teleport(new TeleportTransition(StoryStart.server().getLevel(Level.NETHER), Vec3.ZERO, Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        String quests = StoryStart.run("/wover quest list Alex").getFirst();
        assertTrue(quests.contains("tale:nether_trip: active at look (0 stage(s) done)"), quests);
    }
}
