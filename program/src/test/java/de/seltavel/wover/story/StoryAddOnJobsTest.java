package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.StoryNpc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * The add-on entries of the story test pack (npc_speech, npc_gift, npc_trade, npc_relationship, trade_offer) take
 * effect in the running story as the same entries in the characters' own files would.
 */
class StoryAddOnJobsTest {
    @Test
    void theAddOnsSpeechGiftTradesAndRelationshipRunAndAreListed() {
        ServerPlayer player = StoryStart.player();
        StoryNpc apprentice = StoryRuntimeJobsTest.spawn("apprentice", player.blockPosition().offset(3, 0, 0));
        StoryNpc miller = StoryRuntimeJobsTest.spawn("miller", player.blockPosition().offset(0, 0, 3));

        // the miller's idle lines include the add-on's, said while the player stands by
        Set<String> said = new HashSet<>();
        for (int tick = 0; tick < 12000 && !said.contains("Mind the sacks.") && !said.contains("Grain in, flour out."); tick++) {
            StoryStart.server().tickServer();
            miller.speech(StoryRuntimeJobsTest.level().getGameTime()).ifPresent(line -> said.add(line.getString()));
        }
        assertTrue(said.contains("Mind the sacks.") || said.contains("Grain in, flour out."), said.toString());

        // the add-on relationship gives the apprentice his baseline towards the miller once both are spawned
        assertEquals(List.of("tale:apprentice -> tale:miller: 20"),
                StoryStart.run("/wover npc tale:apprentice relationship npc tale:miller get"));

        // the first click is the meeting, the second gives the add-on gift
        player.interactOn(apprentice, InteractionHand.MAIN_HAND);
        player.interactOn(apprentice, InteractionHand.MAIN_HAND);
        List<ItemEntity> gifts = StoryRuntimeJobsTest.level().getEntitiesOfClass(ItemEntity.class,
                new AABB(apprentice.blockPosition()).inflate(2), e -> true);
        assertEquals(List.of("1 minecraft:book"), gifts.stream().map(e -> e.getItem().getCount() + " " + e.getItem().getItem()).toList());
        assertTrue(String.join("\n", StoryStart.run("/wover npc tale:apprentice gifts")).contains("bread"));

        // the add-on trade rule opens the mill goods, with the add-on offer after the table's own
        assertEquals(List.of("Opening the trades of tale:apprentice for Alex: opened"),
                StoryStart.run("/wover npc tale:apprentice trades open Alex"));
        assertEquals(List.of("minecraft:book", "minecraft:stick"),
                player.sentOffers().stream().map(o -> o.getResult().getItem().toString()).toList());
        assertTrue(String.join("\n", StoryStart.run("/wover npc tale:apprentice trades"))
                .contains("[1] minecraft:book x1 -> minecraft:stick x4"));
    }
}
