// Stand-in for the Fabric API (not served from Maven Central): a player uses an item on a block, fired by the stand-in's players
// through net.minecraft.standin.Hooks; the first result other than PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.standin.Hooks;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = onHook(new Event<>(all -> (player, level, hand, hit) -> {
        for (UseBlockCallback listener : all) {
            InteractionResult result = listener.interact(player, level, hand, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }));

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hit);

    private static Event<UseBlockCallback> onHook(Event<UseBlockCallback> event) {
        Hooks.USE_BLOCK.add((player, level, hand, hit) -> event.invoker().interact(player, level, hand, hit));
        return event;
    }
}
