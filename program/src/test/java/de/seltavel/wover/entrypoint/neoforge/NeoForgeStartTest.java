package de.seltavel.wover.entrypoint.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.story.api.NpcRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.junit.jupiter.api.Test;

/**
 * The start through NeoForge, as {@code -Dstart.loader=neoforge} runs it: the host constructs the @Mod classes of
 * neoforge.mods.toml, and at its common setup wunderlib runs the table they filled (the Fabric loader stand-in only
 * boots its mod metadata).
 */
class NeoForgeStartTest {
    @Test
    void theServerStartedThroughNeoForgeHasTheStoryCommandsAndTheDatapackRegistries() {
        Path game = Path.of("target/neoforge-run");
        String log = ProgramStart.logOf(() -> {
            FabricLoaderImpl.INSTANCE.boot(EnvType.SERVER, game);
            ModLoader.gatherAndInitializeMods(Dist.DEDICATED_SERVER);
            ModLoader.postEvent(new FMLCommonSetupEvent());
        });
        // Each "main" entry point ran once: those of fabric.mod.json are not added to the table.
        assertEquals(2, log.split("Registered wover with the version checker", -1).length);

        MinecraftServer server = new MinecraftServer(game.resolve("world-" + UUID.randomUUID()),
                List.of(Path.of("src/test/resources/story-pack")));
        server.startServer();
        assertTrue(server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).containsKey(Identifier.fromNamespaceAndPath("tale", "miller")));
        assertEquals(1, server.runCommand("wover npc tale:miller spawn"));
    }
}
