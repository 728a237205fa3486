package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A recipe entry that attaches shapes to the points of a path. It has no volume
 * of its own and adds nothing to the path graph.
 * <p>
 * It picks points from the path and puts one shape at each: copies of an entry
 * ({@link #shape}) or a weighted draw from a {@link #pool}. There are four levers:
 * {@link #at} selects <b>where</b> (tips, nodes, forks, start, end, or
 * equidistant {@code along} the line), {@link #filters} prune those anchors,
 * {@link #place} positions each instance there (side, alignment, rotation), and
 * {@link #spacing} bounds how often. Use it for branches off a trunk, leaves at
 * branch tips, a shack at the end of a pier, one sign per metre.
 *
 * @param shape   what to attach; use either this or {@link #pool}
 * @param pool    weighted shapes to draw from (may add {@code empty} = skip)
 * @param at      which anchors of the path to use
 * @param spacing distance between anchors for {@code along}
 * @param filters rules that prune the anchors
 * @param place   how each shape is positioned at its anchor
 */
public record SdfAttach(
        Optional<SdfNode> shape,
        Optional<List<PoolEntry>> pool,
        Optional<At> at,
        Optional<Spacing> spacing,
        Filters filters,
        Place place
) implements SdfPathUse {
    /**
     * Names for Place#on. check only rejects an empty string, so these are not the only accepted
     * values.
     */
    public static final String ON_ANCHOR = "anchor";
    public static final String ON_GROUND = "ground";
    public static final String ON_BANKS = "banks";
    public static final String ON_WATER = "water";

    /** Which points of the path receive a shape. */
    public enum At implements StringRepresentable {
        TIPS("tips"), NODES("nodes"), FORKS("forks"), START("start"), END("end"),
        /** equidistant anchors along the path; needs {@link SdfAttach#spacing} */
        ALONG("along");

        /**
         * The serialized names are the lowercase strings given to each constant, so renaming one
         * breaks existing data.
         */
        public static final Codec<At> CODEC = StringRepresentable.fromEnum(At::values);
        private final String name;

        At(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** Which side of the path a shape goes to. */
    public enum Sides implements StringRepresentable {
        ALTERNATE("alternate"), LEFT("left"), RIGHT("right"), RANDOM("random");

        public static final Codec<Sides> CODEC = StringRepresentable.fromEnum(Sides::values);
        private final String name;

        Sides(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** How a shape is oriented relative to the path. */
    public enum Align implements StringRepresentable {
        NONE("none"), PATH("path"), FULL("full");

        public static final Codec<Align> CODEC = StringRepresentable.fromEnum(Align::values);
        private final String name;

        Align(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** What the {@code t} range of a filter is measured against. */
    public enum T implements StringRepresentable {
        LINE("line"), ROOT("root");

        public static final Codec<T> CODEC = StringRepresentable.fromEnum(T::values);
        private final String name;

        T(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** Distance between anchors along the path; a missing {@code max} equals {@code min}. */
    public record Spacing(NumberValue min, NumberValue max) {
        static final Codec<Spacing> CODEC = RecordCodecBuilder.<Spacing>create(i -> i.group(
                NumberValue.CODEC.fieldOf("min").forGetter(Spacing::min),
                NumberValue.CODEC.optionalFieldOf("max").forGetter(sp -> Optional.of(sp.max))
        ).apply(i, (min, max) -> new Spacing(min, max.orElse(min))));
    }

    /** Pruning: {@code chance}, {@code min_t}/{@code max_t}, {@code min_radius}/{@code max_radius}, {@code min_distance}, {@code level}, {@code group}. */
    public record Filters(NumberValue chance, NumberValue minT, NumberValue maxT, Optional<T> t, NumberValue minRadius, NumberValue maxRadius, NumberValue minDistance, Optional<Levels> level, Optional<String> group) {
        /**
         * With all defaults (chance 1, t in [0, 1], radius in [0, 1000], min_distance 0), the
         * filters keep every anchor whose radius is at most 1000.
         */
        static final MapCodec<Filters> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("chance", NumberValue.ONE).forGetter(Filters::chance),
                NumberValue.CODEC.optionalFieldOf("min_t", NumberValue.ZERO).forGetter(Filters::minT),
                NumberValue.CODEC.optionalFieldOf("max_t", NumberValue.ONE).forGetter(Filters::maxT),
                T.CODEC.optionalFieldOf("t").forGetter(Filters::t),
                NumberValue.CODEC.optionalFieldOf("min_radius", NumberValue.ZERO).forGetter(Filters::minRadius),
                NumberValue.CODEC.optionalFieldOf("max_radius", new NumberValue.Constant(1000.)).forGetter(Filters::maxRadius),
                NumberValue.CODEC.optionalFieldOf("min_distance", NumberValue.ZERO).forGetter(Filters::minDistance),
                Levels.CODEC.optionalFieldOf("level").forGetter(Filters::level),
                Codec.STRING.optionalFieldOf("group").forGetter(Filters::group)
        ).apply(i, Filters::new));
    }

    /** A range of levels (0..64); a single number stands for {@code min == max}. */
    public record Levels(int min, int max) {
        private static final Codec<Levels> RANGE = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 64).optionalFieldOf("min", 0).forGetter(Levels::min),
                Codec.intRange(0, 64).optionalFieldOf("max", 64).forGetter(Levels::max)
        ).apply(i, Levels::new));
        /**
         * The bare-number branch is tried first, so "level": 3 decodes to Levels(3, 3). An object
         * such as {"max": 10} gives Levels(0, 10). Encoding writes a bare number only when min
         * equals max.
         */
        static final Codec<Levels> CODEC = Codec.either(Codec.intRange(0, 64), RANGE)
                .xmap(e -> e.map(n -> new Levels(n, n), r -> r),
                        l -> l.min == l.max ? Either.left(l.min) : Either.right(l));

        /** Whether {@code level} lies in {@code [min, max]}. */
        public boolean contains(int level) { return level >= min && level <= max; }
    }

    /** One weighted entry of a {@code pool}; an {@code empty} entry is a weighted miss. */
    public record PoolEntry(NumberValue weight, boolean empty, Optional<SdfNode> shape) {
        static final Codec<PoolEntry> CODEC = RecordCodecBuilder.<PoolEntry>create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE).forGetter(PoolEntry::weight),
                Codec.BOOL.optionalFieldOf("empty", false).forGetter(PoolEntry::empty),
                SdfNode.CODEC.optionalFieldOf("shape").forGetter(PoolEntry::shape)
        ).apply(i, PoolEntry::new)).validate(e -> {
            // Each entry must be exactly one of a weighted miss or a shape.
            if (e.empty && e.shape.isPresent())
                return DataResult.error(() -> "attach pool: an entry is either empty or has a shape, not both");
            if (!e.empty && e.shape.isEmpty())
                return DataResult.error(() -> "attach pool: an entry needs a shape (or \"empty\": true)");
            return DataResult.success(e);
        });
    }

    /** Positioning: side offset, sides, alignment, turn, snap, surface ({@code on}), offset and priority. */
    public record Place(NumberValue side, Sides sides, Align align, NumberValue turn, int snap, Optional<String> on, Vec3 offset, int priority) {
        static final MapCodec<Place> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("side", NumberValue.ZERO).forGetter(Place::side),
                Sides.CODEC.optionalFieldOf("sides", Sides.ALTERNATE).forGetter(Place::sides),
                Align.CODEC.optionalFieldOf("align", Align.NONE).forGetter(Place::align),
                NumberValue.CODEC.optionalFieldOf("turn", NumberValue.ZERO).forGetter(Place::turn),
                Codec.INT.optionalFieldOf("snap", 0).forGetter(Place::snap),
                Codec.STRING.optionalFieldOf("on").forGetter(Place::on),
                Vec3.CODEC.optionalFieldOf("offset", Vec3.ZERO).forGetter(Place::offset),
                Codec.INT.optionalFieldOf("priority", 0).forGetter(Place::priority)
        ).apply(i, Place::new));
    }

    /** The map core of the codec. */
    static final MapCodec<SdfAttach> MAP = RecordCodecBuilder.<SdfAttach>mapCodec(i -> i.group(
            SdfNode.CODEC.optionalFieldOf("shape").forGetter(SdfAttach::shape),
            PoolEntry.CODEC.listOf().optionalFieldOf("pool").forGetter(SdfAttach::pool),
            At.CODEC.optionalFieldOf("at").forGetter(SdfAttach::at),
            Spacing.CODEC.optionalFieldOf("spacing").forGetter(SdfAttach::spacing),
            Filters.MAP.forGetter(SdfAttach::filters),
            Place.MAP.forGetter(SdfAttach::place)
    ).apply(i, SdfAttach::new)).validate(SdfAttach::check);
    /**
     * Filters and Place are map codecs merged into the same object, so their keys sit beside
     * "shape", "pool", "at" and "spacing". A new key must not reuse any of those names.
     */
    public static final Codec<SdfAttach> CODEC = MAP.codec();


    @Override
    public String type() { return "place"; }

    @Override
    public void build(PathContext ctx, PathGraph g, PathOut out) {
        // Adds nothing to the path graph.
    }

    private static DataResult<SdfAttach> check(SdfAttach a) {
        // Rejects both a shape and a pool together, and also neither of them.
        if (a.shape.isPresent() == a.pool.isPresent())
            return DataResult.error(() -> "place: an entry needs a \"shape\" or a \"pool\", not both");
        // Only an empty list is rejected. A pool whose entries are all "empty" passes and never
        // places anything.
        if (a.pool.isPresent() && a.pool.get().isEmpty())
            return DataResult.error(() -> "place: the pool is empty");
        // With no "at", the presence of "spacing" alone selects along placement (see where()).
        if (a.at.isEmpty() && a.spacing.isEmpty())
            return DataResult.error(() -> "place: an entry needs \"at\" (tips, nodes, forks, start, end) or a \"spacing\" (along)");
        if (a.at.isPresent() && a.at.get() == At.ALONG && a.spacing.isEmpty())
            return DataResult.error(() -> "place: \"at\": \"along\" needs a \"spacing\"");
        // Any spacing given with tips, nodes, forks, start or end is an error rather than being
        // silently ignored.
        if (a.at.isPresent() && a.at.get() != At.ALONG && a.spacing.isPresent())
            return DataResult.error(() -> "place: \"spacing\" is only for \"at\": \"along\", not \"" + a.at.get().getSerializedName() + "\"");
        // Any other snap value, such as 45, is rejected here instead of at placement time.
        if (a.place.snap != 0 && a.place.snap != 90)
            return DataResult.error(() -> "place: \"snap\" is 0 or 90, not " + a.place.snap);
        // Snap acts only on the turn about y, so it cannot be combined with full alignment.
        if (a.place.snap == 90 && a.place.align == Align.FULL)
            return DataResult.error(() -> "place: \"snap\" works on the turn about y, not with \"align\": \"full\"");
        // An empty "on" is rejected, but other strings are not checked against the ON_* names.
        if (a.place.on.isPresent() && a.place.on.get().isEmpty())
            return DataResult.error(() -> "place: \"on\" is empty");
        return DataResult.success(a);
    }

    /**
     * Defaulting to ALONG is consistent with check: an entry without "at" is only accepted when it
     * has a "spacing", which is exactly what ALONG needs.
     */
    At where() { return at.orElse(At.ALONG); }
}
