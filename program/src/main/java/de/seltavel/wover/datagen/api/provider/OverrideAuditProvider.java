/*
 * Adds a data run step that writes the shared override audit into the pack output folder. The
 * audit's own write decides the files and their contents. This provider only runs that write and
 * reports its IOException through the returned future. The CachedOutput it receives is never
 * handed on, and modCore appears only in the step's name.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wover.block.impl.classify.OverrideAudit;
import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.WoverDataProvider;
import de.seltavel.wunderlib.core.api.ModCore;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;

/** Writes the {@link OverrideAudit} of the definitions recorded in data generation into the output folder. */
public class OverrideAuditProvider implements WoverDataProvider<DataProvider>, WoverAutoProvider {
    private final ModCore modCore;

    public OverrideAuditProvider(ModCore modCore) {
        this.modCore = modCore;
    }

    @Override
    public DataProvider getProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        return new DataProvider() {
            @Override
            public CompletableFuture<?> run(CachedOutput writer) {
                try {
                    // The write runs at once on the calling thread, so the future returned below
                    // is already complete.
                    OverrideAudit.shared().write(output.getOutputFolder());
                    return CompletableFuture.completedFuture(null);
                } catch (IOException e) {
                    // Turning the checked IOException into a failed future fails the run through
                    // the returned future, instead of an exception escaping run.
                    return CompletableFuture.failedFuture(e);
                }
            }

            @Override
            public String getName() {
                return "Wover Override Audit (" + modCore.namespace + ")";
            }
        };
    }
}
