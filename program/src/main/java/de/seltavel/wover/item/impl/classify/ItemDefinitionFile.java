package de.seltavel.wover.item.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import de.seltavel.wover.core.api.codec.CodecValues;
import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The on disk form of an item definition.
 * <p>
 * A file only states the inputs that deviate from their {@link ItemInput} defaults. Inputs of the kind get a name, the last path segment of their id unless
 * that name would be ambiguous (then the full id), and the values are encoded with the input codecs. An empty input block is omitted, a missing condition
 * means {@link DefinitionCondition#always()}.
 *
 * @param kind       the kind the definition builds on
 * @param inputs     the provided inputs
 * @param condition  the condition of the definition
 */
public record ItemDefinitionFile(
        ItemKind kind,
        Map<ItemInput<?>, Object> inputs,
        DefinitionCondition condition
) {
    /**
     * The field carrying the condition.
     */
    public static final String CONDITION = "condition";

    /**
     * read and write signal failures only through FileException. decode and encode turn it into an
     * error result, and any other runtime exception propagates.
     */
    private static final class FileException extends RuntimeException {
        private FileException(String message) {
            super(message);
        }
    }

    public static final MapCodec<ItemDefinitionFile> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.of("kind", "inputs", CONDITION).map(ops::createString);
        }

        @Override
        public <T> DataResult<ItemDefinitionFile> decode(DynamicOps<T> ops, MapLike<T> input) {
            try {
                return DataResult.success(read(ops, input));
            } catch (FileException e) {
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public <T> RecordBuilder<T> encode(ItemDefinitionFile input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            try {
                return write(input, ops, prefix);
            } catch (FileException e) {
                return prefix.withErrorsFrom(DataResult.error(e::getMessage));
            }
        }
    };

    public static final Codec<ItemDefinitionFile> CODEC = MAP_CODEC.codec();

    /**
     * @param entry a recorded entry
     * @return the file form of the entry
     */
    public static ItemDefinitionFile of(ClassifiedItems.Entry entry) {
        return new ItemDefinitionFile(entry.kind(), entry.inputs(), entry.condition());
    }

    /**
     * The inputs minus the ones that are the very default value of their input.
     *
     * @return the stated inputs
     */
    public Map<ItemInput<?>, Object> statedInputs() {
        Map<ItemInput<?>, Object> stated = new LinkedHashMap<>();
        inputs.forEach((key, value) -> {
            // A value counts as default only when it is the same instance as the default. An equal
            // but distinct value is still stated.
            if (!key.defaultValue.isPresent() || key.defaultValue.get() != value) stated.put(key, value);
        });
        return stated;
    }

    /**
     * @param kind an item kind
     * @param key  an input of the kind
     * @return the name of the input inside the items of the kind, the last segment of the id path, the full id when two inputs of the kind share the last
     * path segment
     */
    public static String inputName(ItemKind kind, ItemInput<?> key) {
        // For example, path "tool/durability" gives "durability". If the kind also has
        // "misc/durability", both inputs are named by their full id instead.
        String shortName = lastSegment(key.id.getPath());
        // The count includes key itself when it belongs to the kind, so a clash needs at least one
        // other input.
        long same = kind.inputs().stream().filter(k -> lastSegment(k.id.getPath()).equals(shortName)).count();
        return same > 1 ? key.id.toString() : shortName;
    }

    private static String lastSegment(String path) {
        // For a path without '/', lastIndexOf returns -1, so the whole path is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static <T> ItemDefinitionFile read(DynamicOps<T> ops, MapLike<T> in) {
        T kindJson = in.get("kind");
        if (kindJson == null) throw new FileException("missing field 'kind'");
        // The kind is read first because input names are resolved against its inputs.
        ItemKind kind = ItemKind.CODEC.parse(ops, kindJson).getOrThrow(msg -> new FileException("kind: " + msg));

        Map<ItemInput<?>, Object> inputs = new LinkedHashMap<>();
        T inputsJson = in.get("inputs");
        if (inputsJson != null) {
            MapLike<T> map = ops.getMap(inputsJson).getOrThrow(msg -> new FileException("inputs: " + msg));
            map.entries().forEach(pair -> {
                String name = ops.getStringValue(pair.getFirst()).getOrThrow(msg -> new FileException("inputs: " + msg));
                // A name must match inputName exactly, so an ambiguous input is accepted only
                // under its full id. A repeated name overwrites the earlier value, and values
                // equal to their default are kept.
                ItemInput<?> key = kind.inputs().stream()
                        .filter(k -> inputName(kind, k).equals(name))
                        .findFirst()
                        .orElseThrow(() -> new FileException(kind.id + " has no input '" + name + "'"));
                inputs.put(key, key.decodeValue(ops, pair.getSecond())
                        .getOrThrow(msg -> new FileException("inputs." + name + ": " + msg)));
            });
        }

        T conditionJson = in.get(CONDITION);
        // A missing condition field decodes to always(), which write relies on when it omits the
        // field.
        DefinitionCondition condition = conditionJson == null
                ? DefinitionCondition.always()
                : DefinitionCondition.CODEC.parse(ops, conditionJson)
                .getOrThrow(msg -> new FileException(CONDITION + ": " + msg));

        return new ItemDefinitionFile(kind, inputs, condition);
    }

    private static <T> RecordBuilder<T> write(ItemDefinitionFile file, DynamicOps<T> ops, RecordBuilder<T> out) {
        out.add("kind", ItemKind.CODEC.encodeStart(ops, file.kind).getOrThrow(msg -> new FileException("kind: " + msg)));

        //Sorted by name for a stable output order
        Map<String, T> inputs = new TreeMap<>();
        file.statedInputs().forEach((key, value) -> {
            // A stated input that the kind does not declare fails the whole encode.
            if (!file.kind.inputs().contains(key))
                throw new FileException("input " + key.id + " is not declared by " + file.kind.id);
            inputs.put(inputName(file.kind, key), key
                    .encodeValue(ops, value)
                    .getOrThrow(msg -> new FileException("input " + key.id + ": " + msg)));
        });
        // With nothing stated, the inputs field is left out entirely, and read treats a missing
        // field as no inputs.
        if (!inputs.isEmpty()) {
            RecordBuilder<T> builder = ops.mapBuilder();
            inputs.forEach(builder::add);
            out.add("inputs", builder.build(ops.emptyMap()).getOrThrow(FileException::new));
        }

        // The field is omitted only for the same instance that always() returns, and read restores
        // always() when it is missing.
        if (file.condition != DefinitionCondition.always()) {
            out.add(CONDITION, DefinitionCondition.CODEC
                    .encodeStart(ops, file.condition)
                    .getOrThrow(msg -> new FileException(CONDITION + ": " + msg)));
        }
        return out;
    }

    /**
     * Compares an authored file against a round tripped one.
     *
     * @param authored the authored file
     * @param decoded  the decoded counterpart
     * @param ops      the ops used for encoding the comparison values
     * @param <T>      the data type
     * @return human readable differences, empty when both are equal
     */
    public static <T> List<String> differences(ItemDefinitionFile authored, ItemDefinitionFile decoded, DynamicOps<T> ops) {
        List<String> diffs = new ArrayList<>();
        // Kinds are compared by identity.
        if (authored.kind != decoded.kind) diffs.add("kind " + authored.kind.id + " != " + decoded.kind.id);
        // Conditions are compared by their encoded forms. If both fail to encode, both results are
        // empty and count as equal.
        if (!DefinitionCondition.CODEC.encodeStart(ops, authored.condition).result()
                .equals(DefinitionCondition.CODEC.encodeStart(ops, decoded.condition).result()))
            diffs.add("condition " + authored.condition + " != " + decoded.condition);

        Map<ItemInput<?>, Object> authoredStated = authored.statedInputs();
        Map<ItemInput<?>, Object> decodedStated = decoded.statedInputs();
        // When the stated key sets differ, the values are not compared at all.
        if (!authoredStated.keySet().equals(decodedStated.keySet())) {
            diffs.add("inputs " + authoredStated.keySet() + " != " + decodedStated.keySet());
            return diffs;
        }
        authoredStated.forEach((key, value) -> {
            Object other = decodedStated.get(key);
            if (CodecValues.same(value, other)) return;
            //Not the same value, compare the encoded forms instead
            Optional<T> left = key.encodeValue(ops, value).result();
            Optional<T> right = key.encodeValue(ops, other).result();
            // A value whose encoding fails on the authored side is reported as a difference even
            // if the decoded side fails too.
            if (left.isEmpty() || !left.equals(right))
                diffs.add("input " + key.id + ": " + value + " != " + other);
        });
        return diffs;
    }
}
