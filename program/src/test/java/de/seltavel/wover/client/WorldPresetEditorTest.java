/*
 * Drives the create-world screen by clicks alone. It cycles the world type until the Wover World
 * preset shows and opens the customize pages for the End and the Nether. On each page it raises
 * the biome size once with +, then creates the world. Finally it reads each dimension's biome
 * source from the single-player server and checks its type and config.
 */
package de.seltavel.wover.client;

import static de.seltavel.wover.client.ClientHooksTest.buttons;
import static de.seltavel.wover.client.ClientHooksTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;
import de.seltavel.wover.generator.impl.biomesource.end.WoverEndBiomeSource;
import de.seltavel.wover.generator.impl.biomesource.nether.WoverNetherBiomeSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The create-world screen of a client that has started no server yet (this class's JVM runs no other test). */
@Tag("client-side")
class WorldPresetEditorTest {
    @Test
    void theWoverPresetsEndAndNetherPagesSetTheBiomeSizesOfTheNewWorld() {
        Minecraft client = ClientRun.started();
        CreateWorldScreen.openFresh(client, null);
        while (!label(client, 0).equals("selectWorld.mapType: Wover World")) click(client, label(client, 0));
        click(client, "selectWorld.customizeType");
        click(client, "End Settings");
        click(client, "+");
        click(client, "gui.done");
        click(client, "Nether Settings");
        click(client, "+");
        click(client, "gui.done");
        click(client, "gui.done");
        click(client, "selectWorld.create");

        // the End's default biome size 4 and the Nether's preset biome size 2, each one larger
        assertEquals(new WoverBiomeSource.Config(5), assertInstanceOf(WoverEndBiomeSource.class, biomeSource(client, Level.END)).config);
        assertEquals(new WoverBiomeSource.Config(3), assertInstanceOf(WoverNetherBiomeSource.class, biomeSource(client, Level.NETHER)).config);
    }

    /**
     * Goes from the server's level for the dimension to its chunk generator's biome source, which
     * needs the server that selectWorld.create started.
     */
    private static Object biomeSource(Minecraft client, ResourceKey<Level> dimension) {
        return client.getSingleplayerServer().getLevel(dimension).getChunkSource().getGenerator().getBiomeSource();
    }

    /**
     * Labels are raw message strings, so untranslated keys such as selectWorld.mapType show up
     * exactly as keys.
     */
    private static String label(Minecraft client, int index) {
        return buttons(client).get(index).getMessage().getString();
    }
}
