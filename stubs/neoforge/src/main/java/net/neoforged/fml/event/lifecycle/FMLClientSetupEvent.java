// Stand-in for NeoForge (not served from Maven Central): the lifecycle event that the host posts on
// every mod's bus on the client (Dist.CLIENT), once the game client exists.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
