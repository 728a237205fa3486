package de.seltavel.wunderlib.configs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

/**
 * A config kept in {@code <config dir>/<namespace>/<category>.json}. The file is read when the
 * config is created; {@link #save()} writes every value back, the defaults included, so the
 * options are there to edit.
 */
public abstract class ConfigFile extends AbstractConfig {
    private final Path path;
    private final ModCore owner;
    private boolean saved;

    protected ConfigFile(ModCore owner, String category) {
        this(owner, category, () -> null);
    }

    /** A config whose file does not exist yet starts from the values {@code legacy} gives (when it gives any). */
    protected ConfigFile(ModCore owner, String category, Supplier<JsonObject> legacy) {
        this.owner = owner;
        this.path = WunderLoader.getConfigDir().resolve(owner.namespace).resolve(category + ".json");
        if (!Files.isRegularFile(path)) {
            JsonObject old = legacy.get();
            if (old != null) this.root = old;
        } else {
            try {
                JsonObject read = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                this.root = read;
            } catch (IOException | RuntimeException e) {
                owner.LOG.error("Reading the config {} failed, using the defaults", path, e);
            }
        }
    }

    /** The file this config is kept in. */
    public Path path() {
        return path;
    }

    /** Writes the file with every value; {@link #isSaved()} tells whether that worked. */
    public void save() {
        for (Value<?, ?> value : values()) write(value);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
            saved = true;
        } catch (IOException e) {
            saved = false;
            owner.LOG.error("Writing the config {} failed", path, e);
        }
    }

    /** Whether the last {@link #save()} wrote the file. */
    public boolean isSaved() {
        return saved;
    }

    /** The values of {@code keys} in {@code category} of the files, the first file holding a key winning; null when none holds any. */
    public static JsonObject readValues(List<Path> files, String category, List<String> keys) {
        JsonObject values = new JsonObject();
        for (Path file : files) {
            JsonObject from = read(file);
            if (from == null || !from.has(category) || !from.get(category).isJsonObject()) continue;
            for (String key : keys) {
                JsonObject in = from.getAsJsonObject(category);
                if (in.has(key) && !values.has(key)) values.add(key, in.get(key));
            }
        }
        if (values.isEmpty()) return null;
        JsonObject root = new JsonObject();
        root.add(category, values);
        return root;
    }

    /** Takes {@code keys} out of {@code category} of the files; true when every file that held one was written. */
    public static boolean removeValues(List<Path> files, String category, List<String> keys) {
        boolean ok = true;
        for (Path file : files) {
            JsonObject from = read(file);
            if (from == null || !from.has(category) || !from.get(category).isJsonObject()) continue;
            boolean changed = false;
            for (String key : keys) changed |= from.getAsJsonObject(category).remove(key) != null;
            if (!changed) continue;
            try {
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(from), StandardCharsets.UTF_8);
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }

    private static JsonObject read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The options of this file, in the order they were declared. */
    public List<Value<?, ?>> options() {
        return values();
    }

    private static <T> void write(Value<T, ?> value) {
        value.set(value.get());
    }
}
