// Stand-in for the Fabric loader (not served from Maven Central). It reads every fabric.mod.json on
// the class path, creates the entry points they declare and hands them out by key, as the loader
// does. The host calls boot() once, then invokeEntrypoints for "main" (and "client" on a client).
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    /** key → (mod, class or field reference) in declaration order. */
    private final Map<String, List<Map.Entry<Mod, String>>> entrypoints = new LinkedHashMap<>();
    /** One instance per class, shared between keys, as the loader does. */
    private final Map<String, Object> instances = new HashMap<>();
    private EnvType env = EnvType.SERVER;
    private Path gameDir = Paths.get("run");
    private boolean booted;

    private FabricLoaderImpl() {
    }

    /** Reads the mod metadata from the class path. Called by the host before any entry point. */
    public synchronized void boot(EnvType env, Path gameDir) {
        this.env = env;
        this.gameDir = gameDir;
        if (booted) return;
        booted = true;
        net.minecraft.standin.Hooks.MOD_PACKS.add(net.fabricmc.fabric.impl.resource.ModResourcePackCreator::pack);
        try {
            Enumeration<URL> files = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) read(files.nextElement());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    private void read(URL url) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String root = url.toString().substring(0, url.toString().length() - "fabric.mod.json".length());
        Path rootPath;
        try {
            rootPath = Paths.get(new URL(root).toURI());
        } catch (Exception e) {
            // A root that is not a plain folder leaves the mod with no root paths here. An example
            // is a jar: URL whose zip file system is not open, since Paths.get then throws. The
            // loader gives such a mod its root inside the jar.
            rootPath = null;
        }
        String id = json.get("id").getAsString();
        if (mods.containsKey(id)) return; // a mod on the class path twice (the agent's jar is one) is read once
        Mod mod = new Mod(id, json.has("version") ? json.get("version").getAsString() : "0.0.0", rootPath);
        mods.put(mod.id, mod);
        // "provides" names other ids that this mod answers to, as the loader reads them.
        if (json.has("provides")) {
            for (JsonElement alias : json.getAsJsonArray("provides")) mods.put(alias.getAsString(), mod);
        }
        if (!json.has("entrypoints")) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
            for (JsonElement value : e.getValue().getAsJsonArray()) {
                // Any "adapter" of an object entry is ignored here, and every reference is created
                // by reflection. The loader instead hands such entries to the named language
                // adapter.
                String ref = value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString()
                        : value.getAsString();
                entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(Map.entry(mod, ref));
            }
        }
    }

    /** Calls every entry point of the key, in the order the metadata lists them. */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        for (T entrypoint : getEntrypoints(key, type)) invoker.accept(entrypoint);
    }

    private Object create(String ref) {
        return instances.computeIfAbsent(ref, r -> {
            try {
                // A Class::name reference is read here only as a public static field. The loader's
                // default adapter also accepts a method name there and makes a proxy of the
                // requested interface.
                int field = r.indexOf("::");
                Class<?> cls = Class.forName(field < 0 ? r : r.substring(0, field));
                if (field < 0) return cls.getDeclaredConstructor().newInstance();
                Field f = cls.getField(r.substring(field + 2));
                return f.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create entry point " + r, e);
            }
        });
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (EntrypointContainer<T> c : getEntrypointContainers(key, type)) out.add(c.getEntrypoint());
        return out;
    }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Map.Entry<Mod, String> e : entrypoints.getOrDefault(key, List.of())) {
            Object instance = create(e.getValue());
            if (!type.isInstance(instance)) {
                throw new IllegalStateException("entry point " + e.getValue() + " of '" + key + "' is not a " + type.getName());
            }
            T entrypoint = type.cast(instance);
            Mod mod = e.getKey();
            out.add(new EntrypointContainer<>() {
                @Override
                public T getEntrypoint() {
                    return entrypoint;
                }

                @Override
                public ModContainer getProvider() {
                    return mod;
                }
            });
        }
        return out;
    }

    /**
     * Only mods with a fabric.mod.json on the class path are listed here. The loader also lists
     * built-in mods such as minecraft, java and fabricloader, so isModLoaded gives false for those
     * unless some metadata declares or provides them.
     */
    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(new java.util.LinkedHashSet<>(mods.values()));
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public EnvType getEnvironmentType() {
        return env;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    private record Mod(String id, String version, Path root) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public List<Path> getRootPaths() {
            return root == null ? List.of() : List.of(root);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }

        @Override
        public int compareTo(Version o) {
            // Versions compare as plain strings here, so "1.10.0" sorts before "1.9.0". The loader
            // compares semantic versions by their numbers.
            return version.compareTo(o.getFriendlyString());
        }
    }
}
