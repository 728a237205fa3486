package de.seltavel.wover.entrypoint;

import de.seltavel.wover.block.impl.catalog.DefinitionCatalog;
import de.seltavel.wover.block.impl.classify.BlockDefinitionLoader;
import de.seltavel.wover.block.impl.join.JoinCheckPayloads;
import de.seltavel.wover.block.impl.join.JoinCheckServer;
import de.seltavel.wover.block.impl.packs.WorldPackCheck;
import de.seltavel.wover.block.impl.predicate.BlockPredicatesImpl;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.datagen.api.provider.AutoBlockRegistryTagProvider;
import de.seltavel.wover.datagen.api.provider.AutoJobSiteTagProvider;
import de.seltavel.wover.datagen.api.provider.AutoMotionBlockingTagProvider;
import de.seltavel.wover.datagen.api.provider.OverrideAuditProvider;
import de.seltavel.wover.poi.impl.PoiManagerImpl;

import net.fabricmc.api.ModInitializer;

/**
 * Common entry point. Data-gen providers are registered first. Then predicates, POI types and
 * block definitions are set up. The join-check payloads and server side come last.
 */
public class LibWoverBlock implements ModInitializer {
    public static final ModCore C = ModCore.create("wover-block", "wover");

    @Override
    public void onInitialize() {
        // Only constructor references are handed over here. The data-gen entry point decides when
        // to build each provider.
        WoverDataGenEntryPoint.registerAutoProvider(AutoBlockRegistryTagProvider::new);
        WoverDataGenEntryPoint.registerAutoProvider(AutoMotionBlockingTagProvider::new);
        WoverDataGenEntryPoint.registerAutoProvider(OverrideAuditProvider::new);
        WoverDataGenEntryPoint.registerAutoProvider(AutoJobSiteTagProvider::new);

        // Force the static initialization of Block Predicates.
        BlockPredicatesImpl.ensureStaticInitialization();

        // Register all POI types from Wover
        PoiManagerImpl.registerAll();

        // Load the block definitions; -Dwover.catalog.output asks for the catalogue once their items are registered.
        DefinitionCatalog.registerExport();
        BlockDefinitionLoader.load();
        // World data packs cannot add blocks, items or villagers.
        WorldPackCheck.register();

        // Register the Custom Payload for the Join Check
        JoinCheckPayloads.register();
        // The payload types are registered on the line above, before the server side that sends
        // and receives them.
        JoinCheckServer.register();
    }
}
