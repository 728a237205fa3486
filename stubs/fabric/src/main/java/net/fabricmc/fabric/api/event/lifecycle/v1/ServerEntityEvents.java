// Stand-in for the Fabric API (not served from Maven Central): an entity left its server level, fired by the stand-in's levels
// through net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.standin.Hooks;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(all -> (entity, level) -> all.forEach(l -> l.onUnload(entity, level)));

    static {
        Hooks.ENTITY_UNLOAD.add((entity, level) -> ENTITY_UNLOAD.invoker().onUnload(entity, level));
    }

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
