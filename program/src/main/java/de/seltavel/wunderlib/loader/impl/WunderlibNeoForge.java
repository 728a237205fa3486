package de.seltavel.wunderlib.loader.impl;

import de.seltavel.wunderlib.loader.api.WunderClientInitializer;
import de.seltavel.wunderlib.loader.api.WunderInitializer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * wunderlib's own mod on NeoForge. The mods' {@code @Mod} constructors fill the table of entrypoints
 * ({@link NeoForgeEntrypoints}); once they have all run, the host's setup events run the table in
 * the Fabric order: the {@code wunder.datapack.registry} entrypoints, then the {@code main} ones,
 * and on the client the {@code client} ones.
 */
@Mod("wunderlib")
public final class WunderlibNeoForge {
    public WunderlibNeoForge(IEventBus bus) {
        bus.addListener(FMLCommonSetupEvent.class, event -> {
            new WunderlibInitializer().onInitialize();
            Entrypoints.get("main", WunderInitializer.class).forEach(WunderInitializer::onInitialize);
        });
        bus.addListener(FMLClientSetupEvent.class, event -> Entrypoints.get("client", WunderClientInitializer.class)
                .forEach(WunderClientInitializer::onInitializeClient));
    }
}
