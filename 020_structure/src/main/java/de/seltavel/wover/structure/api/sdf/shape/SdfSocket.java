package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

/**
 * A named local-space attachment point: a position, a facing, a join
 * {@code type}, a {@code merge} mode, a {@code pool} and an optional
 * {@code jigsaw} connector. {@code facingGiven} records whether the
 * facing was stated explicitly.
 */
public record SdfSocket(Vec3 position, Facing facing, String type, Merge merge,
                        SdfPool pool, Optional<Jigsaw> jigsaw, boolean facingGiven) {
    /** A socket with an explicitly stated facing and no jigsaw connector. */
    public SdfSocket(Vec3 position, Facing facing, String type, Merge merge, SdfPool pool) {
        // Marking the facing as given makes it encode back out even when it is north.
        this(position, facing, type, merge, pool, Optional.empty(), true);
    }

    /** The variant with an optional jigsaw connector, explicit facing. */
    public SdfSocket(Vec3 position, Facing facing, String type, Merge merge, SdfPool pool,
                     Optional<Jigsaw> jigsaw) {
        this(position, facing, type, merge, pool, jigsaw, true);
    }

    /// Every key is optional: {@code facing} defaults to {@code north}
    /// (with {@code facingGiven} false), {@code type} to {@code "any"},
    /// {@code merge} to {@code open}, {@code pool} to none and
    /// {@code jigsaw} to absent. A defaulted facing is not written back.
    public static final Codec<SdfSocket> CODEC = RecordCodecBuilder.create(i -> i.group(
            Vec3.CODEC.optionalFieldOf("position", Vec3.ZERO).forGetter(SdfSocket::position),
            Facing.CODEC.optionalFieldOf("facing").forGetter(
                    s -> s.facingGiven ? Optional.of(s.facing) : Optional.empty()),
            Codec.STRING.optionalFieldOf("type", "any").forGetter(SdfSocket::type),
            Merge.CODEC.optionalFieldOf("merge", Merge.OPEN).forGetter(SdfSocket::merge),
            SdfPool.CODEC.optionalFieldOf("pool", SdfPool.NONE).forGetter(SdfSocket::pool),
            Jigsaw.CODEC.optionalFieldOf("jigsaw").forGetter(SdfSocket::jigsaw)
    ).apply(i, (position, facing, type, merge, pool, jigsaw) ->
            new SdfSocket(position, facing.orElse(Facing.NORTH), type, merge, pool, jigsaw,
                    facing.isPresent())));

    /**
     * The jigsaw connector data of a socket. All fields are optional:
     * {@code name}, {@code target} and {@code pool} default to
     * {@code minecraft:empty}, the priorities to 0 and {@code at} to the
     * fixed endpoint, so a bare {@code {"jigsaw": {}}} declares an
     * anonymous connection.
     */
    public record Jigsaw(Identifier name, Identifier target, Identifier pool,
                         Optional<Joint> joint, Optional<String> finalState,
                         int placementPriority, int selectionPriority, At at) {
        static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

        /**
         * Joint and final_state stay empty when absent; there is no default value for them.
         */
        public static final Codec<Jigsaw> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("name", EMPTY).forGetter(Jigsaw::name),
                Identifier.CODEC.optionalFieldOf("target", EMPTY).forGetter(Jigsaw::target),
                Identifier.CODEC.optionalFieldOf("pool", EMPTY).forGetter(Jigsaw::pool),
                Joint.CODEC.optionalFieldOf("joint").forGetter(Jigsaw::joint),
                Codec.STRING.optionalFieldOf("final_state").forGetter(Jigsaw::finalState),
                Codec.INT.optionalFieldOf("placement_priority", 0).forGetter(Jigsaw::placementPriority),
                Codec.INT.optionalFieldOf("selection_priority", 0).forGetter(Jigsaw::selectionPriority),
                At.CODEC.optionalFieldOf("at", At.FIXED).forGetter(Jigsaw::at)
        ).apply(i, Jigsaw::new));
    }

    /**
     * Where a connector's endpoint sits: the string {@code "fixed"} (the
     * fixed endpoint), or a {@code {"anchor": name, "pick": …}} object
     * naming an anchor, where a path publishes {@code <name>.start} and
     * {@code <name>.end}.
     *
     * @param anchor the anchor name; empty for the fixed endpoint
     * @param pick   selection among multiple attachments
     */
    public record At(Optional<String> anchor, Pick pick) {
        /**
         * NAMED decodes "fixed" to this instance, and any anchorless At encodes as "fixed". A
         * fixed endpoint with a pick other than FIRST therefore comes back as FIRST after a round
         * trip.
         */
        public static final At FIXED = new At(Optional.empty(), Pick.FIRST);

        /**
         * The anchor key is required and must be non-empty, while pick defaults to FIRST. The
         * orElse("") on encode is reached only for anchored values, as CODEC routes them here.
         */
        private static final Codec<At> ANCHOR = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("anchor").forGetter(a -> a.anchor.orElse("")),
                Pick.CODEC.optionalFieldOf("pick", Pick.FIRST).forGetter(At::pick)
        ).apply(i, (a, p) -> new At(Optional.of(a), p)))
                .validate(a -> a.anchor.orElse("").isEmpty()
                        ? DataResult.error(() -> "jigsaw: \"anchor\" is empty")
                        : DataResult.success(a));

        /**
         * Only the exact, case-sensitive string "fixed" decodes; every value encodes as "fixed".
         */
        private static final Codec<At> NAMED = Codec.STRING.comapFlatMap(s -> "fixed".equals(s)
                        ? DataResult.success(FIXED)
                        : DataResult.error(() -> "jigsaw: \"at\" is \"fixed\" or "
                                + "{\"anchor\": name} (a path publishes <name>.start and "
                                + "<name>.end), not \"" + s + "\""),
                a -> "fixed");

        /**
         * Decoding tries the string form first, then the object form. Encoding picks the branch by
         * whether an anchor is present.
         */
        public static final Codec<At> CODEC = Codec.either(NAMED, ANCHOR)
                .xmap(e -> e.map(a -> a, a -> a),
                        a -> a.anchor.isEmpty() ? Either.left(a) : Either.right(a));

        /** An anchored endpoint with the given pick. */
        public static At anchor(String name, Pick pick) {
            // Unlike decoding, this does not reject an empty name.
            return new At(Optional.of(name), pick);
        }

        /** True when this is the fixed endpoint. */
        public boolean fixed() {
            return anchor.isEmpty();
        }
    }

    /**
     * How {@link At} chooses among multiple attachments; {@code random}
     * draws through {@link SdfHash}, so the choice is a pure function of
     * the hash.
     */
    public enum Pick implements StringRepresentable {
        FIRST("first"),
        LAST("last"),
        RANDOM("random");

        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);

        private final String name;

        Pick(String name) {
            this.name = name;
        }

        /**
         * The index among {@code n} attachment points ({@code n > 0});
         * {@code hash} is used only by {@code random}.
         */
        public int index(int n, long hash) {
            // Requires n > 0; with n = 0, LAST gives -1. RANDOM scales the unit value by n and
            // floors it, so with n = 4 and 0.6 the index is 2. The min keeps the index at most n -
            // 1 should the product reach n.
            return switch (this) {
                case FIRST -> 0;
                case LAST -> n - 1;
                case RANDOM -> Math.min(n - 1, (int) Math.floor(SdfHash.unit(hash) * n));
            };
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** The jigsaw joint type of a connector. */
    public enum Joint implements StringRepresentable {
        ROLLABLE("rollable"),
        ALIGNED("aligned");

        public static final Codec<Joint> CODEC = StringRepresentable.fromEnum(Joint::values);

        private final String name;

        Joint(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** How a socket merges with what attaches to it. */
    public enum Merge implements StringRepresentable {
        OPEN("open"),
        PARTITION("partition");

        public static final Codec<Merge> CODEC = StringRepresentable.fromEnum(Merge::values);

        private final String name;

        Merge(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * A direction: the four horizontals plus {@code up}/{@code down},
     * each with its unit vector ({@link #dx}/{@link #dy}/{@link #dz}).
     * Rotation about the vertical axis leaves {@code up}/{@code down}
     * unchanged.
     */
    public enum Facing implements StringRepresentable {
        NORTH("north", 0, 0, -1),
        EAST("east", 1, 0, 0),
        SOUTH("south", 0, 0, 1),
        WEST("west", -1, 0, 0),
        UP("up", 0, 1, 0),
        DOWN("down", 0, -1, 0);

        public static final Codec<Facing> CODEC = StringRepresentable.fromEnum(Facing::values);

        private final String name;
        private final int dx;
        private final int dy;
        private final int dz;

        Facing(String name, int dx, int dy, int dz) {
            this.name = name;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        /** The x component of the direction. */
        public int dx() {
            return dx;
        }

        /** The y component of the direction. */
        public int dy() {
            return dy;
        }

        /** The z component of the direction. */
        public int dz() {
            return dz;
        }

        /** True for the four horizontals, false for {@link #UP}/{@link #DOWN}. */
        public boolean horizontal() {
            return dy == 0;
        }

        /** The heading in degrees, {@code atan2(dz, dx)}
         *  ({@code NORTH} -90, {@code EAST} 0, {@code SOUTH} 90,
         *  {@code WEST} 180). */
        public double headingDegrees() {
            return Math.toDegrees(Math.atan2((double) dz, (double) dx));
        }

        /**
         * The facing nearest an arbitrary direction: {@link #UP} or
         * {@link #DOWN} when the vertical component dominates, otherwise
         * the horizontal axis with the larger magnitude, ties resolved
         * to {@code x}.
         */
        public static Facing nearest(double dx, double dy, double dz) {
            double ax = Math.abs(dx);
            double ay = Math.abs(dy);
            double az = Math.abs(dz);
            // Vertical wins only when it strictly exceeds both horizontals, so (1, 1, 0) gives
            // EAST. The zero vector gives EAST because ties and zero resolve to x and the positive
            // sign.
            if (ay > ax && ay > az) {
                return dy >= 0.0 ? UP : DOWN;
            }
            return ax >= az
                    ? (dx >= 0.0 ? EAST : WEST)
                    : (dz >= 0.0 ? SOUTH : NORTH);
        }

        /** The reverse direction. */
        public Facing opposite() {
            return switch (this) {
                case NORTH -> SOUTH;
                case EAST -> WEST;
                case SOUTH -> NORTH;
                case WEST -> EAST;
                case UP -> DOWN;
                case DOWN -> UP;
            };
        }

        /** This facing rotated by {@code quarterTurns} about the vertical
         * axis; {@link #UP}/{@link #DOWN} pass through unchanged. */
        public Facing turned(int quarterTurns) {
            // Returns this for UP and DOWN because only horizontals are rotated.
            if (!horizontal()) return this;
            // The rotation is about the vertical axis by a multiple of 90 degrees, so any turn
            // count, including a negative one or one of 4 or more, works. Rounding removes the
            // floating-point residue of cos and sin at right angles.
            Affine r = Affine.rotation(0.0, 90.0 * quarterTurns, 0.0);
            int x = (int) Math.round(r.applyX(dx, 0.0, dz));
            int z = (int) Math.round(r.applyZ(dx, 0.0, dz));

            // Maps the rounded unit vector back to its enum constant. The throw below is reached
            // only if the rounded vector matches no horizontal.
            for (Facing f : values()) {
                if (f.horizontal() && f.dx == x && f.dz == z) return f;
            }
            throw new IllegalStateException();
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
