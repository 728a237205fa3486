package de.seltavel.wover.core.impl.condition;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * True when a value in a mod's config file equals {@code value}: the file
 * {@code config/<mod>/<file>.json}, the value at the dotted {@code key} path inside it. A missing
 * file or key is false.
 */
public record ConfigIs(String mod, String file, String key, String value) implements DefinitionCondition {
    public static final MapCodec<ConfigIs> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("mod").forGetter(ConfigIs::mod),
            Codec.STRING.fieldOf("file").forGetter(ConfigIs::file),
            Codec.STRING.fieldOf("key").forGetter(ConfigIs::key),
            // A boolean is read as its text, so "value": true and "value": "true" match alike.
            Codec.withAlternative(Codec.STRING, Codec.BOOL, String::valueOf).optionalFieldOf("value", "true")
                    .forGetter(ConfigIs::value)
    ).apply(i, ConfigIs::new));

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(mod).resolve(file + ".json");
        if (!Files.isRegularFile(path)) return false;
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement at = JsonParser.parseReader(reader);
            for (String part : key.split("\\.")) {
                if (!at.isJsonObject() || !at.getAsJsonObject().has(part)) return false;
                at = at.getAsJsonObject().get(part);
            }
            return at.isJsonPrimitive() && at.getAsString().equals(value);
        } catch (IOException | RuntimeException e) {
            // An unreadable or malformed file counts as a missing value.
            return false;
        }
    }
}
