// Stand-in for the Fabric API (not served from Maven Central): with -Dfabric-api.gametest the server runs every game
// test of the "fabric-gametest" entry points once it has started: each test gets a helper at a place of its own in the
// overworld, the server ticks until the test succeeds or its ticks run out, and each outcome is printed.
package net.fabricmc.fabric.impl.gametest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.standin.Hooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricGameTestRunner implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("gametest");
    /** The outcome of each test of the last run by name: null when it passed, else why it failed. */
    public static final Map<String, String> RESULTS = new LinkedHashMap<>();

    @Override
    public void onInitialize() {
        if (Boolean.getBoolean("fabric-api.gametest")) Hooks.SERVER_STARTED.add(FabricGameTestRunner::runAll);
    }

    public static void runAll(MinecraftServer server) {
        RESULTS.clear();
        int place = 0;
        for (EntrypointContainer<Object> container : FabricLoader.getInstance().getEntrypointContainers("fabric-gametest", Object.class)) {
            Object tests = container.getEntrypoint();
            List<Method> methods = new ArrayList<>();
            for (Method method : tests.getClass().getMethods()) if (method.isAnnotationPresent(GameTest.class)) methods.add(method);
            methods.sort(Comparator.comparing(Method::getName));
            for (Method method : methods) {
                String name = tests.getClass().getSimpleName() + "." + method.getName();
                String failure = run(server, tests, method, new BlockPos(place++ * 32, 100, 0));
                RESULTS.put(name, failure);
                if (failure == null) LOGGER.info("{} passed", name);
                else LOGGER.error("{} failed: {}", name, failure);
            }
        }
        long failed = RESULTS.values().stream().filter(f -> f != null).count();
        LOGGER.info("{} game tests ran, {} failed", RESULTS.size(), failed);
    }

    private static String run(MinecraftServer server, Object tests, Method method, BlockPos origin) {
        GameTestHelper helper = new GameTestHelper(server.overworld(), origin);
        try {
            method.invoke(tests, helper);
        } catch (InvocationTargetException e) {
            return String.valueOf(e.getCause().getMessage());
        } catch (IllegalAccessException e) {
            return e.toString();
        }
        int maxTicks = method.getAnnotation(GameTest.class).maxTicks();
        for (int tick = 1; tick <= maxTicks; tick++) {
            server.tickServer();
            if (helper.tick(tick == maxTicks)) return null;
        }
        return helper.failure() != null ? helper.failure().getMessage() : "timed out after " + maxTicks + " ticks";
    }
}
