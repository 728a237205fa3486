package de.seltavel.wover.test.api.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.Flag;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.block.api.classify.Variant;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.core.api.codec.CodecValues;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKind;
import de.seltavel.wover.item.impl.classify.ClassifiedItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.block.Block;

/**
 * Verifies that every classification value of a namespace can be encoded and decoded.
 *
 * <p>Every classification value - each overridden {@link ValueKey} and input on every classified block and each
 * {@link ItemInput} on every classified item - must survive <code>encode -> decode</code> and land back equal to what
 * went in.
 *
 * <h2>Deferred, not failed</h2>
 *
 * A value whose encode error matches {@link #DEFERRED} has no wire form and is reported as <b>deferred</b> rather than
 * broken. A value fails this sweep only when its key is missing from its registry, its encode fails for another reason,
 * its decode fails, or it decodes to something unequal. Equality is checked with
 * {@linkplain CodecValues#same(Object, Object) CodecValues.same}, falling back to comparing the re-encoded JSON.
 */
public final class ClassificationCodecSweep {

    /**
     * Mutable tallies filled in by sweep; checked counts successes only, and comparedByJson is a
     * subset of it.
     */
    public static final class Report {
        public int blocks;
        public int items;
        public int checked;
        /** Values that only matched by re-encoding to the same JSON. */
        public int comparedByJson;
        /** by key: values that round-tripped. */
        public final Map<String, Integer> passed = new TreeMap<>();
        /** by reason: the owners that carry a value that could not be encoded. */
        public final Map<String, List<String>> deferred = new TreeMap<>();
        /** a value that failed in an unexpected way. */
        public final List<String> unexpected = new ArrayList<>();

        /**
         * The deferred total counts owners across all reasons, so one owner with two deferred
         * values counts twice.
         */
        public String summary() {
            var sb = new StringBuilder();
            sb.append(blocks).append(" blocks, ")
                    .append(items)
                    .append(" items, ")
                    .append(checked)
                    .append(" values round-tripped (")
                    .append(comparedByJson)
                    .append(" compared by JSON), ")
                    .append(unexpected.size())
                    .append(" unexpected, ")
                    .append(deferred.values().stream().mapToInt(List::size).sum())
                    .append(" deferred");
            // Shows at most three owners per reason; details() lists them all.
            deferred.forEach((reason, blockList) -> sb.append("\n  deferred ")
                                                      .append(blockList.size())
                                                      .append("x ")
                                                      .append(reason)
                                                      .append(" e.g. ")
                                                      .append(blockList.subList(0, Math.min(3, blockList.size()))));
            return sb.toString();
        }
    }

    /** Encode step with the value type erased, so every key and value kind fits alike. */
    private interface EncoderFn {DataResult<JsonElement> apply(DynamicOps<JsonElement> ops, Object value);}

    /**
     * The decoded type is erased too, so the equality check has to go through CodecValues.same
     * instead of a typed equals.
     */
    private interface DecoderFn {DataResult<?> apply(DynamicOps<JsonElement> ops, JsonElement json);}

    /** The full report, for logging from a test: {@link Report#summary()} is the headline, this is the list behind it. */
    public static String details(Report report) {
        // Same data as summary(), but with every owner listed instead of the first three.
        var sb = new StringBuilder(report.summary()).append("\n\npassed per key:\n");
        report.passed.forEach((key, count) -> sb.append("  ").append(count).append("x ").append(key).append('\n'));
        sb.append("\ndeferred:\n");
        report.deferred.forEach((reason, blocks) -> sb.append("  ")
                                                      .append(blocks.size())
                                                      .append("x ")
                                                      .append(reason)
                                                      .append("\n    ")
                                                      .append(String.join(", ", blocks))
                                                      .append('\n'));
        sb.append("\nunexpected:\n");
        report.unexpected.forEach(u -> sb.append("  ").append(u).append('\n'));
        return sb.toString();
    }

    private ClassificationCodecSweep() { }

    /** {@link RegistryOps} so registry references encode as holder ids. */
    public static DynamicOps<JsonElement> opsFor(HolderLookup.Provider registries) { return RegistryOps.create(JsonOps.INSTANCE, registries); }

    /**
     * Round-trips every authored block and every classified item of the namespace, collecting deferred and unexpected
     * values as well.
     */
    public static Report sweep(String namespace, DynamicOps<JsonElement> ops) {
        var report = new Report();
        // Walks the whole block registry and filters by namespace, so blocks of other namespaces
        // are never classified or counted.
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals(namespace)) continue;
            Optional<BlockClassification> authored = ClassifiedBlocks.authored(block);
            if (authored.isEmpty()) continue; // no authored classification: nothing to check
            report.blocks++;
            sweepBlock(report, id.toString(), authored.get(), ops);
        }
        // Items need no authored check: every classified item of the namespace is swept and
        // counted.
        for (var entry : ClassifiedItems.all()) {
            if (!entry.id().getNamespace().equals(namespace)) continue;
            report.items++;
            sweepItem(report, entry, ops);
        }
        return report;
    }

    // a block's own authored vocabulary

    private static void sweepBlock(Report report, String owner, BlockClassification c, DynamicOps<JsonElement> ops) {
        // Kind and material are always round-tripped; variant and finish only when present.
        roundTrip(report, owner, "kind", Kind.CODEC, c.kind, ops);
        roundTrip(report, owner, "material", MaterialInstance.CODEC, c.material, ops);
        c.variant.ifPresent(v -> roundTrip(report, owner, "variant", Variant.CODEC, v, ops));
        c.finish.ifPresent(f -> roundTrip(report, owner, "finish", Finish.CODEC, f, ops));

        for (Flag flag : c.flags) {
            // The label keeps the flag type id for messages, but roundTripValue counts every flag
            // under the single key "flag".
            roundTrip(report, owner, "flag " + flag.type.id, Flag.CODEC, flag, ops);
        }

        for (Map.Entry<ValueKey<?>, Object> e : c.overrides.entrySet()) {
            ValueKey<?> key = e.getKey();
            // a key that is not the registered instance for its id
            if (ValueKey.get(key.id).orElse(null) != key) {
                report.unexpected.add(owner + ": value key " + key.id + " is not in the registry");
            }
            // the value's type is erased here, so the key's own encode/decode reaches its codec
            roundTripValue(
                    report,
                    owner,
                    "override " + key.id,
                    key::encodeValue,
                    key::decodeValue,
                    e.getValue(),
                    ops);
        }

        for (Map.Entry<InputKey<?>, Object> e : c.inputs.entrySet()) {
            InputKey<?> key = e.getKey();
            roundTripValue(
                    report,
                    owner,
                    "input " + key.id,
                    key::encodeValue,
                    key::decodeValue,
                    e.getValue(),
                    ops);
        }
    }

    // an item's own vocabulary

    private static void sweepItem(Report report, ClassifiedItems.Entry entry, DynamicOps<JsonElement> ops) {
        String owner = entry.id().toString();
        roundTrip(report, owner, "item kind", ItemKind.CODEC, entry.kind(), ops);

        for (Map.Entry<ItemInput<?>, Object> e : entry.inputs().entrySet()) {
            ItemInput<?> key = e.getKey();
            roundTripValue(
                    report,
                    owner,
                    "input " + key.id,
                    key::encodeValue,
                    key::decodeValue,
                    e.getValue(),
                    ops);
        }
    }

    // round-trip

    /**
     * Round-trips a value through a typed {@link Codec}.
     */
    private static <T> void roundTrip(Report report, String owner, String what, Codec<T> codec, T value, DynamicOps<JsonElement> ops) {
        // The unchecked cast holds: the first encode gets the typed value, and the re-encode gets
        // what codec.parse returned.
        roundTripValue(report, owner, what, (o, v) -> codec.encodeStart(o, (T) v), codec::parse, value, ops);
    }

    private static void roundTripValue(
            Report report, String owner, String what, EncoderFn encoder, DecoderFn decoder, Object value, DynamicOps<JsonElement> ops
    ) {
        // The collapsed key groups passed and deferred entries; decode failures keep the full
        // `what` in their messages.
        String key = what.startsWith("flag ") ? "flag" : what; // all flags are counted under one key
        JsonElement json;
        try {
            DataResult<JsonElement> result = encoder.apply(ops, value);
            // Any error counts as an encode failure, even when a partial result is also present.
            DataResult.Error<JsonElement> error = result.error().orElse(null);
            if (error != null) {
                fail(report, owner, key, error.message());
                return;
            }
            // With no error present the result is present, so this does not throw.
            json = result.result().orElseThrow();
        } catch (RuntimeException e) {
            // A thrown exception goes through the same DEFERRED check as an error message, using
            // its toString (class name plus message).
            fail(report, owner, key, String.valueOf(e));
            return;
        }

        Object round;
        try {
            DataResult<?> result = decoder.apply(ops, json);
            DataResult.Error<?> error = result.error().orElse(null);
            if (error != null) {
                // Decode failures are never deferred: a value that encoded must decode.
                report.unexpected.add(owner + " " + what + ": decode of " + json + " failed: " + error.message());
                return;
            }
            round = result.result().orElseThrow();
        } catch (RuntimeException e) {
            report.unexpected.add(owner + " " + what + ": decode of " + json + " threw " + e);
            return;
        }
        boolean viaJson = false;
        boolean equal = CodecValues.same(value, round);
        if (!equal) {
            // weaker check: re-encoding the decoded value gives the same json
            try {
                DataResult<JsonElement> again = encoder.apply(ops, round);
                if (again.result().isPresent() && again.result().get().equals(json)) {
                    equal = true;
                    viaJson = true;
                }
            } catch (RuntimeException e) {
                // a decoded value that cannot be re-encoded stays unequal
            }
        }
        if (!equal) {
            report.unexpected.add(owner + " " + what + ": " + value + " decoded to " + round + " (json " + json + ")");
            return;
        }
        // The JSON fallback still counts as a pass; it is only tallied separately.
        if (viaJson) report.comparedByJson++;
        report.checked++;
        report.passed.merge(key, 1, Integer::sum);
    }

    private static void fail(Report report, String owner, String key, String message) {
        // Newlines are flattened so the pattern and the one-line report entries see a single line;
        // find() matches anywhere in it.
        String flat = message.replace('\n', ' ');
        if (DEFERRED.matcher(flat).find()) {
            // Entries are grouped by key plus shortened message, so identical reasons pool their
            // owners; one owner can appear more than once.
            report.deferred.computeIfAbsent(key + ": " + shorten(flat), k -> new ArrayList<>()).add(owner);
        } else {
            report.unexpected.add(owner + " " + key + ": cannot encode: " + shorten(flat));
        }
    }

    // encode errors with these messages mark values that have no wire form: they are deferred, not failed
    private static final Pattern DEFERRED = Pattern.compile(
            "no template|plain lambda|plain supplier|not a BlockModel with a template|is null|no id; register");

    /**
     * Caps report text at 140 characters, e.g. a 200-character message becomes its first 140 plus
     * "...", 143 in all.
     */
    private static String shorten(String s) { return s.length() > 140 ? s.substring(0, 140) + "..." : s; }
}
