package de.seltavel.wunderlib.configs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A config kept in {@code <config dir>/<namespace>/<category>.json}. The file is read when the
 * config is created; {@link #save()} writes every value back, the defaults included, so the
 * options are there to edit.
 */
public abstract class ConfigFile extends AbstractConfig {
    private final Path path;

    protected ConfigFile(ModCore owner, String category) {
        this.path = WunderLoader.getConfigDir().resolve(owner.namespace).resolve(category + ".json");
        if (Files.isRegularFile(path)) {
            try {
                JsonObject read = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                this.root = read;
            } catch (IOException | RuntimeException e) {
                owner.LOG.error("Reading the config {} failed, using the defaults", path, e);
            }
        }
    }

    /** Writes the file with every value. */
    public void save() {
        for (Value<?, ?> value : values()) write(value);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Writing the config " + path + " failed", e);
        }
    }

    private static <T> void write(Value<T, ?> value) {
        value.set(value.get());
    }
}
