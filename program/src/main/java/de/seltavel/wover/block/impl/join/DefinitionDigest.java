package de.seltavel.wover.block.impl.join;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.seltavel.wover.block.impl.classify.BlockDefinitionLoader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Digest of the loaded block and item definitions for the join check, reduced to a
 * deterministic hash.
 *
 * <p>Values are canonicalised structurally (object keys sorted recursively),
 * so key order never matters. Each entry also has an 8-byte hash and, for
 * diagnostics, the fields of its canonical JSON.
 */
@ApiStatus.Internal
public final class DefinitionDigest {
    /** Cap on the differing entries returned by {@link Diff#detailed()}. */
    public static final int MAX_DETAILED = 200;

    /** Per-field length cap; longer values are cut and end in "...". */
    public static final int MAX_FIELD_LENGTH = 4000;

    /** Nested objects whose children are diffed individually, keyed "{field}.{child}". */
    private static final List<String> NESTED = List.of("inputs", "overrides", "roles");

    /**
     * A sorted copy of the input. The canonical map holds the same keys.
     */
    private final SortedMap<String, JsonElement> definitions;
    /** {@code kind:id} → canonical JSON (sorted keys, no whitespace), precomputed. */
    private final SortedMap<String, String> canonical = new TreeMap<>();

    private DefinitionDigest(SortedMap<String, JsonElement> definitions) {
        this.definitions = definitions;
        // Every entry is canonicalised up front; fields() still reads the raw JSON.
        definitions.forEach((key, json) -> canonical.put(key, canonical(json)));
    }

    /**
     * Guarded by the synchronized loaded(). Once set it is never recomputed.
     */
    private static DefinitionDigest loaded;

    /**
     * The definitions this game loaded, computed once and cached.
     */
    public static synchronized DefinitionDigest loaded() {
        if (loaded == null) loaded = of(BlockDefinitionLoader.loadedDefinitions());
        return loaded;
    }

    public static DefinitionDigest of(Map<String, JsonElement> definitions) {
        // Copied into a TreeMap so iteration, and therefore hash(), follows key order whatever the
        // caller's map order was.
        return new DefinitionDigest(new TreeMap<>(definitions));
    }

    /**
     * For example, key("block", "ns:stone") gives "block:ns:stone".
     */
    public static String key(String kind, String id) {
        return kind + ":" + id;
    }

    /** Canonical JSON text: object keys sorted recursively, primitives verbatim. */
    public static String canonical(JsonElement json) {
        StringBuilder sb = new StringBuilder();
        write(json, sb);
        return sb.toString();
    }

    private static void write(JsonElement json, StringBuilder sb) {
        if (json.isJsonObject()) {
            // Keys sorted by natural String order: {"b":1,"a":2} is written as {"a":2,"b":1}.
            TreeMap<String, JsonElement> sorted = new TreeMap<>(json.getAsJsonObject().asMap());
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonElement> entry : sorted.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Going through JsonPrimitive quotes and escapes the key as JSON.
                sb.append(new JsonPrimitive(entry.getKey())).append(':');
                write(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (json.isJsonArray()) {
            sb.append('[');
            JsonArray array = json.getAsJsonArray();
            // Array order is kept, so the same elements in another order produce different text.
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) sb.append(',');
                write(array.get(i), sb);
            }
            sb.append(']');
        } else {
            sb.append(json); // primitives serialise verbatim, nulls as "null"
        }
    }

    public int size() {
        return canonical.size();
    }

    /** Hash over all definitions — the top-level comparison. */
    public String hash() {
        // Each entry contributes key, newline, JSON, newline. Renaming an id changes the hash even
        // if its JSON is unchanged.
        MessageDigest digest = sha256();
        canonical.forEach((key, json) ->
                digest.update((key + "\n" + json + "\n").getBytes(StandardCharsets.UTF_8))
        );
        // 32 digest bytes give 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    /** The first 8 bytes of each definition's hash, the wire form of {@link JoinCheckPayloads.Reply}. */
    public SortedMap<String, Long> idHashes() {
        SortedMap<String, Long> hashes = new TreeMap<>();
        canonical.forEach((key, json) -> {
            // Only the JSON is hashed here; the key is carried by the map, not the hash.
            byte[] bytes = sha256().digest(json.getBytes(StandardCharsets.UTF_8));
            long value = 0;
            // Big-endian: bytes 01 02 … 08 give 0x0102030405060708. The mask stops sign extension,
            // and the result may be negative.
            for (int i = 0; i < 8; i++) value = (value << 8) | (bytes[i] & 0xFF);
            hashes.put(key, value);
        });
        return hashes;
    }

    /**
     * Top-level fields of one entry's canonical JSON, with children of {@link #NESTED} objects
     * as separate "{field}.{child}" entries; values capped at {@link #MAX_FIELD_LENGTH}.
     */
    public SortedMap<String, String> fields(String key) {
        SortedMap<String, String> fields = new TreeMap<>();
        JsonElement json = definitions.get(key);
        // A missing or non-object entry yields an empty map.
        if (json == null || !json.isJsonObject()) return fields;
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Only object values are split: "inputs":{"a":1} gives "inputs.a" = "1". A non-object
            // "inputs" stays one field.
            if (NESTED.contains(entry.getKey()) && entry.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> nested : entry.getValue().getAsJsonObject().entrySet()) {
                    fields.put(entry.getKey() + "." + nested.getKey(), cut(canonical(nested.getValue())));
                }
            } else {
                fields.put(entry.getKey(), cut(canonical(entry.getValue())));
            }
        }
        return fields;
    }

    private static String cut(String value) {
        // Example: a 4005-character value becomes its first 4000 characters plus "...", 4003 in
        // all.
        return value.length() <= MAX_FIELD_LENGTH ? value : value.substring(0, MAX_FIELD_LENGTH) + "...";
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Per-entry comparison by 64-bit id-hash. */
    public record Diff(
            List<String> onlyServer,
            List<String> onlyClient,
            List<String> differing
    ) {
        public static Diff of(Map<String, Long> server, Map<String, Long> client) {
            List<String> onlyServer = new ArrayList<>();
            List<String> onlyClient = new ArrayList<>();
            List<String> differing = new ArrayList<>();
            // Sorted copies, so all three lists come out in key order.
            for (Map.Entry<String, Long> entry : new TreeMap<>(server).entrySet()) {
                Long other = client.get(entry.getKey());
                // A key absent on the client, or mapped to null there, counts as server-only.
                if (other == null) {
                    onlyServer.add(entry.getKey());
                } else if (!other.equals(entry.getValue())) {
                    differing.add(entry.getKey());
                }
            }
            for (String key : new TreeMap<>(client).keySet()) {
                if (!server.containsKey(key)) onlyClient.add(key);
            }
            return new Diff(onlyServer, onlyClient, differing);
        }

        public boolean isEmpty() {
            return onlyServer.isEmpty() && onlyClient.isEmpty() && differing.isEmpty();
        }

        /** The differing entries, capped at {@link #MAX_DETAILED}. */
        public List<String> detailed() {
            // The capped result is a view of the first 200 differing keys, not a copy. For
            // example, 250 differing entries give the first 200 in key order.
            return differing.size() <= MAX_DETAILED ? differing : differing.subList(0, MAX_DETAILED);
        }
    }

    /**
     * One field that differs between two builds: its server and client canonical
     * texts. A side reads "(none)" when the field is absent there.
     */
    public record FieldDiff(String path, @Nullable String server, @Nullable String client) {
        /**
         * Field-by-field difference of two field maps (from {@link #fields}), in path order.
         */
        public static List<FieldDiff> of(Map<String, String> server, Map<String, String> client) {
            List<FieldDiff> diffs = new ArrayList<>();
            TreeMap<String, String> paths = new TreeMap<>(server);
            // Union of both sides' paths, iterated in sorted order.
            client.keySet().forEach(path -> paths.putIfAbsent(path, null));
            for (String path : paths.keySet()) {
                String s = server.get(path);
                String c = client.get(path);
                // A path missing on the server side is always reported; the missing side prints as
                // "(none)".
                if (s == null || !s.equals(c)) diffs.add(new FieldDiff(path, s, c));
            }
            return diffs;
        }

        @Override
        public String toString() {
            return path + ": server " + (server == null ? "(none)" : server)
                    + ", client " + (client == null ? "(none)" : client);
        }
    }

    /** Canonical JSON of one entry, or null. */
    public @Nullable String canonicalOf(String key) {
        // Null for a key that is not loaded.
        return canonical.get(key);
    }
}
