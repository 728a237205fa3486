package de.seltavel.wover.block.impl.packs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The rules that decide whether a shim applies to the running game.
 * <p>
 * A shim is a folder with a {@code rules.json} in it. The rules are matched against the environment the
 * game runs in.
 *
 * <pre>
 * {
 *   "description": "...",
 *   "priority": 0,
 *   "when": {
 *     "minecraft": ["&gt;=1.21.4", "&lt;1.21.5"],
 *     "mods":      { "fabric-key-binding-api-v1": ["&gt;=24.0.0"] },
 *     "any":       [ {"minecraft": "&gt;=1.21"}, {"mods": {"x": "1"}} ],
 *     "all":       [],
 *     "not":       {}
 *   }
 * }
 * </pre>
 * <p>
 * Every version is parsed by fabric-loader's {@link VersionPredicate}; for an array of them, one
 * matching predicate is enough. The entries of a condition object must all hold, "all" and "any" take
 * an array of conditions, and "not" takes the condition to negate. An empty "any" is satisfied.
 */
@ApiStatus.Internal
public final class ShimRules {

    private ShimRules() {
    }

    /**
     * These are the only keys allowed at the top of rules.json.
     */
    private static final Set<String> RULE_KEYS = Set.of("description", "priority", "when");

    /**
     * The environment a rule is evaluated in. Everything a condition may ask about goes through here.
     */
    @FunctionalInterface
    public interface Environment {
        /**
         * The environment of the running game, backed by fabric-loader.
         */
        Environment FABRIC = id -> FabricLoader.getInstance()
                .getModContainer(id)
                .map(ModContainer::getMetadata)
                .map(ModMetadata::getVersion);

        /**
         * @return the version of the loaded mod {@code id}, empty if it is not loaded.
         */
        Optional<Version> version(String id);
    }

    /**
     * A rule: what the shim is, and when it applies. A missing {@code when} holds everywhere.
     *
     * @param description for humans.
     * @param priority    higher priority shims are layered later, so they win file conflicts at the same path.
     * @param when        when the shim applies.
     */
    public record Rule(String description, int priority, Condition when) {
    }

    /**
     * Evaluates the expression against the environment.
     *
     * @return a description of why it does not hold, or {@code null} if it does.
     */
    @FunctionalInterface
    public interface Condition {
        @Nullable String failure(Environment env);
    }

    /**
     * Parses a {@code rules.json} document.
     *
     * @throws IllegalArgumentException on anything not in the grammar: an unknown key is not ignored.
     */
    public static Rule parse(JsonElement json) {
        // A document such as an array, a string or JSON null is rejected here.
        if (!(json instanceof JsonObject root)) {
            throw new IllegalArgumentException("rules.json must be an object");
        }

        // Keys are checked first, so a misspelt key like "priorty" fails the whole file instead of
        // being ignored.
        for (String key : root.keySet()) {
            if (!RULE_KEYS.contains(key)) {
                throw new IllegalArgumentException("unknown key '" + key + "' (expected one of " + RULE_KEYS + ")");
            }
        }

        // A description that is missing or not a string becomes "". It is not rejected.
        String description = root.get("description") instanceof JsonPrimitive p && p.isString()
                ? p.getAsString()
                : "";

        int priority = 0;
        if (root.has("priority")) {
            if (!(root.get("priority") instanceof JsonPrimitive p) || !p.isNumber()) {
                throw new IllegalArgumentException("\"priority\" must be a number");
            }
            // Any JSON number is accepted and converted by gson's getAsInt.
            priority = p.getAsInt();
        }

        // Without "when", the rule holds in every environment.
        Condition when = root.has("when")
                ? condition(root.get("when"), "when")
                : env -> null;

        return new Rule(description, priority, when);
    }

    /**
     * Parses one condition object. All of its entries must hold.
     */
    private static Condition condition(JsonElement json, String where) {
        if (!(json instanceof JsonObject entry)) {
            throw new IllegalArgumentException("\"" + where + "\" must be an object");
        }

        List<Condition> parts = new ArrayList<>();
        // Entries are combined with all(), in document order. That order decides which failure is
        // reported when several fail.
        for (Map.Entry<String, JsonElement> item : entry.entrySet()) {
            String key = item.getKey();
            JsonElement value = item.getValue();

            switch (key) {
                case "minecraft" -> parts.add(version("minecraft", value, where + ".minecraft"));
                case "mods" -> {
                    if (!(value instanceof JsonObject mods)) {
                        throw new IllegalArgumentException(
                                "\"" + where + ".mods\" must be an object of mod ids and versions"
                        );
                    }
                    for (Map.Entry<String, JsonElement> mod : mods.entrySet()) {
                        // Each mod is its own condition, and all of them must hold. An empty
                        // "mods" object adds nothing.
                        parts.add(version(mod.getKey(), mod.getValue(), where + ".mods." + mod.getKey()));
                    }
                }
                case "all", "any" -> {
                    if (!(value instanceof JsonArray array)) {
                        throw new IllegalArgumentException(
                                "\"" + where + "." + key + "\" must be an array of conditions"
                        );
                    }
                    List<Condition> children = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        children.add(condition(array.get(i), where + "." + key + "[" + i + "]"));
                    }
                    // An empty "all" or "any" holds.
                    parts.add(key.equals("all") ? all(children) : any(children));
                }
                case "not" -> {
                    Condition inner = condition(value, where + ".not");
                    // The text is captured at parse time for the failure message. For example,
                    // {"not":{"minecraft":">=1.21"}} on 1.21.4 fails with "not
                    // {"minecraft":">=1.21"}".
                    String text = value.toString();
                    parts.add(env -> inner.failure(env) == null ? "not " + text : null);
                }
                default -> throw new IllegalArgumentException(
                        "unknown condition '" + key + "' in \"" + where
                                + "\" (expected minecraft, mods, all, any or not)"
                );
            }
        }
        // An empty object holds, so "not": {} never holds.
        return all(parts);
    }

    private static Condition all(List<Condition> parts) {
        return env -> {
            for (Condition part : parts) {
                String failure = part.failure(env);
                // Only the first failure is returned, and later parts are not evaluated.
                if (failure != null) return failure;
            }
            return null;
        };
    }

    /**
     * Satisfied as soon as one entry is; the failure lists all of them.
     * An empty list is satisfied, like the empty conjunction above.
     */
    private static Condition any(List<Condition> parts) {
        return env -> {
            if (parts.isEmpty()) return null;

            List<String> failures = new ArrayList<>();
            for (Condition part : parts) {
                String failure = part.failure(env);
                if (failure == null) return null;
                failures.add(failure);
            }
            // Example: "none of [Minecraft is 1.20.1, not >=1.21, mod x is not loaded]".
            return "none of " + failures;
        };
    }

    /**
     * One mod id against one predicate, or an array of them (one must hold). The predicates are parsed
     * now, so a typo fails the rules.json.
     */
    private static Condition version(String id, JsonElement value, String where) {
        List<String> texts = new ArrayList<>();
        // An empty array gives no predicates. It then never holds: a loaded mod matches none, and
        // a missing mod fails anyway.
        if (value instanceof JsonPrimitive p && p.isString()) {
            texts.add(p.getAsString());
        } else if (value instanceof JsonArray array) {
            for (JsonElement e : array) {
                if (e instanceof JsonPrimitive p && p.isString()) {
                    texts.add(p.getAsString());
                } else {
                    throw new IllegalArgumentException(
                            "\"" + where + "\" must be a version predicate or an array of them"
                    );
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "\"" + where + "\" must be a version predicate or an array of them"
            );
        }

        List<VersionPredicate> predicates = new ArrayList<>();
        for (String text : texts) {
            try {
                // Predicates are parsed while reading rules.json, not when the rule is evaluated.
                predicates.add(VersionPredicate.parse(text));
            } catch (VersionParsingException e) {
                throw new IllegalArgumentException(
                        "\"" + where + "\": '" + text + "' is not a version predicate: " + e.getMessage(), e
                );
            }
        }

        // "minecraft" is looked up through env.version like any mod id. Only the name in messages
        // differs.
        final String name = id.equals("minecraft") ? "Minecraft" : "mod " + id;

        return env -> {
            Optional<Version> version = env.version(id);
            // A mod that is not loaded fails every predicate. To require absence, use "not", e.g.
            // {"not": {"mods": {"x": "*"}}}.
            if (version.isEmpty()) return name + " is not loaded";

            for (VersionPredicate predicate : predicates) {
                if (predicate.test(version.get())) return null;
            }
            // Example: "mod x is 1.2.0, not >=2.0 or <1.0".
            return name + " is " + version.get().getFriendlyString() + ", not " + String.join(" or ", texts);
        };
    }
}
