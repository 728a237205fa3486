/*
 * Places a bed and uses the test invitation item on its foot. Then it spawns the farmer and hands
 * it the invitation by interacting while holding it. It checks that the invitation is used up and
 * that the farmer's info reports the bed at the head block, not the foot the item was used on.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryNpc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A2.18: an invitation used on a bed records it; handed to a character, it moves the character into that bed. */
class StoryInvitationTest {
    @Test
    void anInvitationWrittenOnABedMovesTheCharacterItIsHandedToIntoThatBed() {
        ServerPlayer player = StoryStart.player();
        ServerLevel level = player.level();
        BlockPos foot = player.blockPosition().offset(4, 0, 4);
        level.setBlock(foot, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
        // Placing the block alone sets only the foot. The bed's setPlacedBy adds the head half in
        // its facing direction, which for the default state is north.
        Blocks.RED_BED.setPlacedBy(level, foot, level.getBlockState(foot), null, ItemStack.EMPTY);
        BlockPos head = foot.north();

        // The invitation is an item of the storytest namespace, looked up by id. It is held in the
        // main hand for both uses below.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("storytest:invitation"))));
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(foot), Direction.UP, foot, false));

        // Spawned two blocks east of the player; orElseThrow fails the test if the spawn gives
        // nothing.
        StoryNpc farmer = NpcKeys.npc(StoryContentTest.id("farmer")).spawn(level, player.blockPosition().offset(2, 0, 0)).orElseThrow();
        player.interactOn(farmer, InteractionHand.MAIN_HAND);

        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty(), "the invitation is spent");
        // The info command prints several lines, some of which may span lines themselves.
        // toShortString writes the position as x, y, z.
        assertTrue(StoryStart.run("/wover npc tale:farmer info").stream().flatMap(String::lines)
                .anyMatch(l -> l.equals("  bed: " + head.toShortString())));
    }
}
