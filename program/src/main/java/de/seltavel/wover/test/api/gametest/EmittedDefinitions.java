package de.seltavel.wover.test.api.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.impl.classify.BlockDefinitionFile;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.item.impl.classify.ClassifiedItems;
import de.seltavel.wover.item.impl.classify.ItemDefinitionFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Checks that every file-backed block and item definition of a namespace has a file under
 * {@code data/<namespace>/wover/} <i>and</i> that each file still describes what it was made from.
 *
 * <p>{@link ClassificationCodecSweep} proves a classification survives encode-&gt;decode <i>in memory</i>; this reads the
 * JSON from the classpath, decodes it and compares every field against the definition it should describe.
 */
public final class EmittedDefinitions {

    /** Number of block and item files checked, and every reason a definition did not survive its round trip. */
    public record Result(int blockFiles, int itemFiles, List<String> problems) { }

    /**
     * Matches the shape of Codec.parse, so each file type passes its own codec.
     */
    @FunctionalInterface
    private interface ParseFn<F> {
        DataResult<F> parse(DynamicOps<JsonElement> ops, JsonElement json);
    }

    private EmittedDefinitions() { }

    public static Result verify(String namespace, DynamicOps<JsonElement> ops) {
        var problems = new ArrayList<String>();
        // Counts files found, including ones that failed to parse or differ; only missing files
        // are left out.
        int blockFiles = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals(namespace)) continue;
            Optional<BlockClassification> authored = ClassifiedBlocks.authored(block);
            Optional<ClassifiedBlocks.Definition> def = ClassifiedBlocks.definition(block);
            // only authored blocks with a definition own a file
            if (authored.isEmpty() || def.isEmpty()) continue;
            if (def.get().roleOf() != null) continue; // a role block has no file of its own
            // Definitions that are not file-backed are not expected to have a file and are
            // skipped.
            if (!def.get().fileBacked()) continue;
            // Built from the in-memory definition; the file on disk is compared against it.
            BlockDefinitionFile expected = BlockDefinitionFile.of(authored.get(), def.get());
            // every field of the file is compared, so a field the codec does not carry shows up here
            if (check(
                    id,
                    "block",
                    (o, json) -> BlockDefinitionFile.CODEC.parse(o, json),
                    (decoded, o) -> BlockDefinitionFile.differences(expected, decoded, o),
                    ops,
                    problems
            )) blockFiles++;
        }
        int itemFiles = 0;
        for (var entry : ClassifiedItems.all()) {
            if (!entry.id().getNamespace().equals(namespace)) continue;
            if (!entry.fileBacked()) continue;
            ItemDefinitionFile expected = ItemDefinitionFile.of(entry);
            if (check(
                    entry.id(),
                    "item",
                    (o, json) -> ItemDefinitionFile.CODEC.parse(o, json),
                    (decoded, o) -> ItemDefinitionFile.differences(expected, decoded, o),
                    ops,
                    problems
            )) {
                itemFiles++;
            }
        }
        return new Result(blockFiles, itemFiles, problems);
    }

    /** @return {@code false} only when the file is missing */
    private static <F> boolean check(
            Identifier id,
            String type,
            ParseFn<F> parse,
            BiFunction<F, DynamicOps<JsonElement>, List<String>> differences,
            DynamicOps<JsonElement> ops,
            List<String> problems
    ) {
        // the file as the classpath serves it
        String path = "data/" + id.getNamespace() + "/wover/" + type + "/" + id.getPath() + ".json";
        // ClassLoader resource paths take no leading slash, so the path begins with "data/".
        try (InputStream in = EmittedDefinitions.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                problems.add(id + ": no file " + path);
                // A missing file is the only case left out of the file count.
                return false;
            }
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            DataResult<F> parsed = parse.parse(ops, json);
            if (parsed.error().isPresent()) {
                problems.add(id + ": " + parsed.error().get().message());
                // A file that fails to parse still counts as a file; only the problem is recorded.
                return true;
            }
            List<String> diff = differences.apply(parsed.result().orElseThrow(), ops);
            // All differences of one file go on a single line, joined by "; ".
            if (!diff.isEmpty()) problems.add(id + ": " + String.join("; ", diff));
        } catch (IOException | RuntimeException e) {
            // Read errors and malformed JSON (JsonParser throws runtime exceptions) become
            // problems, and the file still counts.
            problems.add(id + ": " + e);
        }
        return true;
    }
}
