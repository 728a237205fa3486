/*
 * Converts a single block definition to and from a serialized key-value map through any
 * DynamicOps, and compares an authored definition with its decoded copy. read requires "kind" and
 * "material", starts a classification builder from them, then adds each optional section. write
 * emits only what differs from defaults: non-default inputs, traits whose type has a codec, and a
 * condition other than always(). Both directions signal problems by throwing FileException, which
 * MAP_CODEC turns into a DataResult error. differences reports every mismatch between two
 * definitions and treats values with equal encodings as the same.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.BlockFactories;
import de.seltavel.wover.block.api.classify.BlockFactory;
import de.seltavel.wover.block.api.classify.BlockItemFactories;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.Flag;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.Role;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.block.api.classify.Variant;
import de.seltavel.wover.core.api.codec.CodecValues;
import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * A single block's definition as stated in a file: its classification (kind, variant, material, finish, inputs,
 * overrides, flags and traits), its factories, item and roles, and its registration condition. {@link #read} and
 * {@link #write} are the two directions of {@link #MAP_CODEC}.
 *
 * @param classification the authored classification of the block
 * @param factory        the block factory, if any
 * @param noItem         whether the block has no block item
 * @param itemFactory    the block item factory, if any
 * @param roles          the roles bound to the block
 * @param condition      the registration condition, {@link DefinitionCondition#always()} when there is none
 */
public record BlockDefinitionFile(
        BlockClassification classification,
        @org.jetbrains.annotations.Nullable BlockFactory factory,
        boolean noItem,
        @org.jetbrains.annotations.Nullable BlockDefinition.BlockItemFactory itemFactory,
        Map<Role, Identifier> roles,
        DefinitionCondition condition
) {

    /** Namespace assumed for value keys written without one. */
    private static final String DEFAULT_NAMESPACE = "wover";

    /** The file key the definition condition is read from and written to. */
    public static final String CONDITION = "condition";

    /** Parsing failures and invalid authored state as messages, not stack traces. */
    private static final class FileException extends RuntimeException {
        /**
         * Thrown from the read and write helpers and caught only in MAP_CODEC's decode and encode,
         * so that only its message reaches the caller.
         */
        private FileException(String message) {
            super(message);
        }
    }

    /**
     * Delegates to read and write and converts FileException into a DataResult error; exceptions
     * of any other type are not caught here and propagate.
     */
    public static final MapCodec<BlockDefinitionFile> MAP_CODEC = new MapCodec<>() {
        // The twelve keys that read looks up and write may emit; keys() reports them as strings
        // created by the given ops.
        private static final List<String> KEYS = List.of(
                "kind", "variant", "material", "finish",
                "inputs", "overrides", "flags", "traits",
                "factory", "item", "roles", CONDITION);

        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return KEYS.stream().map(ops::createString);
        }

        @Override
        public <T> DataResult<BlockDefinitionFile> decode(DynamicOps<T> ops, MapLike<T> input) {
            try {
                return DataResult.success(read(ops, input));
            } catch (FileException e) {
                // Only the message is kept; a failed decode carries no partial result.
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public <T> RecordBuilder<T> encode(BlockDefinitionFile file, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            try {
                return write(file, ops, prefix);
            } catch (FileException e) {
                // The error is attached to the builder instead of being thrown, so the failure
                // travels with the record being built.
                return prefix.withErrorsFrom(DataResult.error(e::getMessage));
            }
        }
    };

    /**
     * Wraps the map codec for places that need a full Codec; the whole encoded value is the map of
     * file keys.
     */
    public static final Codec<BlockDefinitionFile> CODEC = MAP_CODEC.codec();

    /** Dispatches traits by their type; types without a codec cannot be stated in a file and are refused. */
    private static final Codec<BlockTrait> TRAIT = Traits.CODEC
            .<TraitType<?>>flatXmap(type -> type.codec.isPresent()
                            ? DataResult.success(type)
                            : DataResult.error(() -> "Trait type " + type.id
                                    + " has no codec and cannot be stated in a file"),
                    DataResult::success)
            .dispatch("type", BlockTrait::type, type -> type.codec.orElseThrow());

    /** Combines a classification with the rest of a block's definition into a file. */
    public static BlockDefinitionFile of(BlockClassification classification, ClassifiedBlocks.Definition definition) {
        // Copies only factory, noItem, itemFactory, roles and condition; the definition's roleOf
        // and fileBacked are not part of a file.
        return new BlockDefinitionFile(classification, definition.factory(),
                definition.noItem(), definition.itemFactory(), definition.roles(), definition.condition());
    }

    // ---- the authored delta ---------------------------------------------------------------------

    /**
     * The inputs the file states: every input whose key has no default, or whose value is not the key's default
     * instance.
     */
    public static Map<InputKey<?>, Object> statedInputs(BlockClassification classification) {
        // A LinkedHashMap keeps the classification's input order.
        Map<InputKey<?>, Object> stated = new LinkedHashMap<>();
        classification.inputs.forEach((key, value) -> {
            // The default is compared by reference, so a value that equals the default but is a
            // different instance still counts as stated; only the default instance itself is left
            // out.
            if (key.defaultValue.isEmpty() || key.defaultValue.get() != value) stated.put(key, value);
        });
        return stated;
    }

    /**
     * The traits the file states: the ones whose type registered a codec. Codec-less traits are left out by the
     * writer and by the round-trip comparison.
     */
    public static List<BlockTrait> writtenTraits(BlockClassification classification) {
        // Keeps the classification's order, which differences relies on when it pairs traits by
        // position.
        return classification.customTraits.stream()
                .filter(trait -> trait.type().codec.isPresent())
                .toList();
    }

    // ---- key names on disk ----------------------------------------------------------------------

    /**
     * The on-disk name of an input: the last segment of its path, or its full id where another input of the kind
     * shares that segment.
     */
    public static String inputName(Kind kind, InputKey<?> key) {
        String path = key.id.getPath();
        // lastIndexOf returns -1 when there is no slash, so a path "log" yields "log", and
        // "wood/log" also yields "log".
        String shortName = path.substring(path.lastIndexOf('/') + 1);
        // If the kind declares inputs "a:oak/log" and "a:birch/log", both shorten to "log", so
        // each is named by its full id, while a lone "a:oak/plank" is written as "plank".
        boolean shared = kind.inputs().stream()
                .filter(other -> other.id.getPath().substring(other.id.getPath().lastIndexOf('/') + 1)
                        .equals(shortName))
                .count() > 1;
        return shared ? key.id.toString() : shortName;
    }

    /** The on-disk name of an override: its path for keys in the default namespace, its full id otherwise. */
    public static String valueName(ValueKey<?> key) {
        // For example, a key "wover:hardness" is written as "hardness" and "other:hardness" keeps
        // its full id; findValue reverses this.
        return key.id.getNamespace().equals(DEFAULT_NAMESPACE) ? key.id.getPath() : key.id.toString();
    }

    /** Finds the kind's input whose on-disk name (see {@link #inputName}) is {@code name}. */
    private static InputKey<?> findInput(Kind kind, String name) {
        // Linear search that applies the same naming as inputName, so a short name that the kind
        // shares between inputs matches none of them and fails.
        for (InputKey<?> key : kind.inputs()) {
            if (inputName(kind, key).equals(name)) return key;
        }
        throw new FileException(kind.id + " has no input '" + name + "'");
    }

    /**
     * A name containing ':' is parsed as a full id; any other name is prefixed with the default
     * namespace, so "hardness" looks up "wover:hardness".
     */
    private static ValueKey<?> findValue(String name) {
        // Names without a namespace are keys in the default namespace.
        Identifier id = name.indexOf(':') >= 0
                ? Identifier.tryParse(name)
                : Identifier.tryParse(DEFAULT_NAMESPACE + ":" + name);
        // tryParse returns null for a malformed id, which is reported separately from an id that
        // parses but has no registered key.
        if (id == null) throw new FileException("Invalid value key '" + name + "'");
        return ValueKey.get(id).orElseThrow(() -> new FileException("Unknown value key '" + name + "'"));
    }

    /**
     * Prefixes codec errors with the field name, giving messages such as "kind: <codec message>".
     */
    private static <T, V> V parse(String field, Codec<V> codec, DynamicOps<T> ops, T value) {
        return codec.parse(ops, value)
                .getOrThrow(msg -> new FileException(field + ": " + msg));
    }

    private static <T, V> T print(String field, Codec<V> codec, DynamicOps<T> ops, V value) {
        return codec.encodeStart(ops, value)
                .getOrThrow(msg -> new FileException(field + ": " + msg));
    }

    @SuppressWarnings("unchecked")
    private static <T> BlockDefinitionFile read(DynamicOps<T> ops, MapLike<T> in) {
        // Kind and material are checked before either is parsed because the classification builder
        // cannot be created without both.
        T kindJson = in.get("kind");
        T materialJson = in.get("material");
        if (kindJson == null) {
            throw new FileException("missing field 'kind'");
        }
        if (materialJson == null) {
            throw new FileException("missing field 'material'");
        }

        Kind kind = parse("kind", Kind.CODEC, ops, kindJson);
        MaterialInstance material = parse("material", MaterialInstance.CODEC, ops, materialJson);

        // Every later section adds onto this builder; build() is called only once all of them have
        // been read.
        BlockClassification.Builder builder = BlockClassification.of(kind, material);

        T variantJson = in.get("variant");
        if (variantJson != null) {
            Variant variant = parse("variant", Variant.CODEC, ops, variantJson);
            // The builder refuses some variants with IllegalArgumentException; converting it keeps
            // that failure inside the DataResult rather than letting it escape the codec.
            try {
                builder.variant(variant);
            } catch (IllegalArgumentException illegal) {
                throw new FileException("variant: " + illegal.getMessage());
            }
        }

        T finishJson = in.get("finish");
        if (finishJson != null) {
            builder.finish(parse("finish", Finish.CODEC, ops, finishJson));
        }

        T inputsJson = in.get("inputs");
        if (inputsJson != null) {
            // entries requires a map whose keys are strings, and findInput resolves each key
            // against the kind's own inputs only.
            for (Map.Entry<String, T> entry : entries("inputs", ops, inputsJson)) {
                InputKey<?> key = findInput(kind, entry.getKey());
                // Each input decodes its value with its own codec; the result is an Object because
                // the key's type is a wildcard, and putInput restores it.
                Object value = key.decodeValue(ops, entry.getValue())
                        .getOrThrow(msg -> new FileException("inputs." + entry.getKey() + ": " + msg));
                putInput(builder, key, value);
            }
        }

        T overridesJson = in.get("overrides");
        if (overridesJson != null) {
            for (Map.Entry<String, T> entry : entries("overrides", ops, overridesJson)) {
                ValueKey<?> key = findValue(entry.getKey());
                Object value = key.decodeValue(ops, entry.getValue())
                        .getOrThrow(msg -> new FileException("overrides." + entry.getKey() + ": " + msg));
                putOverride(builder, key, value);
            }
        }

        T flagsJson = in.get("flags");
        if (flagsJson != null) {
            // Flags are parsed one by one and added in file order; an error names only the "flags"
            // field, not the index.
            for (T flag : list("flags", ops, flagsJson)) {
                builder.flag(parse("flags", Flag.CODEC, ops, flag));
            }
        }

        T traitsJson = in.get("traits");
        if (traitsJson != null) {
            for (T trait : list("traits", ops, traitsJson)) {
                // Each entry is dispatched on its "type" field through TRAIT, so an entry whose
                // type has no codec fails here.
                builder.addTrait(parse("traits", TRAIT, ops, trait));
            }
        }

        // Without a "factory" key the file has a null block factory.
        BlockFactory factory = null;
        T factoryJson = in.get("factory");
        if (factoryJson != null) {
            factory = parse("factory", BlockFactories.CODEC, ops, factoryJson);
        }

        boolean noItem = false;
        BlockDefinition.BlockItemFactory itemFactory = null;
        T itemJson = in.get("item");
        if (itemJson != null) {
            // "item" takes three shapes: the string "default", the string "none", or a map holding
            // a "factory". Leaving it out behaves like "default".
            Optional<String> itemName = ops.getStringValue(itemJson).result();
            if (itemName.isPresent()) {
                switch (itemName.get()) {
                    case "default" -> noItem = false;
                    case "none" -> noItem = true;
                    default -> throw new FileException("item: '" + itemName.get()
                            + "' is neither 'default', 'none' nor an object with a factory");
                }
            } else {
                // A value that is neither a string nor a map fails here with a fixed message; the
                // map form leaves noItem false.
                MapLike<T> itemMap = ops.getMap(itemJson)
                        .getOrThrow(msg -> new FileException("item: expected 'default', 'none' or an object with a factory"));
                T factoryRef = itemMap.get("factory");
                if (factoryRef == null) {
                    throw new FileException("item: missing field 'factory'");
                }
                itemFactory = parse("item.factory", BlockItemFactories.CODEC, ops, factoryRef);
            }
        }

        Map<Role, Identifier> roles = new LinkedHashMap<>();
        T rolesJson = in.get("roles");
        if (rolesJson != null) {
            for (Map.Entry<String, T> entry : entries("roles", ops, rolesJson)) {
                // The role name is wrapped back into a string value so that Role.CODEC decides
                // which names are valid.
                Role role = parse("roles", Role.CODEC, ops, ops.createString(entry.getKey()));
                roles.put(role, parse("roles." + entry.getKey(), Identifier.CODEC, ops, entry.getValue()));
            }
        }

        T conditionJson = in.get(CONDITION);
        // A missing condition becomes always(), which matches write leaving always() out.
        DefinitionCondition condition = conditionJson == null
                ? DefinitionCondition.always()
                : parse(CONDITION, DefinitionCondition.CODEC, ops, conditionJson);

        return new BlockDefinitionFile(
                builder.build(),
                factory,
                noItem,
                itemFactory,
                roles,
                condition
        );
    }

    /**
     * Capturing the key's type as V lets the decoded Object be passed to builder.input. The cast
     * is unchecked, so it relies on the value having been decoded by this same key.
     */
    private static <V> void putInput(BlockClassification.Builder builder, InputKey<V> key, Object value) {
        builder.input(key, (V) value);
    }

    private static <V> void putOverride(BlockClassification.Builder builder, ValueKey<V> key, Object value) {
        builder.override(key, (V) value);
    }

    /**
     * Fields are added to the given builder in a fixed order, and every section that is empty or
     * at its default is skipped.
     */
    private static <T> RecordBuilder<T> write(BlockDefinitionFile file, DynamicOps<T> ops, RecordBuilder<T> out) {
        BlockClassification classification = file.classification;
        out.add("kind", print("kind", Kind.CODEC, ops, classification.kind));
        classification.variant.ifPresent(variant -> out.add("variant", print("variant", Variant.CODEC, ops, variant)));
        out.add("material", print("material", MaterialInstance.CODEC, ops, classification.material));
        classification.finish.ifPresent(finish -> out.add("finish", print("finish", Finish.CODEC, ops, finish)));

        // A TreeMap sorts the on-disk names, so the output order does not depend on the
        // classification's map order.
        Map<String, T> inputs = new TreeMap<>();
        statedInputs(classification).forEach((key, value) -> {
            // An input the kind does not declare is refused, because findInput could not resolve
            // its name when the file is read back.
            if (!classification.kind.inputs().contains(key)) {
                throw new FileException("input " + key.id + " is not declared by " + classification.kind.id);
            }
            inputs.put(inputName(classification.kind, key),
                    key.encodeValue(ops, value).getOrThrow(msg -> new FileException("input " + key.id + ": " + msg)));
        });
        if (!inputs.isEmpty()) out.add("inputs", object(ops, inputs));

        Map<String, T> overrides = new TreeMap<>();
        // Unlike inputs, every override is written with no default filtering.
        classification.overrides.forEach((key, value) ->
                overrides.put(valueName(key), key.encodeValue(ops, value)
                        .getOrThrow(msg -> new FileException("override " + key.id + ": " + msg))));
        if (!overrides.isEmpty()) out.add("overrides", object(ops, overrides));

        if (!classification.flags.isEmpty()) {
            List<T> flags = new ArrayList<>();
            for (Flag flag : classification.flags) {
                flags.add(print("flag " + flag.type.id, Flag.CODEC, ops, flag));
            }
            out.add("flags", ops.createList(flags.stream()));
        }

        // Traits without a codec are dropped here without an error; differences applies the same
        // filter to the authored side.
        List<BlockTrait> traits = writtenTraits(classification);
        if (!traits.isEmpty()) {
            List<T> encoded = new ArrayList<>();
            for (BlockTrait trait : traits) {
                encoded.add(print("trait " + trait.type().id, TRAIT, ops, trait));
            }
            out.add("traits", ops.createList(encoded.stream()));
        }

        if (file.factory != null) {
            out.add("factory", print("factory", BlockFactories.CODEC, ops, file.factory));
        }
        // When an item factory is set it is written as a map and noItem is not written; otherwise
        // the string records noItem.
        if (file.itemFactory != null) {
            Map<String, T> item = new TreeMap<>();
            item.put("factory", print("item.factory", BlockItemFactories.CODEC, ops, file.itemFactory));
            out.add("item", object(ops, item));
        } else {
            out.add("item", ops.createString(file.noItem ? "none" : "default"));
        }

        if (!file.roles.isEmpty()) {
            Map<String, T> roles = new TreeMap<>();
            file.roles.forEach((role, id) ->
                    roles.put(role.name().toLowerCase(Locale.ROOT), print("roles", Identifier.CODEC, ops, id)));
            out.add("roles", object(ops, roles));
        }

        // The comparison is by reference, so only the instance returned by always() is omitted;
        // any other condition is written out.
        if (file.condition != DefinitionCondition.always()) {
            out.add(CONDITION, print(CONDITION, DefinitionCondition.CODEC, ops, file.condition));
        }
        return out;
    }

    /**
     * Builds a map value from the sorted entries on top of an empty map, and turns a build failure
     * into FileException.
     */
    private static <T> T object(DynamicOps<T> ops, Map<String, T> entries) {
        RecordBuilder<T> builder = ops.mapBuilder();
        entries.forEach(builder::add);
        return builder.build(ops.emptyMap()).getOrThrow(FileException::new);
    }

    /**
     * Copies the pairs into a list so that callers can loop over them and throw; a non-string key
     * fails with the field name.
     */
    private static <T> List<Map.Entry<String, T>> entries(String field, DynamicOps<T> ops, T value) {
        MapLike<T> map = ops.getMap(value)
                .getOrThrow(msg -> new FileException(field + ": " + msg));
        List<Map.Entry<String, T>> result = new ArrayList<>();
        map.entries().forEach(pair -> result.add(Map.entry(
                ops.getStringValue(pair.getFirst())
                        .getOrThrow(msg -> new FileException(field + ": " + msg)),
                pair.getSecond())));
        return result;
    }

    /**
     * Fails with the field name when the value is not a list; otherwise collects the elements in
     * order.
     */
    private static <T> List<T> list(String field, DynamicOps<T> ops, T value) {
        List<T> result = new ArrayList<>();
        ops.getStream(value)
                .getOrThrow(msg -> new FileException(field + ": " + msg))
                .forEach(result::add);
        return result;
    }

    /**
     * Human-readable differences between an authored file and one decoded back from text. Flags, values and traits
     * that are not equal as instances still count as the same when they encode to the same form.
     */
    public static <T> List<String> differences(BlockDefinitionFile authored, BlockDefinitionFile decoded, DynamicOps<T> ops) {
        // Checks run in a fixed order, so the messages come out in field order: classification
        // first, then factories, item, roles and condition.
        List<String> diffs = new ArrayList<>();
        BlockClassification a = authored.classification;
        BlockClassification b = decoded.classification;
        // Kind and material are compared by identity; variant and finish are compared with equals.
        if (a.kind != b.kind) diffs.add("kind " + a.kind.id + " != " + b.kind.id);
        if (!a.variant.equals(b.variant)) diffs.add("variant " + a.variant + " != " + b.variant);
        if (!a.finish.equals(b.finish)) diffs.add("finish " + a.finish + " != " + b.finish);
        if (a.material != b.material) diffs.add("material " + a.material + " != " + b.material);

        // Flags that differ as instances still match when they encode the same.
        if (a.flags.size() != b.flags.size()) {
            diffs.add("flags " + a.flags + " != " + b.flags);
        } else for (int i = 0; i < a.flags.size(); i++) {
            // When both flags fail to encode, result() is empty on both sides and the flags count
            // as equal.
            if (a.flags.get(i).equals(b.flags.get(i))) continue;
            if (!Flag.CODEC.encodeStart(ops, a.flags.get(i)).result()
                    .equals(Flag.CODEC.encodeStart(ops, b.flags.get(i)).result())) {
                diffs.add("flag " + a.flags.get(i).type.id + " differs");
            }
        }

        // The keys' generic wildcards are erased to their raw type for the encoder
        compareValues("input", statedInputs(a), statedInputs(b), (key, value) -> ((InputKey) key).encodeValue(ops, value), diffs);
        // Inputs are compared over their stated subset only, so a default input on one side and a
        // missing one on the other are not reported; overrides are compared in full.
        compareValues("override", a.overrides, b.overrides, (key, value) -> ((ValueKey) key).encodeValue(ops, value), diffs);

        // Traits must have the same type; unequal traits of that type still match when they encode the same.
        List<BlockTrait> authoredTraits = writtenTraits(a);
        // The authored traits are filtered the way write filters them, while the decoded traits
        // are taken as they are.
        List<BlockTrait> decodedTraits = b.customTraits;
        if (authoredTraits.size() != decodedTraits.size()) {
            diffs.add("traits " + authoredTraits + " != " + decodedTraits);
        } else for (int i = 0; i < authoredTraits.size(); i++) {
            // Traits are paired by position, so the same traits in a different order are reported
            // as different.
            if (authoredTraits.get(i).type() != decodedTraits.get(i).type()
                    || (!authoredTraits.get(i).equals(decodedTraits.get(i))
                    && !encodeTrait(authoredTraits.get(i), ops).equals(encodeTrait(decodedTraits.get(i), ops)))) {
                diffs.add("trait " + authoredTraits.get(i).type().id + " differs");
            }
        }

        // Factories are compared only by factoryId; two factories with the same id but different
        // settings are not reported.
        if (!Objects.equals(authored.factory == null ? null : authored.factory.factoryId(),
                decoded.factory == null ? null : decoded.factory.factoryId())) {
            diffs.add("factory " + authored.factory + " != " + decoded.factory);
        }
        if (authored.noItem != decoded.noItem) diffs.add("noItem " + authored.noItem + " != " + decoded.noItem);
        if (!Objects.equals(authored.itemFactory == null ? null : authored.itemFactory.factoryId(),
                decoded.itemFactory == null ? null : decoded.itemFactory.factoryId())) {
            diffs.add("item factory " + authored.itemFactory + " != " + decoded.itemFactory);
        }
        // Map.equals ignores order, so roles are compared as sets of pairs.
        if (!authored.roles.equals(decoded.roles)) diffs.add("roles " + authored.roles + " != " + decoded.roles);

        // Conditions compare by their encoded form.
        if (!conditionEncoded(authored.condition, ops).equals(conditionEncoded(decoded.condition, ops))) {
            diffs.add(CONDITION + " " + authored.condition + " != " + decoded.condition);
        }
        return diffs;
    }

    /**
     * An encoding failure gives an empty Optional, so two conditions that both fail to encode
     * compare as equal.
     */
    private static <T> Optional<T> conditionEncoded(DefinitionCondition condition, DynamicOps<T> ops) {
        return DefinitionCondition.CODEC.encodeStart(ops, condition).result();
    }

    /**
     * As with conditions, two traits that both fail to encode compare as equal.
     */
    private static <T> Optional<T> encodeTrait(BlockTrait trait, DynamicOps<T> ops) {
        return TRAIT.encodeStart(ops, trait).result();
    }

    /**
     * Lets compareValues encode values for inputs and overrides alike, with each caller supplying
     * the cast to its own raw key type.
     */
    private interface Encoder {
        com.mojang.serialization.DataResult<?> apply(Object key, Object value);
    }

    private static void compareValues(
            String what,
            Map<?, Object> authored,
            Map<?, Object> decoded,
            Encoder encoder,
            List<String> diffs
    ) {
        // Different key sets are reported once, and the values are compared only when both sides
        // state exactly the same keys.
        if (!authored.keySet().equals(decoded.keySet())) {
            diffs.add(what + "s " + authored.keySet() + " != " + decoded.keySet());
            return;
        }
        authored.forEach((key, a) -> {
            Object b = decoded.get(key);
            // Encoding happens only when this check finds the two values different.
            if (CodecValues.same(a, b)) return;
            Optional<?> encodedA = encoder.apply(key, a).result();
            Optional<?> encodedB = encoder.apply(key, b).result();
            // Unlike the flag check, a failed authored encoding is reported even when the decoded
            // value fails too.
            if (encodedA.isEmpty() || !encodedA.equals(encodedB)) {
                diffs.add(what + " " + key + ": " + a + " != " + b);
            }
        });
    }
}
