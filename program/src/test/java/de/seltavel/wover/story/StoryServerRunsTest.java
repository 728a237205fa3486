package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.net.RelationshipPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What the story does as a server starts and stops: it reads its config file, and a second server of the run starts clean. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryServerRunsTest {
    /** The story config in the config folder of StoryStart's game folder; the other story tests' servers write it with the defaults. */
    static final Path CONFIG = Path.of("target/story-run/config/wover/story.json");

    @BeforeAll
    static void writeConfig() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{\"story\": {\"relationship_popup_on_meeting\": true}}");
    }

    @AfterAll
    static void removeConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    @Test
    @Order(1)
    void theConfigFileShowsTheRelationshipPopupOnMeeting() {
        StoryRuntimeTest.sent();
        // meeting the baker sets his first value, 10 (a popup on meeting), then 5 is set
        StoryStart.run("/wover npc tale:baker relationship Alex set 5");
        List<Integer> popups = StoryRuntimeTest.sent().stream().filter(RelationshipPayload.class::isInstance)
                .map(p -> ((RelationshipPayload) p).delta()).toList();
        assertEquals(List.of(10, -5), popups);
    }

    @Test
    @Order(2)
    void aSecondServerOfTheRunKeepsNoTrailOfTheFirst() {
        MinecraftServer first = StoryStart.server();
        ServerPlayer alex = StoryStart.player();
        BlockPos was = alex.blockPosition();
        for (int i = 0; i < Blame.SAMPLE_INTERVAL; i++) first.tickServer();
        alex.setPos(was.getX() + 500, was.getY(), was.getZ() + 500);
        assertEquals(List.of(alex), Blame.suspects(first, Level.OVERWORLD, was));
        first.stopServer();

        MinecraftServer second = new MinecraftServer(Path.of("target/story-run/world-" + UUID.randomUUID()), List.of(Path.of("src/test/resources/story-pack")));
        second.startServer();
        ServerPlayer again = new ServerPlayer(second, second.overworld(), "Alex", alex.getUUID());
        second.getPlayerList().placeNewPlayer(again);
        again.setPos(was.getX() + 500, was.getY(), was.getZ() + 500);
        // the trail sampled in the first world does not place Alex in the second
        assertEquals(List.of(), Blame.suspects(second, Level.OVERWORLD, was));
    }
}
