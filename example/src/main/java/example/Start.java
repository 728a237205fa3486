package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.impl.datagen.FabricDataGenHelper;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Does the host's part: boots the loader stand-in, which creates the program's entry points from
 * fabric.mod.json and calls them in the host's order ("main", then on a client the "client" ones while the game client
 * is created). Then either runs data generation into run/generated,
 * or starts the stand-in server on the data packs (the program's own data and the folder given)
 * and hands it standard input as its console; a client opens its world "world" on those packs
 * instead (the server of that world, joined as its player), runs each line as the player's
 * command and ticks with the server. {@code gametest} starts the server with
 * -Dfabric-api.gametest, as the host's game test run does: the game tests run once it has started, then it stops.
 * With -Dstart.loader=neoforge the NeoForge stand-in boots the program instead: the Fabric loader stand-in reads only the
 * mods' metadata (which the program's Fabric-shaped parts ask for), the NeoForge one constructs the @Mod classes of the
 * neoforge.mods.toml files and posts the common setup (and on a client, once the game client exists, the client setup).
 * Arguments: {@code server|client|datagen|gametest} and the data-pack folder.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "server";
        Path pack = Path.of(args.length > 1 ? args[1] : "datapack");
        Path gameDir = Path.of("run");
        if (mode.equals("datagen")) System.setProperty("fabric-api.datagen", "true");
        if (mode.equals("gametest")) System.setProperty("fabric-api.gametest", "true");

        boolean neoForge = "neoforge".equals(System.getProperty("start.loader"));
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.boot(mode.equals("client") ? EnvType.CLIENT : EnvType.SERVER, gameDir);
        if (neoForge) {
            ModLoader.gatherAndInitializeMods(mode.equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            ModLoader.postEvent(new FMLCommonSetupEvent());
        } else {
            loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        }
        Minecraft client = null;
        if (mode.equals("client")) {
            client = new Minecraft(gameDir, List.of(pack), () -> {
                if (!neoForge) loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
            });
            if (neoForge) ModLoader.postEvent(new FMLClientSetupEvent());
            client.reloadResourcePacks();
        }

        if (mode.equals("datagen")) {
            Path output = gameDir.resolve("generated");
            List<String> providers = FabricDataGenHelper.run(output);
            System.out.println("Data generation ran " + providers + " into " + output.toAbsolutePath());
            return;
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        if (client != null) {
            client.run(console);
            return;
        }
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), List.of(pack));
        if (mode.equals("gametest")) {
            server.startServer();
            server.stopServer();
            return;
        }
        server.runServer(console);
    }
}
