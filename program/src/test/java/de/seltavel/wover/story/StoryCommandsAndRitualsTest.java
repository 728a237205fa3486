/*
 * Drives the story commands through StoryStart.run on one started server, then checks their
 * feedback lines, the story state and the world. The tests run in their @Order and build on each
 * other. The smith spawned in the first is the one whose visibility, bonds, trades and repairs the
 * later tests change. The relationship of 70 left by the third is read back after the respawn in
 * the eleventh, and the last test resets the whole story. The helpers read the info report, the
 * character's current body id and the player's item count, and lay stone ground where characters
 * and blocks are placed.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.TradeTableRegistry;
import de.seltavel.wover.story.impl.Trading;
import de.seltavel.wover.story.impl.net.ItemToastPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The /wover commands that the other story tests leave out, dispatched as strings on the started server (the smith
 * of the story test pack: an exclusive bond at 50, a spawn rule near the player, a table stocked for the world), and
 * the jobs they drive.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryCommandsAndRitualsTest {
    /**
     * The info report comes as one feedback line that holds indented entries, so the tests search
     * it with contains.
     */
    static String info(String npc) {
        return StoryStart.run("/wover npc " + npc + " info").getFirst();
    }

    /**
     * Reads the body id from the story's saved state. orElseThrow fails the calling test when no
     * body is recorded, so this works only after the character was spawned.
     */
    static UUID body(String npc) {
        return NpcKeys.npc(StoryContentTest.id(npc)).state(StoryStart.server()).entity().orElseThrow();
    }

    /** A stone floor under the blocks around {@code centre}, the ground the stand-in level lacks. */
    static void floor(BlockPos centre, int radius) {
        // Covers the square from -radius to +radius around centre, one block below its layer. For
        // example, radius 12 lays 25 × 25 = 625 stone blocks, so an entity standing at centre's
        // height has ground under it.
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-radius, -1, -radius), centre.offset(radius, -1, radius))) {
            StoryStart.server().overworld().setBlock(at, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * The spawn rule picks the place, so the test only bounds it, within a Manhattan distance of 8
     * of the player.
     */
    @Test
    @Order(1)
    void theSmithSpawnsByHisRuleNearThePlayerAndThePlayerIsTeleportedToHim() {
        ServerPlayer player = StoryStart.player();
        floor(player.blockPosition(), 12);
        List<String> spawned = StoryStart.run("/wover npc tale:smith spawn rule");
        assertTrue(spawned.getFirst().startsWith("Spawned tale:smith at ") && spawned.getFirst().endsWith(" by its spawn rules"), spawned.toString());
        BlockPos at = StoryStart.server().overworld().getEntity(body("smith")).blockPosition();
        assertTrue(at.distManhattan(player.blockPosition()) <= 8, at + " " + player.blockPosition());
        assertTrue(info("tale:smith").contains("status: alive"));

        // The player is moved 6 blocks east of the smith first, so the teleport has to bring him
        // back to within 4 blocks of the smith's block centre.
        player.setPos(at.getX() + 6, at.getY(), at.getZ());
        List<String> tp = StoryStart.run("/wover tp Alex tale:smith");
        assertEquals("Teleported Alex to tale:smith at " + at.toShortString() + " in minecraft:overworld", tp.getFirst());
        assertTrue(player.position().distanceTo(at.getCenter()) <= 4, player.position().toString());
    }

    @Test
    @Order(2)
    void visibilityAndTheRelationshipToAnotherCharacterAreSetAndReadBack() {
        // Visibility is shown with where it comes from: the defined value, or a value set by the
        // story next to the defined one. Reset returns to the defined none.
        assertEquals(List.of("tale:smith visibility: none (as defined)"), StoryStart.run("/wover npc tale:smith visibility"));
        assertEquals(List.of("tale:smith visibility: hidden (set by the story, defined: none)"),
                StoryStart.run("/wover npc tale:smith visibility hidden"));
        assertTrue(info("tale:smith").contains("  visibility: hidden (set by the story, defined: none)"));
        assertEquals(List.of("tale:smith visibility: none (as defined)"), StoryStart.run("/wover npc tale:smith visibility reset"));

        // The relationship between two characters starts absent and then reads back the value set,
        // inside the -100..100 range the set message names.
        assertEquals(List.of("tale:smith has no relationship to tale:miller"), StoryStart.run("/wover npc tale:smith relationship npc tale:miller get"));
        assertEquals(List.of("Set the relationship of tale:smith towards tale:miller to 30 (-100..100)"),
                StoryStart.run("/wover npc tale:smith relationship npc tale:miller set 30"));
        assertEquals(List.of("tale:smith -> tale:miller: 30"), StoryStart.run("/wover npc tale:smith relationship npc tale:miller get"));
    }

    @Test
    @Order(3)
    void reachingTheThresholdBondsThePlayerAndUnbondLiftsIt() {
        // 60 is past the bond threshold of 50, so setting it bonds the smith to Alex with no
        // separate command.
        StoryStart.run("/wover npc tale:smith relationship Alex set 60");
        assertTrue(info("tale:smith").contains("  bonded to Alex"), info("tale:smith"));
        assertEquals(List.of("tale:smith is no longer bonded to Alex"), StoryStart.run("/wover npc tale:smith relationship Alex unbond"));
        // A second unbond for the same player changes nothing and says so, as does the second
        // plain unbond below.
        assertEquals(List.of("tale:smith is not bonded to Alex"), StoryStart.run("/wover npc tale:smith relationship Alex unbond"));
        // 70 bonds him again, and the plain unbond lifts the bond without naming the player. This
        // 70 is the value the eleventh test reads back after the respawn.
        StoryStart.run("/wover npc tale:smith relationship Alex set 70");
        assertEquals(List.of("tale:smith is no longer bonded"), StoryStart.run("/wover npc tale:smith unbond"));
        assertEquals(List.of("tale:smith was not bonded"), StoryStart.run("/wover npc tale:smith unbond"));
        assertTrue(!info("tale:smith").contains("bonded to"));
    }

    @Test
    @Order(4)
    void theTradesOpenForThePlayerAndARestockForgetsTheWorldsCounters() {
        ServerPlayer player = StoryStart.player();
        assertEquals(List.of("Opening the trades of tale:smith for Alex: opened"), StoryStart.run("/wover npc tale:smith trades open Alex"));
        // The open reaches the player's client: the first offer in the list sent to it gives a
        // stick.
        assertEquals("minecraft:stick", player.sentOffers().getFirst().getResult().getItem().toString());
        // two uses of the world-stocked offer, as the merchant books them in the smith's memory
        String uses = Trading.usesKey(TradeTableRegistry.createKey(StoryContentTest.id("forge_goods")), 0);
        // Writes the uses counter straight into the smith's world memory, under the key Trading
        // builds from table forge_goods and offer index 0. The listing then shows used 2x without
        // any real trade.
        StoryStart.run("/wover npc tale:smith memory world set \"" + uses + "\" 2");
        assertTrue(String.join("\n", StoryStart.run("/wover npc tale:smith trades")).contains("world stock, restock at dawn, used 2x"));
        // Restock forgets exactly that one record, so the listing falls back to used 0x.
        assertEquals(List.of("Restocked tale:smith (1 records forgotten)"), StoryStart.run("/wover npc tale:smith trades restock"));
        assertTrue(String.join("\n", StoryStart.run("/wover npc tale:smith trades")).contains("used 0x"));
    }

    @Test
    @Order(5)
    void aGiftResetForgetsTheFarmersRecordsAndRefillsHisStock() {
        ServerPlayer player = StoryStart.player();
        // The farmer is spawned 2 blocks east through the API. After the two clicks, his only book
        // gift shows as taken, 0 of 1 left.
        var farmer = NpcKeys.npc(StoryContentTest.id("farmer")).spawn(StoryStart.server().overworld(), player.blockPosition().offset(2, 0, 0)).orElseThrow();
        player.interactOn(farmer, InteractionHand.MAIN_HAND);
        player.interactOn(farmer, InteractionHand.MAIN_HAND);
        // get(2) is entry [0] of the gift listing, and get(1) is the player's availability line.
        assertEquals("    [0] item minecraft:book x2, weight 1, 0 of 1 left", StoryStart.run("/wover npc tale:farmer gifts").get(2));
        // Resetting for Alex clears only his memories. The stock stays at 0, so he is still
        // refused, as out of stock.
        assertTrue(StoryStart.run("/wover npc tale:farmer gifts reset Alex").getFirst().endsWith("gift memories of tale:farmer for Alex"));
        // the player's day is forgotten, the stock is the world's
        assertTrue(StoryStart.run("/wover npc tale:farmer gifts").get(1).endsWith("-> not available (out of stock)"));
        // The reset without a player also refills the stock, so the gift is available again with 1
        // of 1 left.
        List<String> reset = StoryStart.run("/wover npc tale:farmer gifts reset");
        assertTrue(reset.getFirst().startsWith("Forgot ") && reset.getFirst().endsWith(" (all players and the stock)"), reset.toString());
        List<String> listed = StoryStart.run("/wover npc tale:farmer gifts");
        assertTrue(listed.get(1).endsWith("-> AVAILABLE"), listed.toString());
        assertEquals("    [0] item minecraft:book x2, weight 1, 1 of 1 left", listed.get(2));
    }

    @Test
    @Order(6)
    void theFirstFinishOfAUniqueQuestIsRecordedAndCleared() {
        // A single advance after the start completes relic and records who finished it first. The
        // second clear then finds nobody to forget.
        StoryStart.run("/wover quest tale:relic start Alex");
        StoryStart.run("/wover quest tale:relic advance Alex");
        assertTrue(StoryState.get(StoryStart.server()).uniqueFinish(StoryContentTest.id("relic")).isPresent());
        assertEquals(List.of("tale:relic: forgot who completed it first"), StoryStart.run("/wover quest tale:relic unique clear"));
        assertEquals(List.of("tale:relic: nobody had completed it first"), StoryStart.run("/wover quest tale:relic unique clear"));
    }

    @Test
    @Order(7)
    void aReportedStartOfTheCampIsALuckyStartThatSpawnsTheScoutInItOnceUnseenLongEnough() {
        // The camp lies 6 blocks west and 6 south of the player, on a stone floor of radius 4. The
        // start is reported 2 blocks above the given position.
        BlockPos camp = StoryStart.player().blockPosition().offset(-6, 0, 6);
        floor(camp, 4);
        // the player sees the spot: the scout wins the start, and waits
        assertEquals(List.of("Start of tale:camp at " + camp.offset(0, 2, 0).toShortString() + ": won for 1 character(s), 0 spawned now"),
                StoryStart.run("/wover story structure_placed tale:camp " + camp.getX() + " " + camp.getY() + " " + camp.getZ()));
        String info = info("tale:scout");
        // The info lists the scout's structure spawn rule and the lucky start he won. He has no
        // body yet, because the spawn waits for the unseen time.
        assertTrue(info.contains("  spawns in structures: [tale:camp], chance 1.0, player within 64 blocks")
                && info.contains("  lucky structure start: tale:camp in minecraft:overworld at " + camp.offset(0, 2, 0).toShortString()), info);
        // the sweep on the ticks places him once the movement's unseen wait (600 ticks) is over
        for (int i = 0; i < 800; i++) StoryStart.server().tickServer();
        // his home is where he was placed: in the start's box, or next to it
        BlockPos scout = NpcKeys.npc(StoryContentTest.id("scout")).state(StoryStart.server()).home().orElseThrow().pos();
        // The home is checked to lie within 4 blocks of the given position in x and z only; y is
        // not checked. A later start at 100 64 100 then wins nobody, since the scout is already
        // spawned.
        assertTrue(Math.abs(scout.getX() - camp.getX()) <= 4 && Math.abs(scout.getZ() - camp.getZ()) <= 4, scout.toShortString());
        // won once: a later start finds the scout spawned
        assertTrue(StoryStart.run("/wover story structure_placed tale:camp 100 64 100").getFirst().endsWith("won for 0 character(s), 0 spawned now"));
    }

    /**
     * Counts the player's items of that kind with no upper limit.
     */
    static int count(Item item) {
        return StoryStart.player().getInventory().clearOrCountMatchingItems(s -> s.is(item), true, Integer.MAX_VALUE, null);
    }

    @Test
    @Order(8)
    void aQuestStageTakesABookAndGivesSticksWithTheirToasts() {
        ServerPlayer player = StoryStart.player();
        player.getInventory().clearContent();
        player.getInventory().add(new ItemStack(Items.BOOK, 3));
        // Payloads sent before the quest are skipped, so only the toasts of this quest's stage are
        // read.
        int seen = player.connection.sentPayloads().size();
        StoryStart.run("/wover quest tale:barter start Alex");
        StoryStart.run("/wover quest tale:barter advance Alex");
        // 3 books in and 1 taken leaves 2 books, next to the 2 sticks given.
        assertEquals(2, count(Items.BOOK));
        assertEquals(2, count(Items.STICK));
        // Each toast is written as took or got, then the count, the item and the character it
        // names, or - when it names none.
        List<String> toasts = player.connection.sentPayloads().subList(seen, player.connection.sentPayloads().size()).stream()
                .filter(ItemToastPayload.class::isInstance).map(ItemToastPayload.class::cast)
                .map(t -> (t.took() ? "took " : "got ") + t.stack().getCount() + " " + t.stack().getItem() + " " + t.npc().map(w -> w.npc().toString()).orElse("-"))
                .toList();
        assertEquals(List.of("took 1 minecraft:book tale:miller", "got 2 minecraft:stick tale:miller"), toasts);
    }

    /**
     * The hermit goes from downed to revived. kill leaves a vessel block as his form, sneaking
     * empty-handed on his altar turns that block into a vessel item of the next generation, and
     * using the item on the altar spends it and plays the revival. After that, his world memory
     * names the reviving player.
     */
    @Test
    @Order(9)
    void theHermitDownedIntoHisVesselIsReforgedAtTheAltarAndRevivedWithTheVessel() {
        ServerPlayer player = StoryStart.player();
        var level = StoryStart.server().overworld();
        BlockPos at = player.blockPosition().offset(3, 0, -3);
        // The radius-3 floor also lies under the altar placed 2 blocks west of the spawn spot.
        floor(at, 3);
        StoryStart.run("/wover npc tale:hermit spawn " + at.getX() + " " + at.getY() + " " + at.getZ());
        StoryStart.run("/wover npc tale:hermit relationship Alex set 10");
        StoryStart.run("/wover npc tale:hermit kill");
        // knocked out: his form is a vessel block near where he went down
        List<String> echo = StoryStart.run("/wover npc tale:hermit echo");
        assertEquals("tale:hermit is downed, form generation 0", echo.getFirst());
        assertTrue(echo.get(1).startsWith("Form: vessel block at "), echo.toString());
        // The form's position is read from the story state, and the block there must be the
        // storytest vessel.
        BlockPos vessel = NpcKeys.npc(StoryContentTest.id("hermit")).state(StoryStart.server()).form().orElseThrow().pos();
        assertEquals(Identifier.fromNamespaceAndPath("storytest", "spirit_vessel"), BuiltInRegistries.BLOCK.getKey(level.getBlockState(vessel).getBlock()));

        // sneaking empty-handed at his altar re-forges him: the vessel block goes, a new vessel is in the hand
        BlockPos altar = at.offset(-2, 0, 0);
        level.setBlock(altar, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("storytest", "shrine_altar")).defaultBlockState(), Block.UPDATE_ALL);
        player.getInventory().clearContent();
        // Sneaking is on only for the first use. The second use below is an ordinary use with the
        // vessel in hand.
        player.setShiftKeyDown(true);
        assertTrue(player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false)).consumesAction());
        player.setShiftKeyDown(false);
        assertTrue(level.getBlockState(vessel).isAir());
        ItemStack carried = player.getInventory().getItem(0);
        assertEquals(StoryContentTest.id("hermit"), carried.get(StoryDataComponents.VESSEL_NPC));
        // The item carries the hermit's id and generation 1, one more than the 0 of the downed
        // form.
        assertEquals(1, carried.get(StoryDataComponents.VESSEL_GENERATION));

        // the vessel used on the altar starts the revival; it is spent, and he is back once the scene has played
        player.setItemInHand(InteractionHand.MAIN_HAND, carried);
        assertTrue(player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false)).consumesAction());
        assertTrue(player.getMainHandItem().isEmpty());
        // Ticks up to 400 times, stopping as soon as the info reports him alive. The check after
        // the loop makes a timeout fail with the info text.
        for (int i = 0; i < 400 && !info("tale:hermit").contains("status: alive"); i++) StoryStart.server().tickServer();
        assertTrue(info("tale:hermit").contains("status: alive"), info("tale:hermit"));
        assertEquals(List.of("revived_by = " + player.getUUID()), StoryStart.run("/wover npc tale:hermit memory world get revived_by"));
    }

    /**
     * Swapping the recorded overworld fingerprint for a random id makes the command report a
     * mismatch, with the recorded id as expected and the real one as found. The ignore repair
     * records the found id again, which restores the original.
     */
    @Test
    @Order(10)
    void fingerprintsShowAChangedDimensionAndItsRepairRecordsItAgain() {
        StoryState story = StoryState.get(StoryStart.server());
        UUID overworld = story.fingerprints().get(Identifier.withDefaultNamespace("overworld"));
        assertEquals("1 dimension(s) recorded, 0 mismatch(es)\n  minecraft:overworld " + overworld,
                StoryStart.run("/wover story fingerprints").getFirst());
        UUID other = UUID.randomUUID();
        story.replaceFingerprint(Identifier.withDefaultNamespace("overworld"), other);
        assertEquals("1 dimension(s) recorded, 1 mismatch(es)\n  minecraft:overworld " + other
                        + "\n  MISMATCH minecraft:overworld: id_changed (expected " + other + ", found " + overworld + ")",
                StoryStart.run("/wover story fingerprints").getFirst());
        // An unknown dimension is refused before any repair runs.
        assertTrue(StoryStart.run("/wover story repair dimension tale:nowhere respawn").getFirst().startsWith("The dimension tale:nowhere does not exist"));
        assertEquals(List.of("Dimension minecraft:overworld: ignore done, 0 character(s) affected; the fingerprint is recorded again"),
                StoryStart.run("/wover story repair dimension minecraft:overworld ignore"));
        assertEquals(overworld, story.fingerprints().get(Identifier.withDefaultNamespace("overworld")));
        assertTrue(StoryStart.run("/wover story fingerprints").getFirst().startsWith("1 dimension(s) recorded, 0 mismatch(es)"));
    }

    @Test
    @Order(11)
    void aRepairRespawnsTheSmithFromMemoryOrResetsHim() {
        // Respawn from memory gives the smith a new body id but keeps his memory, so the 70 from
        // the third test is still there. Reset then leaves him unspawned with that memory kept.
        UUID before = body("smith");
        assertEquals(List.of("Respawned tale:smith from memory"), StoryStart.run("/wover story repair tale:smith respawn"));
        assertNotEquals(before, body("smith"));
        assertEquals(List.of("tale:smith -> Alex: 70"), StoryStart.run("/wover npc tale:smith relationship Alex get"));
        assertEquals(List.of("Reset tale:smith to unspawned (memory kept)"), StoryStart.run("/wover story repair tale:smith reset"));
        assertTrue(info("tale:smith").contains("status: unspawned"));
    }

    @Test
    @Order(12)
    void aStoryResetStartsThePlayersStoryAgainAndAllForgetsEverything() {
        // The plain reset restarts the one player's story, leaving his quest list empty. With all
        // --forget the characters are unspawned and the smith no longer knows Alex.
        assertEquals(List.of("Reset the story of 1 player(s) (the characters keep their memory)"), StoryStart.run("/wover story reset"));
        assertEquals(List.of("Alex has not started any quest"), StoryStart.run("/wover quest list Alex"));
        List<String> all = StoryStart.run("/wover story reset all --forget");
        assertTrue(all.getFirst().startsWith("Reset the whole story: ") && all.getFirst().endsWith("and the characters forgot everything"), all.toString());
        assertTrue(info("tale:farmer").contains("status: unspawned"));
        assertEquals(List.of("tale:smith has not met Alex"), StoryStart.run("/wover npc tale:smith relationship Alex get"));
    }
}
