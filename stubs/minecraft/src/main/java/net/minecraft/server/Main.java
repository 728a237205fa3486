// Stand-in for Minecraft (not served from Maven Central): the dedicated server's entry: runs the stand-in server on the console
// (standard input), with the data-pack folders given as arguments, in the folder "world".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    public static void main(String[] args) {
        try {
            new MinecraftServer(Path.of("world"), Arrays.stream(args).map(Path::of).toList())
                    .runServer(new BufferedReader(new InputStreamReader(System.in)));
        } catch (Exception e) {
            LOGGER.warn("Failed to start the minecraft server", e);
        }
    }
}
