package example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import de.seltavel.wunderlib.core.api.ModCore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The sample mod's "main" entry point: it declares its recipes for the cookery mod as an optional pack, and saves its
 * default config as the server starts. The definition files were read before, so on a first start the lamp bricks that
 * the config enables are missing until the next start: the definitions sweep reports it.
 */
public final class ExampleMod implements ModInitializer {
    static final String COOKERY_RECIPES = "cookery_recipes";

    @Override
    public void onInitialize() {
        ModCore.create("cookery", ExampleGameTests.NAMESPACE).optionalPack(COOKERY_RECIPES);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> saveDefaultConfig());
    }

    private static void saveDefaultConfig() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(ExampleBlocks.C.modId).resolve("features.json");
        if (Files.exists(file)) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"lamp_bricks\": true}\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
