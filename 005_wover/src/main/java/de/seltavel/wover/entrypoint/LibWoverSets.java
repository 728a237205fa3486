package de.seltavel.wover.entrypoint;

import de.seltavel.wover.block.impl.classify.AutoBlockTraitLootProvider;
import de.seltavel.wover.block.impl.classify.StripableBlockTransformers;
import de.seltavel.wover.block.impl.redstone.DiscoBlocks;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;

import net.fabricmc.api.ModInitializer;

public class LibWoverSets implements ModInitializer {
    public static final ModCore C = ModCore.create("wover-sets", "wover");

    @Override
    public void onInitialize() {
        // Registers a constructor reference rather than an instance, so the datagen side decides
        // when the loot provider is built.
        WoverDataGenEntryPoint.registerAutoProvider(AutoBlockTraitLootProvider::new);
        StripableBlockTransformers.register();
        // The disco screens send their frames and controls to the server.
        DiscoBlocks.initialize();
    }
}
