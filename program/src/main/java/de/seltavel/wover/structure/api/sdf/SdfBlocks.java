package de.seltavel.wover.structure.api.sdf;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.NoiseSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Block specs of the material tree, as a sealed, codec-backed interface. The forms are
 * <ul>
 *   <li>an id string (the default state of that block) or a `$name` reference to a palette entry,</li>
 *   <li>an object without `type`: a block state in the form of the vanilla state codec,</li>
 *   <li>a `pool` (`entries`: weight, optional noise),</li>
 *   <li>`variants`: condition lists (`when`) with an optional default,</li>
 *   <li>`state`: a block state whose property is chosen by a material field (step table or value map),</li>
 *   <li>`leaves`: leaf distance and persistence according to a wood field (see {@link Leaves}).</li>
 * </ul>
 */
public sealed interface SdfBlocks permits
        SdfBlocks.Single,
        SdfBlocks.Ref,
        SdfBlocks.Pool,
        SdfBlocks.Variants,
        SdfBlocks.State,
        SdfBlocks.Leaves {

    /**
     * Picks a block state for a sample, or `null` if no decision is made.
     */
    @FunctionalInterface
    interface Picker {
        /**
         * A null result means no decision. Variants returns it when nothing matches, and State and
         * Leaves pass it on unchanged.
         */
        @Nullable BlockState pick(MaterialSample sample);
    }

    /**
     * Lookup table for per-palette-entry sub-pickers. The first dimension is indexed by
     * {@link MaterialSample#paletteEntry}; the inner arrays are indexed by the palette slot.
     */
    final class PaletteRuntime {
        /**
         * This starts empty. Ref pickers read the array on every pick, so it has to be filled
         * before sampling. It may also be filled or replaced after resolving.
         */
        Picker[][] entries = new Picker[0][];
    }

    /**
     * This is lazy because the nested codecs built in makeCodec refer back to CODEC (for `blocks`
     * and `default`). Without it, CODEC would still be null while it is being built.
     */
    Codec<SdfBlocks> CODEC = Codec.lazyInitialized(SdfBlocks::makeCodec);

    /**
     * Resolves this spec against the context into a picker.
     */
    Picker resolve(MaterialResolveContext ctx);

    /**
     * Visits every block state this spec can produce directly (palette references contribute none).
     */
    void forEachState(Consumer<BlockState> out);

    private static DataResult<SdfBlocks> idOrRef(String text) {
        // A Ref keeps the full text including the `$`, so encoding it back as that string
        // round-trips.
        if (text.startsWith("$")) return DataResult.success(new Ref(text));
        Identifier id = Identifier.tryParse(text);
        if (id == null) return DataResult.error(() -> "Not a block id: " + text);
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isEmpty()) return DataResult.error(() -> "Unknown block " + text);
        return DataResult.success(new Single(block.get().defaultBlockState()));
    }

    private static Codec<SdfBlocks> makeCodec() {
        // Decoding only ever yields Single. The cast in encode holds only because encode routes
        // Single here and nothing else.
        Codec<SdfBlocks> state = BlockState.CODEC.xmap(Single::new, b -> ((Single) b).state());

        MapCodec<Pool> pool = RecordCodecBuilder.mapCodec(i -> i.group(
                PoolEntry.CODEC.listOf().fieldOf("entries").forGetter(Pool::entries)
        ).apply(i, Pool::new));
        MapCodec<Variants> variants = RecordCodecBuilder.mapCodec(i -> i.group(
                Variant.CODEC.listOf().fieldOf("variants").forGetter(Variants::variants),
                CODEC.optionalFieldOf("default").forGetter(Variants::fallback)
        ).apply(i, Variants::new));
        MapCodec<State> stateOf = RecordCodecBuilder.mapCodec(i -> i.group(
                CODEC.fieldOf("blocks").forGetter(State::blocks),
                Codec.STRING.fieldOf("property").forGetter(State::property),
                Codec.STRING.fieldOf("field").forGetter(State::field),
                State.Step.CODEC.listOf().optionalFieldOf("table", List.of()).forGetter(State::table),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("values", Map.of())
                        .forGetter(State::values)
        ).apply(i, State::new));

        MapCodec<Leaves> leaves = RecordCodecBuilder.mapCodec(i -> i.group(
                CODEC.fieldOf("blocks").forGetter(Leaves::blocks),
                Codec.STRING.optionalFieldOf("wood", "wood").forGetter(Leaves::wood),
                Codec.BOOL.optionalFieldOf("persistent", false).forGetter(Leaves::persistent),
                Codec.doubleRange(0.5, 2.0).optionalFieldOf("factor", 1d).forGetter(Leaves::factor)
        ).apply(i, Leaves::new));

        // Encoding switches on the record type. Single and Ref throw here, so encode has to handle
        // them before reaching this codec.
        Codec<SdfBlocks> typed = Codec.STRING.<SdfBlocks>dispatchMap(
                "type", b -> switch (b) {
                    case Pool p -> "pool";
                    case Variants v -> "variants";
                    case State q -> "state";
                    case Leaves r -> "leaves";
                    default -> throw new IllegalStateException();
                }, t -> switch (t) {
                    case "pool" -> pool;
                    case "variants" -> variants;
                    case "leaves" -> leaves;
                    // "state" lands in this default branch. typeName has already rejected every
                    // other unknown type, so only "state" can reach it.
                    default -> stateOf;
                }
        ).codec();

        // `type` is validated separately so that unknown types get an explicit error message and
        // objects without a type are knowingly interpreted as a block state.
        Codec<String> typeName = Codec.STRING.validate(t -> switch (t) {
            case "pool", "variants", "state", "leaves" -> DataResult.success(t);
            default -> DataResult.error(() -> "Unknown blocks type '" + t + "' (pool, variants, state, leaves)");
        });

        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<SdfBlocks, T>> decode(DynamicOps<T> ops, T input) {
                // Plain strings are tried first. Anything that is neither a string nor a map fails
                // in getMap.
                DataResult<String> text = ops.getStringValue(input);
                if (text.result().isPresent()) {
                    return idOrRef(text.result().get()).map(b -> Pair.of(b, input));
                }
                return ops.getMap(input).flatMap(map -> {
                    T t = map.get("type");
                    // A map without `type` is read as a vanilla block state. Single encodes to
                    // exactly that form, so it decodes back the same way.
                    if (t == null) return state.decode(ops, input);
                    // Only the check runs on the type value; the whole input is still passed to
                    // the dispatch codec.
                    return typeName.parse(ops, t).flatMap(n -> typed.decode(ops, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(SdfBlocks input, DynamicOps<T> ops, T prefix) {
                if (input instanceof SdfBlocks.Ref r) {
                    return DataResult.success(ops.createString(r.name()));
                } else if (input instanceof SdfBlocks.Single) {
                    return state.encode(input, ops, prefix);
                } else return typed.encode(input, ops, prefix);
            }
        };
    }

    /**
     * A specific block state.
     */
    record Single(BlockState state) implements SdfBlocks {
        @Override
        public Picker resolve(MaterialResolveContext ctx) {
            BlockState s = state;
            return sample -> s;
        }

        @Override
        public void forEachState(Consumer<BlockState> out) {
            out.accept(state);
        }
    }

    /**
     * A reference to a named palette entry of the material.
     */
    record Ref(String name) implements SdfBlocks {
        @Override
        public Picker resolve(MaterialResolveContext ctx) {
            Integer slot = ctx.paletteNames().get(name);
            if (slot == null || ctx.palette() == null) {
                throw new IllegalArgumentException(
                        "'" + name + "' is not in the palette of the material");
            }
            PaletteRuntime runtime = ctx.palette();
            int index = slot;
            // The slot is fixed at resolve time, but the row is chosen per sample by its
            // paletteEntry.
            return s -> runtime.entries[s.paletteEntry][index].pick(s);
        }

        @Override
        public void forEachState(Consumer<BlockState> out) {
        }
    }

    /**
     * An entry of a {@link Pool}: blocks with a fixed weight, optionally scaled by noise to
     * `weight * (1 + amplitude * noise)`.
     */
    record PoolEntry(SdfBlocks blocks, double weight, Optional<MaterialNoise> noise) {
        static final Codec<PoolEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(PoolEntry::blocks),
                Codec.doubleRange(0, 1e6).optionalFieldOf("weight", 1d)
                        .forGetter(PoolEntry::weight),
                MaterialNoise.CODEC.optionalFieldOf("noise").forGetter(PoolEntry::noise)
        ).apply(i, PoolEntry::new));
    }

    /**
     * Weighted Pick by a uniform distribution from the position ({@link MaterialSample#positionUnit}).
     * Entries with weight 0 are not selected.
     */
    record Pool(List<PoolEntry> entries) implements SdfBlocks {
        @Override
        public Picker resolve(MaterialResolveContext ctx) {
            // An empty pool is rejected here rather than at decode time.
            if (entries.isEmpty()) throw new IllegalArgumentException("A pool needs entries");
            int n = entries.size();
            Picker[] pickers = new Picker[n];
            double[] weights = new double[n];
            NoiseSource[] noises = new NoiseSource[n];
            double[] amplitudes = new double[n];
            boolean noisy = false;
            for (int i = 0; i < n; i++) {
                PoolEntry e = entries.get(i);
                MaterialResolveContext sub = ctx.sub("pool").sub(i);
                pickers[i] = e.blocks().resolve(sub);
                weights[i] = e.weight();
                if (e.noise().isPresent()) {
                    noises[i] = e.noise().get().source(sub);
                    amplitudes[i] = e.noise().get().amplitude();
                    noisy = true;
                }
            }
            long salt = ctx.salt();
            boolean anyNoise = noisy;
            double fixedTotal = 0;
            for (double weight : weights) fixedTotal += weight;
            double total = fixedTotal;
            return s -> {
                double u = s.positionUnit(salt);
                // With no noise the weights never change, so the precomputed total is used.
                if (!anyNoise) return choose(pickers, weights, total, u, s);

                double sum = 0;
                // The effective weights are computed twice, once for the sum and once for the
                // walk. Both passes must see the same values for the walk to end inside the sum.
                for (int i = 0; i < n; i++) sum += weightAt(i, weights, noises, amplitudes, s);
                double t = u * sum;
                int last = -1;
                for (int i = 0; i < n; i++) {
                    double w = weightAt(i, weights, noises, amplitudes, s);
                    // A weight that noise pushes to 0 drops that entry for this position.
                    if (w <= 0) continue;
                    last = i;
                    t -= w;
                    if (t < 0) return pickers[i].pick(s);
                }
                // If every effective weight is 0, the sum is 0 and t never drops below 0, so last
                // stays -1 and the result is null.
                return last < 0 ? null : pickers[last].pick(s);
            };
        }

        /**
         * Effective weight of an entry: fixed weight, changed by the overlay noise.
         */
        private static double weightAt(int i, double[] weights, NoiseSource[] noises, double[] amplitudes,
                                       MaterialSample s) {
            if (noises[i] == null) return weights[i];
            // The weight is clamped at 0. For example, weight 2 with amplitude 1.5 and noise -1
            // gives 2 * (1 - 1.5) = -1, which becomes 0.
            return Math.max(0,
                    weights[i] * (1.0 + amplitudes[i] * noises[i].sample(
                            s.x + 0.5, s.y + 0.5, s.z + 0.5)));
        }

        private static @Nullable BlockState choose(
                Picker[] pickers,
                double[] weights,
                double total,
                double u,
                MaterialSample s) {
            // This is written as !(total > 0) so that a NaN total is also treated as no decision.
            if (!(total > 0)) return null;
            // For example, weights [1, 3] give total 4. With u = 0.5, t = 2, then 2 - 1 = 1, then
            // 1 - 3 = -2, so the second entry is picked.
            double t = u * total;
            for (int i = 0; i < pickers.length; i++) {
                t -= weights[i];
                if (t < 0 && weights[i] > 0) return pickers[i].pick(s);
            }
            // floating-point edge case – the last entry with weight
            for (int i = pickers.length - 1; i >= 0; i--) {
                if (weights[i] > 0) return pickers[i].pick(s);
            }
            return null;
        }

        @Override
        public void forEachState(Consumer<BlockState> out) {
            for (PoolEntry e : entries) e.blocks().forEachState(out);
        }
    }

    /**
     * An entry of {@link Variants}: `when` conditions and the blocks to use if all conditions match.
     */
    record Variant(List<SdfCondition> when, SdfBlocks blocks) {
        static final Codec<Variant> CODEC = RecordCodecBuilder.create(i -> i.group(
                SdfCondition.LIST.fieldOf("when").forGetter(Variant::when),
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(Variant::blocks)
        ).apply(i, Variant::new));
    }

    /**
     * Condition-controlled selection of blocks. Variants are checked in the specified order
     * ({@link SdfCondition#all}); if no variant matches, `default` is used – if that is also missing,
     * the position gets no decision.
     */
    record Variants(List<Variant> variants, Optional<SdfBlocks> fallback) implements SdfBlocks {
        @Override
        public Picker resolve(MaterialResolveContext ctx) {
            int n = variants.size();
            SdfCondition.Resolved[][] when = new SdfCondition.Resolved[n][];
            Picker[] pickers = new Picker[n];
            for (int i = 0; i < n; i++) {
                MaterialResolveContext sub = ctx.sub("variant").sub(i);
                when[i] = SdfCondition.resolveAll(variants.get(i).when(), sub);
                pickers[i] = variants.get(i).blocks().resolve(sub);
            }
            Picker other = fallback.map(f -> f.resolve(ctx.sub("default"))).orElse(null);
            return s -> {
                for (int i = 0; i < n; i++) {
                    if (SdfCondition.all(when[i], s)) return pickers[i].pick(s);
                }
                return other == null ? null : other.pick(s);
            };
        }

        @Override
        public void forEachState(Consumer<BlockState> out) {
            for (Variant v : variants) v.blocks().forEachState(out);
            fallback.ifPresent(f -> f.forEachState(out));
        }
    }

    /**
     * Computed block state: a base block state (`blocks`), with `property` set to a value chosen by the
     * material-`field`.
     * <p>
     * `table` is a list of steps (`below`/`value`, the first whose `below` exceeds the field value applies);
     * `values` maps the floored field value (as string) to a property value. Exactly one of both must be
     * given; if nothing matches, the base state is used unchanged.
     */
    record State(SdfBlocks blocks, String property, String field, List<State.Step> table,
                 Map<String, String> values) implements SdfBlocks {
        public record Step(Optional<Double> below, String value) {
            static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.optionalFieldOf("below").forGetter(Step::below),
                    Codec.STRING.fieldOf("value").forGetter(Step::value)
            ).apply(i, Step::new));
        }

        @Override
        public Picker resolve(MaterialResolveContext ctx) {
            // Exactly one of table and values is allowed. Both empty and both present are rejected
            // alike.
            if (table.isEmpty() == values.isEmpty()) {
                throw new IllegalArgumentException("state: give either a table or values");
            }
            if (!MaterialFields.exists(field)) {
                throw new IllegalArgumentException("Unknown material field '" + field + "'");
            }
            MaterialField f = ctx.field(field);
            Picker inner = blocks.resolve(ctx.sub("blocks"));

            // all possible property values must be known to the block
            List<String> checked = new ArrayList<>();
            checked.addAll(values.values());
            for (Step st : table) checked.add(st.value());
            String[] stepValues = new String[table.size()];
            double[] below = new double[table.size()];
            for (int i = 0; i < stepValues.length; i++) {
                stepValues[i] = table.get(i).value();
                // A step without `below` becomes +infinity, so it catches every value that reaches
                // it.
                below[i] = table.get(i).below().orElse(Double.POSITIVE_INFINITY);
                // Only finite bounds on distance fields register a reach, measured by the bound's
                // magnitude.
                if (f.isDistance() && Double.isFinite(below[i])) ctx.needReach(f, Math.abs(below[i]));
            }
            // Only states produced directly are checked. Palette references produce none, so their
            // states are not validated here.
            blocks.forEachState(st -> {
                var state = st.getBlock().getStateDefinition().getProperty(property);
                if (state == null) {
                    throw new IllegalArgumentException(
                            st.getBlock() + " has no property '" + property + "'");
                }
                for (String v : checked) {
                    if (state.getValue(v).isEmpty()) {
                        throw new IllegalArgumentException(
                                "'" + v + "' is no value of " + st.getBlock() + "." + property);
                    }
                }
            });
            return s -> {
                BlockState base = inner.pick(s);
                if (base == null) return null;
                double v = f.value(s);
                String value = null;
                // The first step with v < below wins. For the table [{below: 0, value: a}, {value:
                // b}], v = -1 gives a and v = 5 gives b. If every bound is finite and v is not
                // below any of them, value stays null and the base state is returned.
                if (stepValues.length > 0) {
                    for (int i = 0; i < stepValues.length; i++) {
                        if (v < below[i]) {
                            value = stepValues[i];
                            break;
                        }
                    }
                } else {
                    // The key is the floored value as a long. For example, 2.9 gives "2" and -0.5
                    // gives "-1".
                    value = values.get(Long.toString((long) Math.floor(v)));
                }
                return value == null ? base : with(base, property, value);
            };
        }

        private static BlockState with(BlockState state, String name, String value) {
            var p = state.getBlock().getStateDefinition().getProperty(name);
            // If the base state lacks the property, or the value does not parse, the state is
            // returned unchanged rather than throwing.
            return p == null ? state : set(state, p, value);
        }

        private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value) {
            return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
        }

        @Override
        public void forEachState(Consumer<BlockState> out) {
            blocks.forEachState(out);
        }
    }

    /**
     * Leaves whose distance property (1–7) follows the wood field `sdf:` + `wood`: the distance is
     * `field * factor` rounded up and clamped to [1, 7]. If `persistent` is set and the block state has a
     * `persistent` property, that property is set to `true`. Picked leaf states mark the sample as leaf.
     */
    record Leaves(SdfBlocks blocks, String wood, boolean persistent, double factor) implements SdfBlocks {
        public static final int MAX_DISTANCE = 7;

        @Override
        public Picker resolve(MaterialResolveContext ctx) {
            // With the default `wood` the field is "sdf:wood".
            MaterialField f = ctx.field("sdf:" + wood);
            // the wood field is needed up to one block beyond the maximal leaf distance
            ctx.needRoleReach(1.0 + MAX_DISTANCE);
            ctx.leafWood(wood);
            Picker inner = blocks.resolve(ctx.sub("blocks"));
            blocks.forEachState(st -> {
                // This only checks directly produced states. States reached through the palette
                // are instead guarded at pick time below.
                if (!st.hasProperty(BlockStateProperties.DISTANCE)) {
                    throw new IllegalArgumentException(
                            "leaves: " + st.getBlock() + " has no distance property");
                }
            });
            boolean keep = persistent;
            double scale = factor;
            return s -> {
                BlockState base = inner.pick(s);
                // A picked state without a distance property is returned unchanged and does not
                // mark the sample as leaf.
                if (base == null || !base.hasProperty(BlockStateProperties.DISTANCE)) return base;
                double d = f.value(s);
                // The 1e-9 keeps exact integers that carry rounding noise from stepping up. For
                // example, d * scale = 2.0000000001 still gives 2. Other values round up: 2.3
                // gives 3, 0 is clamped to 1 and 9 is clamped to 7.
                int distance = (int) Math.max(1, Math.min(MAX_DISTANCE, Math.ceil(d * scale - 1e-9)));
                BlockState out = base.setValue(BlockStateProperties.DISTANCE, distance);
                if (keep && out.hasProperty(BlockStateProperties.PERSISTENT)) {
                    out = out.setValue(BlockStateProperties.PERSISTENT, true);
                }
                // The flag is set on the shared sample only when a leaf state is returned.
                s.leaf = true;
                return out;
            };
        }

        @Override
        public void forEachState(Consumer<BlockState> out) {
            blocks.forEachState(out);
        }
    }
}
