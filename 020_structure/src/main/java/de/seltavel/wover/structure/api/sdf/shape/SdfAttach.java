/*
 * Decodes one path attachment from a single map object and checks it: a shape or a weighted pool,
 * where along the path it goes, and the filters and placement settings that shape each copy. The
 * nested Filters and Place map codecs are merged into the entry's own object, so their keys sit
 * beside "shape", "pool", "at" and "spacing". Cross-field rules run in check only after every
 * field has decoded. The record carries data only, since build adds no volume; the enums, levels
 * and pool entries are value types read elsewhere.
 */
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
 * Places a shape, or one drawn from a weighted pool, along a path. It builds
 * nothing into the path itself.
 */
public record SdfAttach(
        Optional<SdfNode> shape, Optional<List<PoolEntry>> pool,
        Optional<At> at, Optional<Spacing> spacing, Filters filters, Place place
) implements SdfPathUse {
    /**
     * names usable for {@code on}; kept as strings rather than an enum, so other
     * names are accepted as well
     */
    public static final String ON_ANCHOR = "anchor";
    public static final String ON_GROUND = "ground";
    public static final String ON_BANKS = "banks";
    public static final String ON_WATER = "water";


    /**
     * Serialized in lower case; ALONG is the only value that takes a "spacing", and check rejects
     * a spacing with any other value.
     */
    public enum At implements StringRepresentable {
        TIPS("tips"),
        NODES("nodes"),
        FORKS("forks"),
        START("start"),
        END("end"),
        ALONG("along");
        At(String s) {
            name = s;
        }

        /**
         * fromEnum matches input against getSerializedName, so the lower-case strings are what the
         * data must contain.
         */
        public static final Codec<At> CODEC = StringRepresentable.fromEnum(At::values);
        private final String name;

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Place falls back to ALTERNATE when "sides" is absent.
     */
    public enum Sides implements StringRepresentable {
        ALTERNATE("alternate"), LEFT("left"), RIGHT("right"), RANDOM("random");
        Sides(String s) {
            name = s;
        }

        public static final Codec<Sides> CODEC = StringRepresentable.fromEnum(Sides::values);
        private final String name;

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * FULL cannot be combined with a snap of 90, as check enforces.
     */
    public enum Align implements StringRepresentable {
        NONE("none"), PATH("path"), FULL("full");
        Align(String s) {
            name = s;
        }

        public static final Codec<Align> CODEC = StringRepresentable.fromEnum(Align::values);
        private final String name;

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Used only as the optional "t" filter, which has no default and stays empty when absent.
     */
    public enum T implements StringRepresentable {
        LINE("line"), ROOT("root");
        T(String s) {
            name = s;
        }

        public static final Codec<T> CODEC = StringRepresentable.fromEnum(T::values);
        private final String name;

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Encoding always writes both keys because the getter wraps max in Optional.of; decoding
     * {"min": 3} gives Spacing(3, 3) and then re-encodes with an explicit "max": 3.
     */
    public record Spacing(NumberValue min, NumberValue max) {
        // a missing "max" falls back to "min"
        static final Codec<Spacing> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.fieldOf("min").forGetter(Spacing::min),
                NumberValue.CODEC.optionalFieldOf("max").forGetter(sp -> Optional.of(sp.max))
        ).apply(i, (min, max) -> new Spacing(min, max.orElse(min))));
    }

    /**
     * a level range; a bare number means exactly that level, otherwise a
     * {@code min}/{@code max} object
     */
    public record Levels(int min, int max) {
        /**
         * Both keys are optional and bounded 0..64, so {"min": 5} becomes Levels(5, 64) and {}
         * becomes Levels(0, 64); min above max is not rejected here.
         */
        private static final Codec<Levels> RANGE = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 64).optionalFieldOf("min", 0).forGetter(Levels::min),
                Codec.intRange(0, 64).optionalFieldOf("max", 64).forGetter(Levels::max)
        ).apply(i, Levels::new));
        /**
         * The bare int is tried first, so 7 becomes Levels(7, 7); on encoding an equal pair
         * collapses back to the bare int, while Levels(2, 9) stays an object.
         */
        static final Codec<Levels> CODEC = Codec.either(Codec.intRange(0, 64), RANGE)
                .xmap(
                        e -> e.map(n -> new Levels(n, n), r -> r),
                        l -> l.min == l.max ? Either.left(l.min) : Either.right(l)
                );

        public boolean contains(int level) {
            // Inclusive on both ends: Levels(3, 5) contains 3, 4 and 5.
            return level >= min && level <= max;
        }
    }

    /**
     * one weighted entry of a pool: either empty or carrying a shape
     */
    public record PoolEntry(NumberValue weight, boolean empty, Optional<SdfNode> shape) {
        /**
         * Weight defaults to one; the validate step enforces that exactly one of "empty": true or
         * a shape is given, so {} and {"empty": true, "shape": ...} both fail.
         */
        static final Codec<PoolEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE).forGetter(PoolEntry::weight),
                Codec.BOOL.optionalFieldOf("empty", false).forGetter(PoolEntry::empty),
                SdfNode.CODEC.optionalFieldOf("shape").forGetter(PoolEntry::shape)
        ).apply(i, PoolEntry::new)).validate(e -> {
            if (e.empty && e.shape.isPresent())
                return DataResult.error(() -> "attach pool: an entry is either empty or has a shape, not both");
            if (!e.empty && e.shape.isEmpty())
                return DataResult.error(() -> "attach pool: an entry needs a shape (or \"empty\": true)");
            return DataResult.success(e);
        });
    }

    public record Filters(
            NumberValue chance, NumberValue minT, NumberValue maxT,
            Optional<T> t,
            NumberValue minRadius, NumberValue maxRadius, NumberValue minDistance,
            Optional<Levels> level,
            Optional<String> group
    ) {
        /**
         * Merged flat into the attachment's own object; defaults keep every filter open: chance 1,
         * t from 0 to 1, radius from 0 to 1000, no minimum distance, and no level, group or t
         * restriction.
         */
        static final MapCodec<Filters> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("chance", NumberValue.ONE).forGetter(Filters::chance),
                NumberValue.CODEC.optionalFieldOf("min_t", NumberValue.ZERO).forGetter(Filters::minT),
                NumberValue.CODEC.optionalFieldOf("max_t", NumberValue.ONE).forGetter(Filters::maxT),
                T.CODEC.optionalFieldOf("t").forGetter(Filters::t),
                NumberValue.CODEC.optionalFieldOf("min_radius", NumberValue.ZERO).forGetter(Filters::minRadius),
                NumberValue.CODEC.optionalFieldOf("max_radius", new NumberValue.Constant(1000.0)).forGetter(Filters::maxRadius),
                NumberValue.CODEC.optionalFieldOf("min_distance", NumberValue.ZERO).forGetter(Filters::minDistance),
                Levels.CODEC.optionalFieldOf("level").forGetter(Filters::level),
                Codec.STRING.optionalFieldOf("group").forGetter(Filters::group)
        ).apply(i, Filters::new));
    }

    public record Place(
            NumberValue side, Sides sides, Align align, NumberValue turn,
            int snap,
            Optional<String> on,
            Vec3 offset, int priority
    ) {
        /**
         * Also merged flat; snap decodes any int here, and check then narrows it to 0 or 90.
         */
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

    /**
     * validate runs on the fully decoded record, so rules spanning several fields live in check
     * rather than in the field codecs.
     */
    static final MapCodec<SdfAttach> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfNode.CODEC.optionalFieldOf("shape").forGetter(SdfAttach::shape),
            PoolEntry.CODEC.listOf().optionalFieldOf("pool").forGetter(SdfAttach::pool),
            At.CODEC.optionalFieldOf("at").forGetter(SdfAttach::at),
            Spacing.CODEC.optionalFieldOf("spacing").forGetter(SdfAttach::spacing),
            Filters.MAP.forGetter(SdfAttach::filters),
            Place.MAP.forGetter(SdfAttach::place)
    ).apply(i, SdfAttach::new)).validate(SdfAttach::check);
    public static final Codec<SdfAttach> CODEC = MAP.codec();

    @Override
    public String type() {return "place";}

    @Override
    public void build(PathContext context, PathGraph graph, PathOut out) {
        // nothing to build: an attachment adds no volume of its own
    }

    /**
     * Rules are tested in order and the first failure is returned, so an entry with two faults
     * reports only the earlier one.
     */
    private static DataResult<SdfAttach> check(SdfAttach a) {
        // The equality catches both cases at once: shape and pool both present, or both absent.
        if (a.shape.isPresent() == a.pool.isPresent())
            return DataResult.error(() -> "place: an entry needs a \"shape\" or a \"pool\", not both");
        // A present but empty list would leave nothing to draw from.
        if (a.pool.isPresent() && a.pool.get().isEmpty())
            return DataResult.error(() -> "place: the pool is empty");
        // Omitting "at" is allowed when a spacing is given, which where then reads as ALONG.
        if (a.at.isEmpty() && a.spacing.isEmpty())
            return DataResult.error(() -> "place: an entry needs \"at\" (tips, nodes, forks, start, end) or a \"spacing\" (along)");
        if (a.at.isPresent() && a.at.get() == At.ALONG && a.spacing.isEmpty())
            return DataResult.error(() -> "place: \"at\": \"along\" needs a \"spacing\"");
        if (a.at.isPresent() && a.at.get() != At.ALONG && a.spacing.isPresent())
            return DataResult.error(() -> "place: \"spacing\" is only for \"at\": \"along\", not \"" + a.at.get().getSerializedName() + "\"");
        // Example: "snap": 45 fails here with the value in the message.
        if (a.place.snap != 0 && a.place.snap != 90)
            return DataResult.error(() -> "place: \"snap\" is 0 or 90, not " + a.place.snap);
        // Snap acts on the turn about y, which a FULL alignment does not leave as a separate
        // angle.
        if (a.place.snap == 90 && a.place.align == Align.FULL)
            return DataResult.error(() -> "place: \"snap\" works on the turn about y, not with \"align\": \"full\"");
        // An absent "on" passes; only a present empty string is rejected.
        if (a.place.on.isPresent() && a.place.on.get().isEmpty())
            return DataResult.error(() -> "place: \"on\" is empty");
        return DataResult.success(a);
    }

    /**
     * where this entry is placed; without an {@code at} it is along the spacing
     */
    At where() {
        // Falling back to ALONG is consistent with check, which requires a spacing whenever "at"
        // is absent.
        return at.orElse(At.ALONG);
    }
}
