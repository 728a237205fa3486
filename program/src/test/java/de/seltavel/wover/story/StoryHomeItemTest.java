package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.net.ItemToastPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * A2.17: the home quest (quest/home.json) gives the farmer's home item; the player sets it in a room with a hole,
 * breaks it, sets it again, closes the hole, uses it; the checks come back as toasts and the closed room ends the quest.
 */
class StoryHomeItemTest {
    @Test
    void theHomeItemSetInAClosedRoomEndsTheHomeQuest() {
        ServerPlayer player = StoryStart.player();
        ServerLevel level = player.level();
        StoryStart.run("/wover quest tale:home start Alex");
        StoryStart.run("/wover quest tale:home advance Alex");
        ItemStack given = player.getMainHandItem();
        assertEquals(StoryContentTest.id("farmer"), given.get(StoryDataComponents.HOME_FOR).npc());

        // a stone room of 3 by 2 by 3 with a hole in its west wall
        BlockPos in = player.blockPosition().offset(5, 0, 5);
        for (BlockPos at : BlockPos.betweenClosed(in.offset(-1, -1, -1), in.offset(3, 2, 3))) {
            boolean inside = at.getX() >= in.getX() && at.getX() <= in.getX() + 2 && at.getY() >= in.getY()
                    && at.getY() <= in.getY() + 1 && at.getZ() >= in.getZ() && at.getZ() <= in.getZ() + 2;
            if (!inside) level.setBlock(at, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        BlockPos hole = in.offset(-1, 0, 1);
        level.setBlock(hole, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos item = in.offset(1, 0, 1);
        BlockHitResult onFloor = new BlockHitResult(Vec3.atCenterOf(item.below()), Direction.UP, item.below(), false);

        int seen = player.connection.sentPayloads().size();
        player.useItemOn(InteractionHand.MAIN_HAND, onFloor);
        assertTrue(level.getBlockState(item).is(Blocks.CAULDRON));
        assertEquals(List.of("wover.story.home.sky"), toasts(player, seen));

        // broken, the placed item gives back the stored stack instead of a plain cauldron
        assertFalse(player.destroyBlock(item));
        assertTrue(level.getBlockState(item).isAir());
        ItemStack back = level.getEntitiesOfClass(ItemEntity.class, new AABB(item).inflate(1), e -> true).getFirst().getItem();
        assertEquals(StoryContentTest.id("farmer"), back.get(StoryDataComponents.HOME_FOR).npc());

        player.setItemInHand(InteractionHand.MAIN_HAND, back.copy());
        player.useItemOn(InteractionHand.MAIN_HAND, onFloor);
        // the hole is closed just before the audit, which runs every hundred ticks while the placer is near
        while (StoryStart.server().getTickCount() % 100 != 16) StoryStart.server().tickServer();
        level.setBlock(hole, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        seen = player.connection.sentPayloads().size();
        StoryStart.server().tickServer();
        assertEquals(List.of("wover.story.home.ok"), toasts(player, seen));
        List<String> check = StoryStart.run("/wover npc tale:farmer home check");
        assertEquals("enclosed: true", check.getFirst());
        assertTrue(check.get(1).startsWith("doors: 0, volume: 17, beauty: "), check.toString());

        // using it reviews the room again, twice within the cooldown only once
        BlockHitResult onItem = new BlockHitResult(Vec3.atCenterOf(item), Direction.UP, item, false);
        seen = player.connection.sentPayloads().size();
        player.useItemOn(InteractionHand.MAIN_HAND, onItem);
        player.useItemOn(InteractionHand.MAIN_HAND, onItem);
        assertEquals(List.of("wover.story.home.ok"), toasts(player, seen));

        // the quest's poll finds the home built: the stage completes and ends the home quest
        for (int i = 0; i < 20; i++) StoryStart.server().tickServer();
        assertTrue(StoryStart.run("/wover quest list Alex").getFirst().startsWith("Alex: tale:home: completed (2 stage(s) done)"));
        assertEquals(List.of("No home item placed for tale:farmer"), StoryStart.run("/wover npc tale:farmer home check"));
    }

    private static List<String> toasts(ServerPlayer player, int from) {
        return player.connection.sentPayloads().subList(from, player.connection.sentPayloads().size()).stream()
                .filter(ItemToastPayload.class::isInstance).map(t -> ((ItemToastPayload) t).text().map(Component::getString).orElse("-"))
                .toList();
    }
}
