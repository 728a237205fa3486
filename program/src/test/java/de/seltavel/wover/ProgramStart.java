package de.seltavel.wover;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.server.MinecraftServer;

/** The start's steps that every test's start shares: the loader boots on a game folder and calls the "main" entry points; the server starts on data packs. */
public final class ProgramStart {
    private ProgramStart() {
    }

    public static void boot(EnvType side, Path game) {
        FabricLoaderImpl.INSTANCE.boot(side, game);
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
    }

    /** Boots the server side on {@code game} and starts a server of the world folder on the packs. */
    public static MinecraftServer server(Path game, Path world, List<Path> packs) {
        boot(EnvType.SERVER, game);
        MinecraftServer server = new MinecraftServer(world, packs);
        server.startServer();
        return server;
    }

    /** What the program logs (its standard error) while {@code run} runs. */
    public static String logOf(Runnable run) {
        PrintStream err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }
}
