/*
 * Turns one block classification into a ResolvedBlock by running a single Run through fixed
 * stages. Inputs are checked and defaulted, overrides are checked against what the kind consumes,
 * and consumed values are looked up through a layered stack; only then do category defaults, the
 * kind, stated flags and custom traits write properties. Run is both the ResolveContext and the
 * PropertySink these stages receive, and its source field labels each decision with the stage that
 * made it. The decided map seals each property and trait id, so a second write from any stage
 * throws SealedValueException naming both sources.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.BlockFactory;
import de.seltavel.wover.block.api.classify.BlockForm;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.FactoryContext;
import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.Flag;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MissingInputException;
import de.seltavel.wover.block.api.classify.MissingMaterialValue;
import de.seltavel.wover.block.api.classify.Overrides;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.ResolveContext;
import de.seltavel.wover.block.api.classify.SealedValueException;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.block.api.classify.ValueMap;
import de.seltavel.wover.block.api.classify.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

/**
 * Derives the properties of a block from its classification. Same pipeline for every
 * block there is.
 *
 * <p>
 * Order: category defaults, then kind, then flags, then traits — each write passes
 * through the sealed map, so a later stage cannot silently change an earlier decision,
 * and a flag that states what a category already decided is reported rather than absorbed.
 */
public final class Resolver {
    private Resolver() {
    }

    /** Resolves one block. The input is checked against the kind before any property is touched. */
    public static ResolvedBlock resolve(Identifier blockId, BlockClassification classification) {
        // A null factory means the kind's own factory is used, both to build the block and to
        // answer isOfForm.
        return resolve(blockId, classification, null);
    }

    /** Resolves one block that {@code custom}, when given, builds in place of its kind's factory. */
    public static ResolvedBlock resolve(Identifier blockId, BlockClassification classification, @Nullable BlockFactory custom) {
        // Each call gets a fresh Run, so no decision or value carries over from one block to the
        // next.
        return new Run(blockId, classification, custom).run();
    }

    /**
     * Gives the block factory only the value and input lookups of the Run, not property writes or
     * trait additions; both lookups still throw for keys the kind did not declare.
     */
    private record Factory(ResolveContext run) implements FactoryContext {
        @Override
        public <V> V value(ValueKey<V> key) {
            return run.value(key);
        }

        @Override
        public <V> V input(InputKey<V> key) {
            return run.input(key);
        }
    }

    /**
     * One resolution in progress; holds the state shared between its stages.
     */
    private static final class Run implements ResolveContext, PropertySink {
        private final Identifier blockId;
        private final BlockClassification block;
        private final Kind kind;
        private final String namespace;
        private final List<Consumer<BlockBehaviour.Properties>> actions = new ArrayList<>();
        private final List<ResolvedBlock.Decision> decisions = new ArrayList<>();
        /**
         * Maps a property name, or "trait:" plus a trait id, to the source that set it first;
         * putIfAbsent on this map is what seals a decision.
         */
        private final Map<String, String> decided = new HashMap<>();
        private final List<BlockTrait> traits = new ArrayList<>();
        private final List<Flag> kindFlags = new ArrayList<>();
        /**
         * Filled only by collectValues, with exactly the keys the kind consumes, so value()
         * rejects any other key.
         */
        private final Map<Object, Object> consumedValues = new LinkedHashMap<>();
        /**
         * Holds only inputs that resolved to a value, which is why input() treats an absent entry
         * as undeclared.
         */
        private final Map<InputKey<?>, Object> inputValues = new LinkedHashMap<>();

        /**
         * Set before each stage and read by write and addTraitInternal when recording a decision.
         */
        private String source = "";

        private final @Nullable BlockFactory custom;

        Run(Identifier blockId, BlockClassification block, @Nullable BlockFactory custom) {
            this.custom = custom;
            this.blockId = blockId;
            this.block = block;
            this.kind = block.kind;
            this.namespace = blockId.getNamespace();
        }

        /**
         * Inputs and values are resolved before any stage runs, so kind.resolve and trait
         * callbacks can read them, and a missing input or value aborts before any property is
         * decided.
         */
        ResolvedBlock run() {
            collectInputs();
            var overrides = collectOverrides();
            collectValues(overrides);

            // Category defaults run first, so a kind or flag that writes the same property later
            // throws instead of replacing the category's choice.
            source = "category " + block.category.id;
            block.category.applyDefaults(this);

            source = "kind " + kind.id;
            kind.resolve(this);

            for (var flag : block.flags) {
                source = "flag " + flag.type.id;
                addTraitInternal(flag.trait());
            }
            for (var trait : block.customTraits) {
                source = "trait " + trait.type().id;
                addTraitInternal(trait);
            }

            // runtimeTraits is a filtered subset, while datagenTraits keeps every trait, including
            // those added from inside kind.resolve through addTrait or addFlag.
            final var runtime = traits.stream().filter(t -> t.type().runtime).toList();
            final var records = new ArrayList<OverrideRecord>();
            // collectOverrides already rejected keys the kind does not consume, so every record
            // here names a value the kind actually reads.
            block.overrides.forEach((k, v) -> records.add(new OverrideRecord(blockId, kind, block.material, k, v)));

            // The Factory wraps this Run, so the factory reads the resolved values and inputs
            // later, when createBlock is called.
            return new ResolvedBlock(
                    blockId, List.copyOf(actions), List.copyOf(decisions), runtime, List.copyOf(traits), List.copyOf(kindFlags),
                    custom != null ? custom : kind.factory,
                    new Factory(this), List.copyOf(records)
            );
        }

        /**
         * Undeclared inputs are rejected before any defaulting, so a block that names a wrong
         * input fails even if every declared input could be filled.
         */
        private void collectInputs() {
            for (final var key : block.inputs.keySet()) {
                if (!kind.inputs().contains(key)) {
                    throw new IllegalArgumentException("Kind " + kind.id + " declares no input " + key.id);
                }
            }

            // Each declared input falls back from the block's own value to the namespace default
            // and then to the key default; every key left without a value is gathered and reported
            // in one MissingInputException.
            final var missing = new ArrayList<InputKey<?>>();
            for (final var key : kind.inputs()) {
                Object value = block.inputs.get(key);
                // An input the block leaves open falls back to the namespace's default for the kind.
                if (value == null) {
                    value = Overrides.defaultInput(namespace, kind, key).orElse(null);
                }
                // Then to the key's own default.
                if (value == null) value = key.defaultValue.orElse(null);
                if (value == null) {
                    missing.add(key);
                    continue;
                }
                // Checks the value whatever its origin, so air coming from a namespace default is
                // rejected too.
                rejectAirBase(key, value);
                inputValues.put(key, value);
            }
            if (!missing.isEmpty()) throw new MissingInputException(kind, missing);
        }

        /** Rejects air as an input, unless air is the key's own default. */
        private void rejectAirBase(InputKey<?> key, Object value) {
            if (value != Blocks.AIR) return;
            // A key whose own default is air accepts air from any layer; a key with another
            // default or no default throws.
            if (key.defaultValue.filter(d -> d == Blocks.AIR).isPresent()) return;
            throw new IllegalArgumentException(
                    "Input " + key.id + " of " + kind.id + " needs a real block, but " + blockId + " states air"
            );
        }

        /**
         * The returned map becomes the top layer of the value stack in collectValues.
         */
        private ValueMap collectOverrides() {
            var overrides = new ValueMap();
            for (final var e : block.overrides.entrySet()) {
                if (!kind.consumes().contains(e.getKey())) {
                    throw new IllegalArgumentException(
                            "Kind " + kind.id + " does not consume " + e.getKey().id + ", so overriding it has no effect"
                    );
                }
                putUnchecked(overrides, e.getKey(), e.getValue());
            }
            return overrides;
        }

        /** The key and value come from the same override entry, so the cast holds. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static <V> void putUnchecked(ValueMap map, ValueKey<V> key, Object value) {
            map.put(key, (V) value);
        }

        private void collectValues(ValueMap overrides) {
            // Null when the namespace gives no values for this material; layers receives that null
            // as it is.
            final var namespaceValues = Overrides.materialValues(namespace, block.material.material).orElse(null);
            // The layers are added in the order category value defaults, then the material's
            // layers, then the block's overrides, and lookup receives them in that order.
            final var stack = new java.util.ArrayList<ValueMap>();
            stack.add(block.category.valueDefaults());
            stack.addAll(block.material.layers(namespaceValues));
            stack.add(overrides);

            for (final var key : kind.consumes()) {
                final var value = ValueMap.lookup(key, stack);
                // Unlike missing inputs, which are gathered first, the first consumed key with no
                // value throws at once.
                if (value.isEmpty()) {
                    throw new MissingMaterialValue(block.material, key);
                }
                consumedValues.put(key, value.get());
            }
        }

        /**
         * Traits are sealed in the same map as properties, under a "trait:" prefix, so adding a
         * trait twice throws with both sources, whichever stage added it first.
         */
        private void addTraitInternal(BlockTrait trait) {
            final String id = trait.type().id.toString();
            final String previous = decided.putIfAbsent("trait:" + id, source);
            if (previous != null) throw new SealedValueException(id, previous, source);

            decisions.add(new ResolvedBlock.Decision("trait:" + id, source));
            traits.add(trait);
            // The trait's decision is recorded before it writes properties, so its property
            // decisions follow it in order and carry the current source.
            trait.properties(this);
        }

        // ---- PropertySink ----

        @Override
        public void write(String property, Consumer<BlockBehaviour.Properties> action) {
            // For example, if the category stage wrote a property and a flag writes it again, this
            // throws with the category source as the previous one and the flag source as the
            // current one.
            final String previous = decided.putIfAbsent(property, source);
            if (previous != null) throw new SealedValueException(property, previous, source);

            decisions.add(new ResolvedBlock.Decision(property, source));
            actions.add(action);
        }

        // ---- ResolveContext ----

        @Override
        public Identifier blockId() {
            return blockId;
        }

        @Override
        public Optional<Variant> variant() {
            return block.variant;
        }

        @Override
        public Optional<Finish> finish() {
            return block.finish;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> V value(ValueKey<V> key) {
            // Rejects any key outside the kind's consumes, even if the value stack could have
            // supplied it.
            if (!consumedValues.containsKey(key)) {
                throw new IllegalArgumentException("Kind " + kind.id + " did not declare that it consumes " + key.id);
            }
            return (V) consumedValues.get(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> V input(InputKey<V> key) {
            final Object value = inputValues.get(key);
            if (value == null) {
                throw new IllegalArgumentException("Kind " + kind.id + " declares no input " + key.id);
            }
            return (V) value;
        }

        @Override
        public PropertySink properties() {
            return this;
        }

        @Override
        public void addTrait(BlockTrait trait) {
            // The nested label names both the calling stage and the trait, such as "kind x (trait
            // y)"; finally restores the outer label even when sealing throws.
            final String outer = source;
            source = outer + " (trait " + trait.type().id + ")";
            try {
                addTraitInternal(trait);
            } finally {
                source = outer;
            }
        }

        @Override
        public boolean states(Flag flag) {
            // Matches by flag type identity and looks only at flags stated in the classification,
            // not those added through addFlag.
            for (final var stated : block.flags) {
                if (stated.type == flag.type) return true;
            }
            return false;
        }

        @Override
        public boolean isOfForm(BlockForm form) {
            // Asks the factory that will actually build the block, so the forms of a custom
            // factory take precedence over the kind's.
            return (custom != null ? custom : kind.factory).forms().contains(form);
        }

        @Override
        public void addFlag(Flag flag) {
            // The trait is added first, so a flag whose trait is already sealed throws before it
            // is listed in kindFlags.
            addTrait(flag.trait());
            kindFlags.add(flag);
        }
    }
}
