package de.seltavel.wover.block;

import de.seltavel.wover.ProgramStart;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

/**
 * Starts the program as the start's server mode does, once per test class: the game directory holds the test's .wover
 * pack in wover-packs, the catalogue is asked for, and the test content mod ships definition files under data/blocktest/wover/;
 * the world's data pack has a biome where colourful sheep spawn.
 */
public final class BlockStart {
    public static final Path RESOURCES = Path.of("src/test/resources");
    public static Path game;
    static MinecraftServer server;

    private BlockStart() {
    }

    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                game = Files.createTempDirectory("wover-blocks");
                copy(RESOURCES.resolve("wover-pack"), game.resolve("wover-packs/packtest"));
                System.setProperty("wover.catalog.output", game.resolve("catalog.json").toString());
                System.setProperty("wover.catalog.exit", "false");
                server = ProgramStart.server(game, game.resolve("world"), List.of(RESOURCES.resolve("sheep-pack")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
    }
}
