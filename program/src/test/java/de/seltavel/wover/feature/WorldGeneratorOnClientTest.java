/*
 * Booting the loader as a client and then initializing the world generator must leave no default
 * world preset suggested.
 */
package de.seltavel.wover.feature;

import static org.junit.jupiter.api.Assertions.assertNull;

import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;
import de.seltavel.wover.preset.api.WorldPresetManager;

import java.nio.file.Files;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.Test;

/** On a client the world generator suggests no default preset. */
class WorldGeneratorOnClientTest {
    @Test
    void aClientSuggestsNoPreset() throws Exception {
        // The loader is booted as a client in a fresh temporary folder before onInitialize, so the
        // initializer sees the client environment.
        FabricLoaderImpl.INSTANCE.boot(EnvType.CLIENT, Files.createTempDirectory("wover-client"));
        new LibWoverWorldGenerator().onInitialize();
        assertNull(WorldPresetManager.getDefault());
    }
}
