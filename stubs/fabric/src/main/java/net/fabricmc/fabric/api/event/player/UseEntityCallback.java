// Stand-in for the Fabric API (not served from Maven Central): a player uses an item on an entity, fired by the stand-in's
// players through net.minecraft.standin.Hooks; the first result other than PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.standin.Hooks;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

@FunctionalInterface
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = onHook(new Event<>(all -> (player, level, hand, entity, hit) -> {
        for (UseEntityCallback listener : all) {
            InteractionResult result = listener.interact(player, level, hand, entity, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }));

    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hit);

    private static Event<UseEntityCallback> onHook(Event<UseEntityCallback> event) {
        Hooks.USE_ENTITY.add((player, level, hand, entity, hit) -> event.invoker().interact(player, level, hand, entity, hit));
        return event;
    }
}
