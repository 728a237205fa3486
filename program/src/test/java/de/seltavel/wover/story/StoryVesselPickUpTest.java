/*
 * Checks that breaking the block a killed story character's form occupies drops one vessel item
 * naming that character and leaves his state without a form. It uses the shared server and player
 * from StoryStart, lays a floor with the rituals test's helper, then spawns and kills the hermit
 * through commands before breaking the block.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A2.23: breaking the vessel block of a downed character picks it up: his vessel item drops, his form is the item now. */
class StoryVesselPickUpTest {
    @Test
    void breakingTheHermitsVesselDropsHisVesselItem() {
        ServerPlayer player = StoryStart.player();
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition().offset(3, 0, -3);
        // The floor is laid before the spawn command so that the hermit is placed on blocks at
        // this spot.
        StoryCommandsAndRitualsTest.floor(at, 3);
        StoryStart.run("/wover npc tale:hermit spawn " + at.getX() + " " + at.getY() + " " + at.getZ());
        StoryStart.run("/wover npc tale:hermit kill");
        var hermit = NpcKeys.npc(StoryContentTest.id("hermit"));
        // After the kill the hermit's state must hold a form with a position; orElseThrow fails
        // the test here if the kill left none.
        BlockPos vessel = hermit.state(StoryStart.server()).form().orElseThrow().pos();

        assertTrue(player.destroyBlock(vessel));

        // Items are gathered within one block around the vessel's block, so any drop lying next to
        // it counts; exactly one must be there.
        List<ItemStack> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(vessel).inflate(1), e -> true)
                .stream().map(ItemEntity::getItem).toList();
        assertEquals(1, dropped.size());
        assertEquals(StoryContentTest.id("hermit"), dropped.getFirst().get(StoryDataComponents.VESSEL_NPC));
        assertTrue(hermit.state(StoryStart.server()).form().isEmpty());
    }
}
