package de.seltavel.wover.test.api.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.impl.classify.BlockDefinitionLoader;
import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;

/**
 * Checks that block and item definitions were loaded or dropped as their <i>conditions</i> say.
 *
 * <p>For each block and item definition file of a namespace, read the file's <i>literal</i> {@code condition}, decode it
 * through {@link DefinitionCondition#CODEC} and assert the registry agrees. A condition that decodes but does not hold
 * must leave the entry unregistered; one that holds must register it.
 */
public final class DefinitionsLoadedSweep {
    private DefinitionsLoadedSweep() { }

    /**
     * Every definition file of the namespace must be loaded or dropped as its own condition dictates.
     *
     * @return the problems found. Empty means the loaded registries are consistent with the definition files - the loader neither registered an entry its condition excluded, nor dropped one it
     *     admitted.
     */
    public static List<String> verify(String namespace) {
        var problems = new ArrayList<String>();
        // Built from the built-in registries alone, so conditions decode against static registry
        // content and not against world data.
        DynamicOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
        );

        var blocks = new ArrayList<BlockDefinitionLoader.Source>();
        var items = new ArrayList<BlockDefinitionLoader.Source>();
        // Fills both lists; items share the block loader's Source type.
        BlockDefinitionLoader.discover(blocks, items);

        // Counts files of the namespace whatever their outcome, for the empty check below.
        int files = 0;
        for (var s : blocks) {
            if (!s.id().getNamespace().equals(namespace)) continue;
            files++;
            check(s, BuiltInRegistries.BLOCK.containsKey(s.id()), "block", ops, problems);
        }
        for (var s : items) {
            if (!s.id().getNamespace().equals(namespace)) continue;
            files++;
            check(s, BuiltInRegistries.ITEM.containsKey(s.id()), "item", ops, problems);
        }
        // Finding no file at all is a problem, so a mistyped namespace cannot pass with an empty
        // list.
        if (files == 0) problems.add("no definition file found for " + namespace);

        // the loader's own accounting must agree as well
        problems.addAll(BlockDefinitionLoader.verifyLoaded(namespace));
        return problems;
    }

    private static void check(
            BlockDefinitionLoader.Source s,
            boolean loaded,
            String type,
            DynamicOps<JsonElement> ops,
            List<String> problems
    ) {
        // a file with no `condition` is a definition that holds
        JsonElement raw = BlockDefinitionLoader.readFile(s);
        // A missing condition, or a file whose root is not an object, counts as holding.
        boolean condition = true;
        if (raw.isJsonObject() && raw.getAsJsonObject().has("condition")) {
            // the file's literal condition, decoded through the live codec
            DataResult<DefinitionCondition> parsed = DefinitionCondition.CODEC.parse(
                    ops,
                    raw.getAsJsonObject().get("condition")
            );
            if (parsed.error().isPresent()) {
                // An undecodable condition is reported alone; registration is not compared for
                // that file.
                problems.add(s.label() + ": " + parsed.error().get().message());
                return;
            }
            // The condition is evaluated now, after loading, so it is assumed to give the same
            // answer it gave the loader.
            condition = parsed.result().orElseThrow().test();
        }
        // Both mismatches are problems: registered though excluded, or dropped though admitted.
        if (condition && !loaded) {
            problems.add(type + " " + s.id() + " is not registered, though the condition of " + s.label() + " holds");
        } else if (!condition && loaded) {
            problems.add(type + " " + s.id() + " is registered, though the condition of " + s.label() + " does not hold");
        }
    }
}
