// Stand-in for NeoForge (not served from Maven Central): the container the host hands to a @Mod
// class's constructor. It holds the mod's event bus (net.neoforged:bus), on which the host posts
// the lifecycle events.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final IEventBus eventBus = BusBuilder.builder().build();

    public ModContainer(String modId) {
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
