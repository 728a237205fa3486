/*
 * Drives the shared started server through ordered tests of the story's runtime jobs. The tests
 * share state: the running server, the player Alex, the NPCs spawned earlier and the static
 * farmersBed. Test 2 uses the farmer spawned in test 1 and finds him at the same home offset, test
 * 3 sleeps in the bed test 2 stores, and test 7 relies on the miller spawned in test 6. Time
 * passes only through ticks() and setDayTime. Each check reads the output lines of /wover commands
 * that StoryStart.run dispatches.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryNpc;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The story's runtime jobs that the start's events drive (a player's clicks, block breaks and placements, sleeping,
 * server ticks and the time of day), on the story test pack's farmer, baker and miller; the gossip of two characters who meet.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryRuntimeJobsTest {
    /**
     * Fetched again on every call instead of cached, so each test sees the overworld of the one
     * server that StoryStart holds.
     */
    static ServerLevel level() {
        return StoryStart.server().overworld();
    }

    /**
     * Resolves the pack's character by the id that StoryContentTest.id builds and spawns its body
     * there; orElseThrow fails the test when no body is spawned.
     */
    static StoryNpc spawn(String npc, BlockPos at) {
        return NpcKeys.npc(StoryContentTest.id(npc)).spawn(level(), at).orElseThrow();
    }

    /**
     * Advances the whole server synchronously, one tick per loop, so the timed jobs (claim looks,
     * meetings, grace periods) run a predictable number of times.
     */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) StoryStart.server().tickServer();
    }

    @Test
    @Order(1)
    void aSecondClickOnTheFarmerGivesHisGiftOnceADay() {
        ServerPlayer player = StoryStart.player();
        // Three blocks east of the player; test 2 rebuilds the same offset as the farmer's home.
        StoryNpc farmer = spawn("farmer", player.blockPosition().offset(3, 0, 0));
        // the first click is the meeting; the second asks for the gift: two books tossed, and the rule's line
        player.interactOn(farmer, InteractionHand.MAIN_HAND);
        assertTrue(player.interactOn(farmer, InteractionHand.MAIN_HAND).consumesAction());
        // Item entities within two blocks of the farmer's block box; exactly one stack of two
        // books must lie there.
        List<ItemEntity> gifts = level().getEntitiesOfClass(ItemEntity.class, new AABB(farmer.blockPosition()).inflate(2), e -> true);
        assertEquals(List.of("2 minecraft:book"), gifts.stream().map(e -> e.getItem().getCount() + " " + e.getItem().getItem()).toList());
        // Speech is read at the current game time, so the line from the gift rule must still be
        // showing.
        assertEquals("Something to read by the fire.", farmer.speech(level().getGameTime()).orElseThrow().getString());
        // the rule's day and its one book pair are used up
        List<String> listed = StoryStart.run("/wover npc tale:farmer gifts");
        assertTrue(listed.get(1).endsWith("-> not available (timing, out of stock)"), listed.toString());
        assertEquals("    [0] item minecraft:book x2, weight 1, 0 of 1 left", listed.get(2));
        // A third click must toss nothing new: the box still holds only the one stack from the
        // second click.
        player.interactOn(farmer, InteractionHand.MAIN_HAND);
        assertEquals(1, level().getEntitiesOfClass(ItemEntity.class, new AABB(farmer.blockPosition()).inflate(2), e -> true).size());
    }

    /**
     * The head position of the bed placed in test 2; test 3 sleeps in it, so it stays null if test
     * 2 has not run.
     */
    static BlockPos farmersBed;

    static String bedLine(String npc) {
        // Each output entry may hold several lines, so they are split before searching;
        // orElseThrow fails when the info shows no bed line.
        return StoryStart.run("/wover npc " + npc + " info").stream().flatMap(l -> l.lines()).filter(l -> l.startsWith("  bed")).findFirst().orElseThrow();
    }

    @Test
    @Order(2)
    void theFarmerClaimsABedNearHomeLosesItWhenAPlayerBreaksItAndTakesTheBedThePlayerPlaces() {
        ServerPlayer player = StoryStart.player();
        BlockPos home = player.blockPosition().offset(3, 0, 0);
        // Twenty-two blocks south (+Z) of home.
        BlockPos foot = home.offset(0, 0, 22);
        level().setBlock(foot, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
        // setBlock alone sets only the foot half; setPlacedBy adds the head half the way a hand
        // placement would, and for the default north-facing state that is foot.north(), the
        // position the claim reports.
        Blocks.RED_BED.setPlacedBy(level(), foot, level().getBlockState(foot), null, ItemStack.EMPTY);
        // the claim look runs every hundred ticks of the body
        ticks(120);
        assertEquals("  bed: " + foot.north().toShortString(), bedLine("tale:farmer"));

        // Breaking the head half must both set the world memory home_lost and clear the claim.
        player.destroyBlock(foot.north());
        assertEquals(List.of("home_lost = true"), StoryStart.run("/wover npc tale:farmer memory world get home_lost"));
        assertTrue(bedLine("tale:farmer").startsWith("  bed: none"), bedLine("tale:farmer"));

        // a bed the player places is offered to the homeless farmer (AbstractBedBlockMixin)
        BlockPos floor = home.offset(-2, -1, 2);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RED_BED));
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // The bed goes on top of the stone, and its head half is expected one block north of that
        // foot.
        farmersBed = floor.above().north();
        assertEquals("  bed: " + farmersBed.toShortString(), bedLine("tale:farmer"));
    }

    @Test
    @Order(3)
    void sleepingThroughTheNightNextToTheFarmerIsAnUnwelcomeSleepover() {
        ServerPlayer player = StoryStart.player();
        String before = StoryStart.run("/wover npc tale:farmer relationship Alex get").getFirst();
        // 14000 is night, so the player may lie down; the 101 ticks pass the hundred sleep ticks
        // that count as a full sleep, and 25000 is the next morning.
        level().setDayTime(14000);
        player.startSleeping(farmersBed);
        ticks(101);
        level().setDayTime(25000);
        // waking in the morning (ServerPlayerMixin): the farmer's default minimum of 60 is not reached, 5 points off
        player.stopSleepInBed(false, true);
        // For example, a value of 10 before the night must read 5 afterwards.
        assertEquals("tale:farmer -> Alex: " + (Integer.parseInt(before.substring(before.lastIndexOf(' ') + 1)) - 5),
                StoryStart.run("/wover npc tale:farmer relationship Alex get").getFirst());
        // The player-scoped memory counts the unwelcome sleepover once.
        assertEquals(List.of("sleepover_unwelcome = 1"), StoryStart.run("/wover npc tale:farmer memory player Alex get sleepover_unwelcome"));
    }

    @Test
    @Order(4)
    void aKnockedOutBakerIsUpAgainOnTheMorningAfterANight() {
        StoryStart.run("/wover npc tale:baker spawn");
        // One tick between spawn and kill lets the body enter the world; kill without --permanent
        // only knocks out.
        ticks(1);
        StoryStart.run("/wover npc tale:baker kill");
        // Night of the next day (13500 after day 1 starts): forty ticks later the baker is still
        // downed.
        level().setDayTime(24000 + 13500);
        ticks(40);
        assertTrue(StoryStart.run("/wover npc tale:baker info").getFirst().contains("status: downed"));
        // 1000 into the day after that: the morning has come, and forty ticks bring him back to
        // alive.
        level().setDayTime(2 * 24000 + 1000);
        ticks(40);
        assertTrue(StoryStart.run("/wover npc tale:baker info").getFirst().contains("status: alive"));
    }

    @Test
    @Order(5)
    void breakingStoneStartsTheQuarryQuestAndBreakingSandstoneAdvancesIt() {
        ServerPlayer player = StoryStart.player();
        // the pack's advancement tale:mined_sandstone (criterion wover:block_mined for sandstone, a holder set)
        AdvancementHolder minedSandstone = StoryStart.server().getAdvancements().get(StoryContentTest.id("mined_sandstone"));
        // Three blocks west and north of the player.
        BlockPos at = player.blockPosition().offset(-3, 0, -3);
        level().setBlock(at, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Stone starts the quarry quest at its first stage but does not meet the sandstone
        // criterion.
        player.destroyBlock(at);
        assertEquals(List.of("Alex: tale:quarry: active at dig (0 stage(s) done)"), StoryStart.run("/wover quest list Alex"));
        assertFalse(player.getAdvancements().getOrStartProgress(minedSandstone).isDone());
        level().setBlock(at, Blocks.SANDSTONE.defaultBlockState(), Block.UPDATE_ALL);
        // Sandstone, broken at the same spot, completes the dig stage and the advancement at once.
        player.destroyBlock(at);
        assertEquals(List.of("Alex: tale:quarry: active at carry (1 stage(s) done)"), StoryStart.run("/wover quest list Alex"));
        assertTrue(player.getAdvancements().getOrStartProgress(minedSandstone).isDone());
    }

    @Test
    @Order(6)
    void thePlayerMeetsTheMillerByStandingNearHim() {
        // Five blocks north of the player; spawning alone does not count as meeting.
        spawn("miller", StoryStart.player().blockPosition().offset(0, 0, -5));
        assertEquals(List.of("tale:miller has not met Alex"), StoryStart.run("/wover npc tale:miller relationship Alex get"));
        // the pack's advancement tale:met_miller (criterion wover:npc_met for tale:miller) waits: meeting the farmer did not award it
        AdvancementHolder metMiller = StoryStart.server().getAdvancements().get(StoryContentTest.id("met_miller"));
        assertFalse(StoryStart.player().getAdvancements().getOrStartProgress(metMiller).isDone());
        // Twenty ticks of standing near him are enough to meet: the relationship then exists at 0
        // and the advancement is done.
        ticks(20);
        assertEquals(List.of("tale:miller -> Alex: 0"), StoryStart.run("/wover npc tale:miller relationship Alex get"));
        assertTrue(StoryStart.player().getAdvancements().getOrStartProgress(metMiller).isDone());
    }

    /**
     * The UUID of the body bound to the miller's state, or empty when no body is bound.
     */
    static Optional<UUID> millersBody() {
        return NpcKeys.npc(StoryContentTest.id("miller")).state(StoryStart.server()).entity();
    }

    @Test
    @Order(7)
    void aBodyMissingFromItsLoadedChunkIsRespawnedAfterTheGrace() {
        UUID lost = millersBody().orElseThrow();
        // The hundred ticks before the discard let the body settle in its loaded chunk first.
        ticks(100);
        level().getEntity(lost).discard();
        // A hundred ticks after the loss the binding still names the lost UUID, so the grace has
        // not run out yet.
        ticks(100);
        assertEquals(Optional.of(lost), millersBody());
        // Forty ticks more: a new body, a StoryNpc under another UUID, is bound.
        ticks(40);
        assertNotEquals(lost, millersBody().orElseThrow());
        assertInstanceOf(StoryNpc.class, level().getEntity(millersBody().orElseThrow()));
    }

    static String memoryLine(String npc) {
        // The first info line for the world memory "wolves", or "" when the character does not
        // hold it.
        return StoryStart.run("/wover npc " + npc + " info").stream().flatMap(String::lines).filter(l -> l.startsWith("  memory (world) wolves")).findFirst().orElse("");
    }

    @Test
    @Order(8)
    void theSmithHearsTheFarmersSharedMemoryWhenTheyMeet() {
        BlockPos at = StoryStart.player().blockPosition().offset(40, 0, 40);
        // The repair reset on both characters keeps state from earlier tests out of this one.
        for (String npc : List.of("farmer", "smith")) StoryStart.run("/wover story repair tale:" + npc + " reset");
        spawn("farmer", at);
        // Forty blocks off from the earlier NPCs, the smith two blocks east of the farmer.
        spawn("smith", at.offset(2, 0, 0));
        StoryStart.run("/wover quest tale:rumour start Alex");
        StoryStart.run("/wover quest tale:rumour advance Alex");
        // The farmer's shared memory "wolves" must outlast the quest's reset, and the smith must
        // not hold it yet.
        StoryStart.run("/wover quest tale:rumour reset Alex");
        assertTrue(memoryLine("tale:farmer").startsWith("  memory (world) wolves = north (quest tale:rumour) [shared, changed at tick "), memoryLine("tale:farmer"));
        assertEquals("", memoryLine("tale:smith"));
        // Within 21 ticks their meeting passes the memory on, with the farmer named as both source
        // and origin.
        ticks(21);
        assertTrue(memoryLine("tale:smith").matches("  memory \\(world\\) wolves = north \\[second-hand: heard from tale:farmer at tick \\d+, origin tale:farmer, changed at tick \\d+]"),
                memoryLine("tale:smith"));
    }

    @Test
    @Order(9)
    void theApprenticeClaimsABedNearHomeWalksToItAndSleepsInItAtNight() {
        // Morning of day 4, so his strolls start by day.
        level().setDayTime(4 * 24000 + 1000);
        BlockPos home = StoryStart.player().blockPosition().offset(-40, 0, 40);
        StoryNpc apprentice = spawn("apprentice", home);
        // 20 blocks off in X and Z: inside the claim's square (home radius 16 and margin), far beyond the radius and its slack
        BlockPos foot = home.offset(20, 0, 21);
        level().setBlock(foot, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
        Blocks.RED_BED.setPlacedBy(level(), foot, level().getBlockState(foot), null, ItemStack.EMPTY);
        // by day his strolls keep to the home radius
        ticks(400);
        assertEquals("  bed: " + foot.north().toShortString(), bedLine("tale:apprentice"));
        // 400 ticks give several claim looks while he keeps to the sixteen-block home radius.
        assertTrue(apprentice.blockPosition().distSqr(home) < 16 * 16, apprentice.blockPosition().toShortString());
        // at night the bed goal holds his movement (its flags) until he lies down in it: the walk home does not pull him back
        level().setDayTime(4 * 24000 + 14000);
        // Ticks singly, stopping the moment he sleeps, for at most 600 ticks; if he never sleeps,
        // the next check fails.
        for (int i = 0; i < 600 && !apprentice.isSleeping(); i++) ticks(1);
        // The sleeping position is the head half, the position the claim reports.
        assertEquals(Optional.of(foot.north()), apprentice.getSleepingPos());
    }
}
