package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * Does the host's part: boots the loader stand-in, which creates the program's entry points from
 * fabric.mod.json and calls them in the host's order.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.boot(EnvType.SERVER, Path.of("run"));
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) System.out.println("> " + line);
    }
}
