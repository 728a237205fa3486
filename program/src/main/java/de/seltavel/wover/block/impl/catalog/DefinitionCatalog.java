package de.seltavel.wover.block.impl.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.classify.BlockFactories;
import de.seltavel.wover.block.api.classify.BlockFactory;
import de.seltavel.wover.block.api.classify.BlockItemFactories;
import de.seltavel.wover.block.api.classify.Category;
import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.block.api.classify.ValueMap;
import de.seltavel.wover.block.api.classify.Variant;
import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.classify.CommonItemInputs;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.DefinitionEvents;
import de.seltavel.wover.item.api.classify.ItemCategory;
import de.seltavel.wover.item.api.classify.ItemCreator;
import de.seltavel.wover.item.api.classify.ItemDefinition;
import de.seltavel.wover.item.api.classify.ItemFactories;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKey;
import de.seltavel.wover.item.api.classify.ItemKind;
import de.seltavel.wover.item.impl.classify.DefinitionContexts;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the block and item definition vocabulary of the loaded game as one JSON document.
 *
 * <p>
 * Setting <code>-Dwover.catalog.output=path</code> writes the document once block items have been
 * registered. With <code>-Dwover.catalog.namespaces=first,second</code> only identifiers registered
 * under the listed namespaces are written. The game exits after writing unless
 * <code>-Dwover.catalog.exit=false</code> is set.
 * </p>
 *
 * <p>
 * The document lists the item and block categories, the kinds with the inputs each expects, the
 * factories, materials, finishes, trait flags, variants and value keys, together with the type and
 * accepted values of every input.
 * </p>
 */
public final class DefinitionCatalog {
    /**
     * JVM property naming the file the catalog is written to.
     */
    public static final String OUTPUT_PROPERTY = "wover.catalog.output";

    /**
     * JVM property naming a comma separated list of namespaces; when set the catalog only contains
     * identifiers registered under those namespaces.
     */
    public static final String NAMESPACES_PROPERTY = "wover.catalog.namespaces";

    /**
     * JVM property switching the game off once the catalog is written; set <code>false</code> to keep
     * the client running.
     */
    public static final String EXIT_PROPERTY = "wover.catalog.exit";

    /**
     * Version of the document layout.
     */
    public static final int FORMAT = 1;

    private DefinitionCatalog() {
    }

    /**
     * Writes the catalog after block item registration. Without <code>-Dwover.catalog.output</code>
     * this registers nothing.
     */
    public static void registerExport() {
        String output = System.getProperty(OUTPUT_PROPERTY);
        // A blank property is treated like an unset one.
        if (output == null || output.isBlank()) return;

        DefinitionEvents.AFTER_BLOCK_ITEM_REGISTRATION.subscribe(() -> {
            Path target = Path.of(output);
            try {
                // Test builds only run when the game is going to exit right after writing, and
                // this is decided before any kind is described.
                probing = !"false".equals(System.getProperty(EXIT_PROPERTY));
                write(target, namespaceFilter(System.getProperty(NAMESPACES_PROPERTY)));
                LibWoverBlock.C.LOG.info("Wrote the definition catalog to " + target.toAbsolutePath());
            } catch (IOException e) {
                LibWoverBlock.C.LOG.error("Could not write the definition catalog to " + target.toAbsolutePath(), e);
                // When exiting is disabled, a failed write is only logged and the game keeps
                // running.
                if (!"false".equals(System.getProperty(EXIT_PROPERTY))) System.exit(1);
            }
            if (!"false".equals(System.getProperty(EXIT_PROPERTY))) System.exit(0);
        }, Integer.MIN_VALUE + 1);
    }

    /**
     * Writes the catalog as indented JSON to the file, creating any missing parent directory.
     */
    public static void write(Path file, Predicate<Identifier> namespaces) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        String json = gson.toJson(build(namespaces));
        // A bare file name has no parent and is written to the working directory.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, json + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Builds the whole catalog as a JSON element; identifiers failing the filter are left out.
     */
    public static JsonObject build(Predicate<Identifier> namespaces) {
        ItemFactories.ensureLoaded();
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);

        JsonObject items = new JsonObject();
        items.add("categories", ids(ItemCategory.all(), c -> c.id, namespaces));
        JsonObject common = new JsonObject();
        for (ItemInput<?> input : CommonItemInputs.ALL) {
            common.add(
                    input.id.toString(),
                    input(input.type, input.codec(), input.isRequired(), input.defaultValue)
            );
        }
        items.add("common_inputs", common);
        items.add("kinds", sorted(ItemKind.all(), k -> k.id, namespaces, DefinitionCatalog::itemKind));
        items.add("factories", ids(ItemFactories.all(), DefinitionCatalog::factoryId, namespaces));
        root.add("items", items);

        JsonObject blocks = new JsonObject();
        blocks.add("categories", ids(Category.all(), c -> c.id, namespaces));
        blocks.add("kinds", sorted(Kind.all(), k -> k.id, namespaces, DefinitionCatalog::blockKind));
        blocks.add("materials", sorted(Material.all(), m -> m.id, namespaces, DefinitionCatalog::material));
        blocks.add("finishes", sorted(Finish.all(), f -> f.id, namespaces, DefinitionCatalog::finish));
        // Only traits with a codec are listed, which is what lets flag() call orElseThrow on the
        // codec.
        blocks.add("flags", sorted(Traits.all().stream()
                                         .filter(t -> t.codec.isPresent()).toList(),
                t -> t.id, namespaces, DefinitionCatalog::flag
        ));
        blocks.add("variants", sorted(Variant.all(), v -> v.id, namespaces, v -> {
            JsonObject o = new JsonObject();
            o.addProperty("kind", v.kind.id.toString());
            return o;
        }));
        blocks.add("overrides", sorted(ValueKey.all(), k -> k.id, namespaces, k -> {
            JsonObject o = valueType(k.type, k.codec());
            if (k.isSet()) o.addProperty("set", true);
            return o;
        }));
        blocks.add("factories", ids(BlockFactories.all(), BlockFactory::factoryId, namespaces));
        blocks.add("item_factories", ids(
                BlockItemFactories.all(),
                BlockDefinition.BlockItemFactory::factoryId,
                namespaces
        ));
        root.add("blocks", blocks);
        return root;
    }

    /**
     * The predicate matching the catalog's namespace filter.
     */
    private static Predicate<Identifier> namespaceFilter(String namespaces) {
        // An unset or blank property lets every namespace through.
        if (namespaces == null || namespaces.isBlank()) return id -> true;
        // Surrounding whitespace is trimmed and the split also swallows spaces around commas, so "
        // first , second " allows first and second.
        java.util.Set<String> allowed = java.util.Set.copyOf(java.util.List.of(namespaces.trim().split("\\s*,\\s*")));
        return id -> allowed.contains(id.getNamespace());
    }

    private static Identifier factoryId(ItemCreator<?> creator) {
        return creator.factoryId();
    }

    /**
     * The identifiers of a collection, sorted, filtered by namespace.
     */
    private static <T> JsonArray ids(
            Collection<T> all, Function<T, Identifier> id, Predicate<Identifier> namespaces
    ) {
        JsonArray array = new JsonArray();
        all.stream()
                .map(id)
                .filter(i -> i != null && namespaces.test(i))
                .map(Identifier::toString)
                .sorted()
                .forEach(array::add);
        return array;
    }

    /**
     * A map from identifier to description, in identifier order, filtered by namespace.
     */
    private static <T> JsonObject sorted(
            Collection<T> all, Function<T, Identifier> id, Predicate<Identifier> namespaces,
            Function<T, JsonObject> describe
    ) {
        JsonObject object = new JsonObject();
        all.stream()
                .filter(t -> namespaces.test(id.apply(t)))
                .sorted(Comparator.comparing(t -> id.apply(t).toString()))
                .forEach(t -> object.add(id.apply(t).toString(), describe.apply(t)));
        return object;
    }

    /**
     * Describes one item kind: its category, the inputs registered for it beyond the common ones,
     * and, when probing, what test builds of the kind produce.
     */
    private static JsonObject itemKind(ItemKind kind) {
        JsonObject o = new JsonObject();
        o.addProperty("category", kind.category.id.toString());
        if (kind.hasEntityType()) o.addProperty("entity_type", true);
        JsonObject inputs = new JsonObject();
        for (ItemInput<?> input : kind.inputs()) {
            // Common inputs are described once, under "common_inputs", and not repeated for each
            // kind.
            if (CommonItemInputs.ALL.contains(input)) continue;
            inputs.add(
                    input.id.toString(),
                    input(input.type, input.codec(), input.isRequired(), input.defaultValue)
            );
        }
        o.add("inputs", inputs);
        if (probing) decides(kind).ifPresent(d -> o.add("decides", d));
        return o;
    }

    /**
     * Whether item kinds are described by test builds; only done when the game exits after writing.
     */
    private static boolean probing = false;

    /**
     * Probes the plain build of the kind and every combination of its enum or registered choice
     * inputs outside the common set, recording the values each combination changes over the plain
     * build. Kinds with an entity type or required inputs are skipped; when the combinations exceed
     * {@link #MAX_PROBES}, only the plain build is reported.
     */
    private static Optional<JsonObject> decides(ItemKind kind) {
        // The plain build sets no inputs, so a kind with a required input, or one needing an
        // entity type, is not probed at all.
        if (kind.hasEntityType()
                || kind.inputs().stream().anyMatch(ItemInput::isRequired)) return Optional.empty();

        Optional<JsonObject> base = probe(kind, Map.of());
        if (base.isEmpty()) return Optional.empty();

        JsonObject out = new JsonObject();
        out.add("base", base.get());

        List<ItemInput<?>> choices = kind.inputs().stream()
                .filter(i -> !CommonItemInputs.ALL.contains(i))
                .filter(i -> i.type.isEnum() || registered(i.type).isPresent())
                .toList();
        // Every combination starts out empty. Each choice input keeps every existing combination,
        // with that input left unset, and adds one copy per value. Two enums with 2 and 3
        // constants give (2+1) * (3+1) = 12 combinations, including the empty one.
        List<Map<ItemInput<?>, Object>> combos = List.of(Map.of());
        for (ItemInput<?> input : choices) {
            List<?> values = input.type.isEnum()
                    ? List.of(input.type.getEnumConstants())
                    : List.copyOf(registered(input.type).get());
            List<Map<ItemInput<?>, Object>> next = new ArrayList<>();
            for (Map<ItemInput<?>, Object> combo : combos) {
                next.add(combo);
                for (Object value : values) {
                    Map<ItemInput<?>, Object> more = new LinkedHashMap<>(combo);
                    more.put(input, value);
                    next.add(more);
                }
            }
            combos = next;
            // The size is checked after each input, so the expansion stops as soon as it passes
            // 64. The result then holds only the plain build, without any "by" entries.
            if (combos.size() > MAX_PROBES) return Optional.of(out);
        }

        JsonArray by = new JsonArray();
        for (Map<ItemInput<?>, Object> combo : combos) {
            // The empty combination is the plain build already reported as "base".
            if (combo.isEmpty()) continue;
            probe(kind, combo).ifPresent(probed -> {
                JsonObject when = new JsonObject();
                combo.forEach((input, value) -> encode(
                        input.codec(),
                        value
                ).ifPresent(v -> when.add(inputKey(input.id), v)));
                JsonObject changed = new JsonObject();
                // A value counts as changed when it differs from the plain build. Values whose key
                // matches an input's last path segment are left out, because they repeat what
                // "when" already states.
                probed.entrySet().stream()
                        .filter(e -> !when.has(e.getKey()) && !e.getValue().equals(base.get().get(e.getKey())))
                        .forEach(e -> changed.add(e.getKey(), e.getValue()));
                // Values the plain build has but this build lacks are written as null.
                base.get().keySet().stream()
                        .filter(k -> !when.has(k) && !probed.has(k))
                        .forEach(k -> changed.add(k, JsonNull.INSTANCE));
                // Combinations that change nothing compared with the plain build are not listed.
                if (changed.size() == 0) return;
                JsonObject entry = new JsonObject();
                entry.add("when", when);
                entry.add("values", changed);
                by.add(entry);
            });
        }
        if (!by.isEmpty()) out.add("by", by);
        return Optional.of(out);
    }

    private static final int MAX_PROBES = 64;
    /**
     * Each probe uses a fresh key, catalog_probe/0, catalog_probe/1 and so on, so no two test
     * builds share an identifier. The counter also advances when a build fails.
     */
    private static int probes = 0;

    /**
     * The last path segment of an input identifier: <code>mod:input/handedness</code> becomes
     * <code>handedness</code>.
     */
    private static String inputKey(Identifier id) {
        String path = id.getPath();
        // Without a '/', lastIndexOf returns -1 and the whole path is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The component values a build of the kind with the given inputs set yields; empty when the
     * build fails.
     */
    private static Optional<JsonObject> probe(ItemKind kind, Map<ItemInput<?>, Object> inputs) {
        // The context is closed in the finally block whether the build succeeds or throws.
        DefinitionContext ctx = DefinitionContexts.open(false);
        try {
            ItemKey<Item> key = new ItemKey<>(
                    ItemRegistry.forMod(LibWoverBlock.C),
                    LibWoverBlock.C.id("catalog_probe/" + (probes++)),
                    Item.class
            );
            ItemDefinition<Item> definition = key.defineAs(ctx, kind);
            inputs.forEach((input, value) -> definition.input((ItemInput<Object>) input, value));
            definition.build();

            DataComponentMap c = componentsOf(definition.getProperties(), definition.itemKey);
            JsonObject values = new JsonObject();
            // Without a max stack size component, 64 is reported.
            values.addProperty("stacks_to", c.getOrDefault(DataComponents.MAX_STACK_SIZE, 64));
            if (c.has(DataComponents.MAX_DAMAGE)) {
                values.addProperty("durability", c.get(DataComponents.MAX_DAMAGE));
            }
            if (c.has(DataComponents.RARITY)) {
                encode(Rarity.CODEC, c.get(DataComponents.RARITY)).ifPresent(v -> values.add("rarity", v));
            }
            // Any damage resistant component counts, whatever it holds.
            values.addProperty("fire_resistant", c.has(DataComponents.DAMAGE_RESISTANT));
            if (c.has(DataComponents.ENCHANTMENT_GLINT_OVERRIDE)) {
                values.addProperty("glint", c.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
            }
            FoodProperties food = c.get(DataComponents.FOOD);
            if (food != null) {
                values.addProperty("nutrition", food.nutrition());
                if (food.nutrition() > 0) {
                    // This recovers the per-point saturation modifier. For example, nutrition 4
                    // with saturation 4.8 gives 0.6. The nutrition > 0 guard avoids dividing by
                    // zero.
                    values.addProperty("saturation", food.saturation() / (food.nutrition() * 2.0f));
                }
                values.addProperty("always_edible", food.canAlwaysEat());
            }
            Consumable consumable = c.get(DataComponents.CONSUMABLE);
            if (consumable != null) {
                values.addProperty("consume_seconds", consumable.consumeSeconds());
                encode(ItemUseAnimation.CODEC, consumable.animation())
                        .ifPresent(v -> values.add("animation", v));
                values.addProperty("consume_particles", consumable.hasConsumeParticles());
            }
            return Optional.of(values);
        } catch (RuntimeException e) {
            LibWoverBlock.C.LOG.debug("The definition catalog could not probe " + kind.id + " with " + inputs + ": " + e);
            return Optional.empty();
        } finally {
            DefinitionContexts.close(ctx);
        }
    }

    @Nullable
    private static HolderLookup.Provider lookup;

    /**
     * The components an item built from the properties carries, read through reflection from the
     * properties' component initializer.
     */
    @SuppressWarnings("unchecked")
    private static DataComponentMap componentsOf(Item.Properties properties, ResourceKey<Item> key) {
        try {
            // The component initializer is a private field read through reflection. If the field
            // is renamed, the lookup throws and is reported as an IllegalStateException.
            Field field = Item.Properties.class.getDeclaredField("componentInitializer");
            field.setAccessible(true);
            DataComponentInitializers.Initializer<Item> initializer =
                    (DataComponentInitializers.Initializer<Item>) field.get(properties);
            // The world lookup is created on first use and reused by every later probe.
            if (lookup == null) lookup = VanillaRegistries.createWorldLookup();
            DataComponentMap.Builder builder = DataComponentMap.builder();
            initializer.run(builder, lookup, key);
            return builder.build();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Item.Properties has no component initializer to read", e);
        }
    }

    private static JsonObject blockKind(Kind kind) {
        JsonObject o = new JsonObject();
        o.addProperty("category", kind.category.id.toString());
        // A kind may have no factory, or a factory without an identifier; then "factory" is
        // omitted.
        if (kind.factory != null && kind.factory.factoryId() != null) {
            o.addProperty("factory", kind.factory.factoryId().toString());
        }
        o.addProperty("item", kind.hasItem());
        JsonObject inputs = new JsonObject();
        for (InputKey<?> input : kind.inputs()) {
            inputs.add(
                    input.id.toString(),
                    input(input.type, input.codec(), input.isRequired(), input.defaultValue)
            );
        }
        o.add("inputs", inputs);
        return o;
    }

    /**
     * A material lists the encoded values of its own defaults.
     */
    private static JsonObject material(Material material) {
        JsonObject values = new JsonObject();
        ValueMap defaults = material.defaults();
        defaults.keys()
                .stream()
                .sorted(Comparator.comparing(k -> k.id.toString()))
                .forEach(key -> ValueMap.lookup(key, List.of(defaults))
                        .flatMap(v -> encode(key.codec(), v))
                        .ifPresent(json -> values.add(key.id.toString(), json)));
        JsonObject o = new JsonObject();
        o.add("values", values);
        return o;
    }

    private static JsonObject finish(Finish finish) {
        JsonObject o = new JsonObject();
        o.addProperty("name_part", finish.namePart);
        return o;
    }

    /**
     * A trait flag lists its encoded fields and, when it has a plain factory, the encoded value that
     * factory creates.
     */
    private static JsonObject flag(TraitType<?> type) {
        JsonObject o = new JsonObject();
        o.addProperty("runtime", type.runtime);
        o.addProperty("plain", type.factory.isPresent());
        MapCodec<?> codec = type.codec.orElseThrow();
        JsonArray fields = new JsonArray();
        codec.keys(JsonOps.INSTANCE)
                .map(JsonElement::getAsString)
                .distinct()
                .sorted()
                .forEach(fields::add);
        o.add("fields", fields);
        type.factory
                .flatMap(f -> encode(codec.codec(), f.get()))
                .ifPresent(json -> o.add("default", json));
        return o;
    }

    /**
     * One typed attribute: the value type, whether it must be set, and its default.
     */
    private static JsonObject input(
            Class<?> type, Codec<?> codec, boolean required, Optional<?> defaultValue
    ) {
        JsonObject o = valueType(type, codec);
        if (required) o.addProperty("required", true);
        defaultValue
                .flatMap(v -> encode(codec, v))
                .ifPresent(json -> o.add("default", json));
        return o;
    }

    /**
     * The type described for a class, with enum constants and, for classes enumerating their
     * instances through <code>all()</code>, those instances encoded.
     */
    static JsonObject valueType(Class<?> type, Codec<?> codec) {
        JsonObject o = new JsonObject();
        // All boxed integral types are reported as "int".
        if (type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
            o.addProperty("type", "int");
            probeIntRange(codec, o);
        } else if (type == Float.class || type == Double.class) {
            o.addProperty("type", "float");
            probeFloatRange(codec, o);
        } else if (type == Boolean.class) {
            o.addProperty("type", "bool");
        } else if (type == String.class) {
            o.addProperty("type", "string");
        } else if (type == Identifier.class) {
            o.addProperty("type", "id");
        } else if (type == Item.class) {
            o.addProperty("type", "item");
        } else if (type == Block.class) {
            o.addProperty("type", "block");
        } else if (type == EntityType.class) {
            o.addProperty("type", "entity_type");
        } else if (ItemCreator.class.isAssignableFrom(type) || BlockFactory.class.isAssignableFrom(type)) {
            o.addProperty("type", "factory");
        } else if (type.isEnum()) {
            o.addProperty("type", "enum");
            JsonArray values = new JsonArray();
            for (Object constant : type.getEnumConstants()) {
                // Constants that encode to anything other than a primitive are left out of
                // "values".
                encode(codec, constant).filter(JsonElement::isJsonPrimitive).ifPresent(values::add);
            }
            o.add("values", values);
        } else if (registered(type).isPresent()) {
            o.addProperty("type", "enum");
            JsonArray values = new JsonArray();
            for (Object value : registered(type).get()) {
                encode(codec, value).filter(JsonElement::isJsonPrimitive).ifPresent(values::add);
            }
            o.add("values", values);
        } else if (type.isArray() || List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type)) {
            o.addProperty("type", "list");
            // Only arrays name their element type; List and Set types carry none here.
            if (type.isArray()) o.addProperty("of", type.getComponentType().getSimpleName());
        } else if (Supplier.class.isAssignableFrom(type) || Holder.class.isAssignableFrom(type)
                || type == ResourceKey.class) {
            o.addProperty("type", "reference");
        } else {
            o.addProperty("type", "json");
        }
        o.addProperty("class", type.getSimpleName());
        return o;
    }

    /**
     * A static nullary <code>all()</code> of the attribute class returning a collection enumerates its
     * registered instances.
     */
    @SuppressWarnings("unchecked")
    private static Optional<Collection<?>> registered(Class<?> type) {
        try {
            // getMethod only finds a public all() with no parameters. Any failure, including one
            // thrown by all() itself, yields empty and the type falls through to the later checks.
            Method all = type.getMethod("all");
            if (!Modifier.isStatic(all.getModifiers())
                    || !Collection.class.isAssignableFrom(all.getReturnType())) {
                return Optional.empty();
            }
            return Optional.of((Collection<?>) all.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Finds the range an integral codec accepts by bisecting from an accepted value; a side the codec
     * accepts up to the int bound is left out.
     */
    private static void probeIntRange(Codec<?> codec, JsonObject o) {
        java.util.function.Predicate<Long> accepts = n -> codec
                .parse(JsonOps.INSTANCE, new JsonPrimitive(n))
                .result()
                .isPresent();
        Long valid = null;
        // Any accepted value works as a start for the bisection. If none of these parse, the codec
        // is given no range at all.
        for (long candidate : new long[] {0, 1, -1, 100, 1000}) {
            if (accepts.test(candidate)) {
                valid = candidate;
                break;
            }
        }
        if (valid == null) return;

        // The search stays within int bounds for every integral type, Long included. The bounds
        // are held as longs so that min + max + 1 in the bisection cannot overflow.
        long min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
        // A bound is only searched for when the extreme itself is rejected; the search runs
        // between that rejected extreme and the accepted starting value.
        if (!accepts.test(min)) o.addProperty("min", bound(accepts, min, valid, true));
        if (!accepts.test(max)) o.addProperty("max", bound(accepts, valid, max, false));
    }

    /**
     * Finds the range a floating point codec accepts by the same bisection; a side the codec accepts
     * up to the float bound is left out.
     */
    private static void probeFloatRange(Codec<?> codec, JsonObject o) {
        java.util.function.Predicate<Double> accepts = n -> codec
                .parse(JsonOps.INSTANCE, new JsonPrimitive(n))
                .result()
                .isPresent();
        Double valid = null;
        for (double candidate : new double[] {0, 1, -1, 100, 1000}) {
            if (accepts.test(candidate)) {
                valid = candidate;
                break;
            }
        }
        if (valid == null) return;

        // -Float.MAX_VALUE is the most negative float; Float.MIN_VALUE would be the smallest
        // positive one.
        double min = -Float.MAX_VALUE, max = Float.MAX_VALUE;
        if (!accepts.test(min)) o.addProperty("min", bound(accepts, min, valid, true));
        if (!accepts.test(max)) o.addProperty("max", bound(accepts, valid, max, false));
    }

    /**
     * Bisects toward the boundary between accepted and rejected values and rounds the result to float
     * precision; the accepted values are assumed to form one contiguous range.
     */
    private static double bound(
            java.util.function.Predicate<Double> accepts, double min, double max, boolean lowest
    ) {
        // The interval shrinks until it is narrower than 1.0E-9. Halving the span from 0 to
        // Float.MAX_VALUE takes about 158 steps to reach that width, so 200 iterations is enough
        // for any start.
        for (int i = 0; i < 200 && max - min > 1.0E-9; i++) {
            double mid = min / 2 + max / 2;
            if (accepts.test(mid) == lowest) max = mid;
            else min = mid;
        }
        // The accepted end is returned and rounded through float, so a boundary converging near
        // 0.1 is written as 0.1 rather than a long decimal tail.
        return Double.parseDouble(Float.toString((float) (lowest ? max : min)));
    }

    private static long bound(
            java.util.function.Predicate<Long> accepts, long min, long max, boolean lowest
    ) {
        while (min < max) {
            // The upper search rounds the midpoint up so that a window like min 10, max 11 with 10
            // accepted still moves; rounding down would test 10 again and never end. For a codec
            // accepting up to 10, starting from 0 to 20, the steps are 10 accepted, 15 and 12 and
            // 11 rejected, ending at 10.
            long mid = lowest
                    ? Math.floorDiv(min + max, 2)
                    : Math.floorDiv(min + max + 1, 2);
            if (lowest ? accepts.test(mid) : accepts.test(mid)) {
                if (lowest) max = mid;
                else min = mid;
            } else {
                if (lowest) min = mid + 1;
                else max = mid - 1;
            }
        }
        // The loop ends with min equal to max, so this is the lowest accepted value when searching
        // down and the highest when searching up.
        return min;
    }

    /**
     * Encodes a value through its codec; an unencodable value is left out instead of failing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Optional<JsonElement> encode(Codec codec, Object value) {
        try {
            // Both an encoding error and a thrown exception give an empty result, so the caller
            // simply omits the value.
            return codec.encodeStart(JsonOps.INSTANCE, value).result();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
