// Stand-in for NeoForge (not served from Maven Central): the lifecycle event that the host posts on
// every mod's bus once all @Mod classes are constructed.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
