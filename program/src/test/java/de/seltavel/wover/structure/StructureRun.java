package de.seltavel.wover.structure;

import de.seltavel.wover.ProgramStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Starts the program as the start does, once per test run, on the sample data pack of the start. */
public final class StructureRun {
    private static MinecraftServer server;

    private StructureRun() {
    }

    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                Path game = Files.createTempDirectory("wover-structure");
                server = ProgramStart.server(game, game.resolve("world"), List.of(Path.of("../example/datapack")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** A fresh, empty overworld of the running server. */
    public static ServerLevel level() {
        return new ServerLevel(server(), Level.OVERWORLD);
    }

    public static <T> T get(ResourceKey<Registry<T>> registry, String id) {
        return server().registryAccess().lookupOrThrow(registry).getValue(Identifier.parse(id));
    }
}
