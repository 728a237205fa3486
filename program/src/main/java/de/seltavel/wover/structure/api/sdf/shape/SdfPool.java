package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.resources.Identifier;

/**
 * A weighted, conditional choice between shapes.
 *
 * <p>
 *     {@code [{weight, shape, when, ...}]}.
 * </p>
 */
public record SdfPool(List<Entry> entries) {
    /**
     * An empty pool yields no candidates.
     */
    public static final SdfPool NONE = new SdfPool(List.of());
    public static final Codec<SdfPool> CODEC = Entry.CODEC
            .listOf()
            .xmap(SdfPool::new, SdfPool::entries);

    /** The socket a tile plugs itself in at when it does not name one. */
    public static final String DEFAULT_SOCKET = "base";

    /**
     * The rules for one shape in the pool — or an empty spot.
     *
     * <p>
     *     An {@code empty} entry has no shape behind it: choosing it places nothing.
     * </p>
     *
     * <p>
     *     {@code socket} names the socket the tile plugs into — {@code "base"} by default.
     *     {@code params} are the values handed to the shape.
     * </p>
     *
     * <p>
     *     {@code min_depth} and {@code max_depth} bound the depth at which the entry is a
     *     candidate. {@code max_count} caps how often the shape is used (-1: no cap).
     * </p>
     */
    public record Entry(
            NumberValue weight,
            boolean empty,
            java.util.Optional<Identifier> shape,
            Map<String, NumberValue> params,
            String socket,
            List<Condition> when,
            int minDepth,
            int maxDepth,
            int maxCount
    ) {
        /**
         * Exactly one of "empty" and "shape" must be set. The defaults are weight 1, socket
         * "base", no depth bound, and max_count -1 (no cap).
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder
                .<Entry>create(i -> i
                        .group(
                                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE).forGetter(Entry::weight),
                                Codec.BOOL.optionalFieldOf("empty", false).forGetter(Entry::empty),
                                Identifier.CODEC.optionalFieldOf("shape").forGetter(Entry::shape),
                                Codec.unboundedMap(Codec.STRING, NumberValue.CODEC)
                                        .optionalFieldOf("params", Map.of())
                                        .forGetter(Entry::params),
                                Codec.STRING.optionalFieldOf("socket", DEFAULT_SOCKET).forGetter(Entry::socket),
                                Condition.CODEC.listOf().optionalFieldOf("when", List.of()).forGetter(Entry::when),
                                Codec.INT.optionalFieldOf("min_depth", 0).forGetter(Entry::minDepth),
                                Codec.INT.optionalFieldOf("max_depth", Integer.MAX_VALUE).forGetter(Entry::maxDepth),
                                Codec.INT.optionalFieldOf("max_count", -1).forGetter(Entry::maxCount)
                        )
                        .apply(i, Entry::new))
                .validate(e -> e.empty && e.shape.isPresent()
                                ? DataResult.error(() -> "A pool entry is either empty or has a shape, not both")
                                : ! e.empty && e.shape.isEmpty()
                                ? DataResult.error(() -> "A pool entry needs a shape (or \"empty\": true)")
                                : DataResult.success(e)
                );
    }

    /**
     * One entry that fits the spot, with its weight.
     *
     * @param index  the entry's index in the pool
     * @param entry  the entry
     * @param weight how likely it is, relative to the other candidates
     */
    public record Candidate(int index, Entry entry, double weight) {}

    /**
     * The entries that fit: their depth lies in range, they still have room below their
     * cap, and every condition holds.
     *
     * @param count how often a shape is already used
     */
    public List<Candidate> candidates(
            ResolveContext ctx,
            int depth,
            java.util.function.ToIntFunction<Identifier> count
    ) {
        List<Candidate> list = new java.util.ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // Both depth bounds are inclusive.
            if (depth < e.minDepth || depth > e.maxDepth) continue;
            // Empty entries have no shape and are never capped. For the others, validation
            // guarantees the shape is present. A max_count of 0 makes the entry never a candidate.
            if (! e.empty && e.maxCount >= 0 && count.applyAsInt(e.shape.get()) >= e.maxCount) continue;
            boolean ok = true;
            // The check stops at the first failing condition. Each condition resolves in its own
            // context, when/i/c.
            for (int c = 0; c < e.when.size() && ok; c++)
                ok = e.when.get(c).holds(ctx.sub("when").sub(i).sub(c));
            if (! ok) continue;
            // each entry's weight resolves in its own sub context
            double w = e.weight.resolveConstant(ctx.sub("weight").sub(i));
            // NaN is rejected here too, under the same message.
            if (w < 0.0 || Double.isNaN(w))
                throw new IllegalArgumentException("pool: the weight of entry " + i + " is negative");
            // Zero-weight entries are dropped, so draw only ever sees positive weights.
            if (w > 0.0) list.add(new Candidate(i, e, w));
        }
        return list;
    }

    /**
     * The weighted draw.
     *
     * @param u a unit random number
     */
    public static int draw(List<Candidate> candidates, double u) {
        // This walks the cumulative weights. For example, with weights 1 and 3 and u = 0.5, t
        // starts at 2, becomes 1 after the first entry and -2 after the second, so index 1 is
        // chosen. An empty list returns -1.
        double total = 0.0;
        for (Candidate c : candidates) total += c.weight;
        double t = u * total;
        for (int i = 0; i < candidates.size(); i++) {
            t -= candidates.get(i).weight;
            if (t < 0.0) return i;
        }
        // This is reached only when rounding leaves t at zero or above, for instance when u is 1.
        // The last candidate takes it.
        return candidates.size() - 1;
    }

    /**
     * One clause: the number must lie between the bounds (both optional — only the ones
     * given are checked).
     */
    public record Condition(
            NumberValue value,
            java.util.Optional<Double> min,
            java.util.Optional<Double> max
    ) {
        static final Codec<Condition> CODEC = RecordCodecBuilder
                .create(i -> i
                        .group(
                                NumberValue.CODEC.fieldOf("value").forGetter(Condition::value),
                                Codec.DOUBLE.optionalFieldOf("min").forGetter(Condition::min),
                                Codec.DOUBLE.optionalFieldOf("max").forGetter(Condition::max)
                        )
                        .apply(i, Condition::new));

        boolean holds(ResolveContext ctx) {
            double v = value.resolveConstant(ctx);
            // Both bounds are inclusive. A NaN value fails any bound that is given but passes when
            // there is none.
            return (min.isEmpty() || v >= min.get()) && (max.isEmpty() || v <= max.get());
        }
    }
}
