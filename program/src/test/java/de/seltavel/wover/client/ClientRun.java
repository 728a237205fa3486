package de.seltavel.wover.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.story.impl.item.StoryJournalItem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Starts the program as the start's client mode does, once per test run, and joins its world as a player (on {@link #client()}). */
public final class ClientRun {
    public static Minecraft client;
    public static MinecraftServer server;
    public static ServerPlayer player;
    private static Path game;
    /** What the program logged while the client joined its world. */
    public static String joinLog;

    private ClientRun() {
    }

    /** The client as the start creates it, before it joins a world. */
    public static synchronized Minecraft started() {
        if (client == null) {
            try {
                game = Files.createTempDirectory("wover-client");
                FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
                ProgramStart.boot(EnvType.CLIENT, game);
                // The quest journal of the start's sample story pack "tale", as a content mod would register it.
                ResourceKey<Item> journal = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("tale", "journal"));
                Registry.register(BuiltInRegistries.ITEM, journal, new StoryJournalItem(new Item.Properties().setId(journal)));
                client = new Minecraft(game, List.of(Path.of("../example/datapack")),
                        () -> loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient));
                client.reloadResourcePacks();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return client;
    }

    public static synchronized Minecraft client() {
        if (server == null) {
            started();
            try {
                server = new MinecraftServer(game.resolve("world"), List.of(Path.of("../example/datapack")));
                server.startServer();
                joinLog = ProgramStart.logOf(() -> player = client.joinWorld(server, "Player"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return client;
    }

    /** After a test that opened another world: leaves it and stops its server, then restarts the start's world and joins it again. */
    public static void reopen() {
        MinecraftServer other = client.getSingleplayerServer();
        client.disconnect();
        if (other != server) other.stopServer();
        server.stopServer();
        server.startServer();
        player = client.joinWorld(server, "Player");
    }

    /** One tick of the server, then of the client. */
    public static void tick() {
        server.tickServer();
        client.tick();
    }
}
