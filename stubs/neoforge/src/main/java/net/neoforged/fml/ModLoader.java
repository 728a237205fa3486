// Stand-in for NeoForge (not served from Maven Central): the host's mod loading, plainly. It reads
// every META-INF/neoforge.mods.toml on the class path (with tomlj), finds the @Mod classes of the
// mods each names in the class files beside it, and constructs them for the side, mod by mod in the
// order the file lists them, each with its mod's container (and its bus and the side where the
// constructor takes them). The host then posts the lifecycle events on the mods' buses.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.tomlj.Toml;
import org.tomlj.TomlArray;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "L" + Mod.class.getName().replace('.', '/') + ";";
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {
    }

    /** Reads the mods' files and constructs their @Mod classes that are meant for the side. */
    public static void gatherAndInitializeMods(Dist dist) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier call
                    }
                }
                Path toml = Path.of(uri);
                Map<String, List<Class<?>>> mods = new LinkedHashMap<>();
                TomlArray declared;
                try (InputStream in = Files.newInputStream(toml)) {
                    declared = Toml.parse(in).getArrayOrEmpty("mods");
                }
                for (int i = 0; i < declared.size(); i++) mods.put(declared.getTable(i).getString("modId"), new ArrayList<>());
                Path root = toml.getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                        if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION)) continue;
                        String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                        Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                        Mod mod = type.getAnnotation(Mod.class);
                        if (mod != null && mods.containsKey(mod.value()) && Arrays.asList(mod.dist()).contains(dist)) {
                            mods.get(mod.value()).add(type);
                        }
                    }
                }
                for (Map.Entry<String, List<Class<?>>> mod : mods.entrySet()) {
                    ModContainer container = new ModContainer(mod.getKey());
                    MODS.add(container);
                    for (Class<?> type : mod.getValue()) construct(type, container, dist);
                }
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the mods of " + MODS_TOML, e);
        }
    }

    private static void construct(Class<?> type, ModContainer container, Dist dist) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p == IEventBus.class ? container.getEventBus() : p == Dist.class ? dist : container)
                .toArray();
        constructor.newInstance(args);
    }

    /** Posts the event on every mod's bus, in the order the mods were constructed. */
    public static void postEvent(Event event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
    }
}
