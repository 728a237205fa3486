package de.seltavel.wover.datagen.api;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;

/**
 * A data provider of one mod, built when the data generator runs its pack.
 *
 * @param <P> the provider it builds
 */
public interface WoverDataProvider<P extends DataProvider> {
    P getProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture);
}
