package de.seltavel.wover.item;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.ProgramStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A start on a data pack whose challenge names an item that the game does not hold: the server refuses the pack with the game's message. */
class UnknownItemRefusedTest {
    @Test
    void aChallengeRewardingAnUnknownItemIsRefused() throws Exception {
        Path game = Files.createTempDirectory("wover-unknown-item");
        Path challenges = Files.createDirectories(game.resolve("pack/data/refused/wover/challenge"));
        Files.writeString(challenges.resolve("bakery.json"), "{\"tiers\": [{\"points\": 4, \"item\": \"minecraft:no_such_bread\"}]}");
        Throwable refused = assertThrows(IllegalStateException.class, () -> ProgramStart.server(game, game.resolve("world"), List.of(game.resolve("pack"))));
        assertTrue(refused.getMessage().contains("refused:wover/challenge/bakery.json (pack file/pack): "
                + "Unknown registry key in ResourceKey[minecraft:root / minecraft:item]: minecraft:no_such_bread"), refused.getMessage());
    }
}
