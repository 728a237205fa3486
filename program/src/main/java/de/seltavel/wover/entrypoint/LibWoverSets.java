package de.seltavel.wover.entrypoint;

import de.seltavel.wover.block.impl.classify.AutoBlockTraitLootProvider;
import de.seltavel.wover.block.impl.classify.StripableBlockTransformers;
import de.seltavel.wover.block.impl.redstone.DiscoBlocks;
import de.seltavel.wover.challenge.api.ChallengeRegistry;
import de.seltavel.wover.challenge.impl.ChallengeBlocks;
import de.seltavel.wover.datagen.api.provider.AutoRecipeProvider;
import de.seltavel.wover.item.impl.ball.BallEntities;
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
        WoverDataGenEntryPoint.registerAutoProvider(AutoRecipeProvider::new);
        StripableBlockTransformers.register();
        // The disco screens send their frames and controls to the server.
        DiscoBlocks.initialize();
        // The challenge definitions load from the data packs; the controller's block entity type and the ball's
        // entity type join their registries before these freeze.
        ChallengeRegistry.initialize();
        ChallengeBlocks.initialize();
        BallEntities.initialize();
    }
}
