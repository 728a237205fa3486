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
 * A typed connection point on an {@link SdfShape}: a position, a facing, a free-form type, a merge
 * mode, an optional pool and an optional jigsaw.
 */
public record SdfSocket(
        Vec3 position,
        Facing facing,
        String type,
        Merge merge,
        SdfPool pool,
        Optional<Jigsaw> jigsaw,
        // Whether the facing was given explicitly rather than defaulted to north.
        boolean facingGiven
) {
    /** A socket with no jigsaw. */
    public SdfSocket(Vec3 position, Facing facing, String type, Merge merge, SdfPool pool) {
        // Code-built sockets always count their facing as given, so it is written back out when
        // encoded.
        this(position, facing, type, merge, pool, Optional.empty(), true);
    }

    /** A socket with an optional jigsaw. */
    public SdfSocket(Vec3 position, Facing facing, String type, Merge merge, SdfPool pool,
                     Optional<Jigsaw> jigsaw) {
        this(position, facing, type, merge, pool, jigsaw, true);
    }

    /**
     * A missing {@code facing} decodes as north and is marked as not given.
     */
    public static final Codec<SdfSocket> CODEC = RecordCodecBuilder.create(i -> i.group(
            Vec3.CODEC.optionalFieldOf("position", Vec3.ZERO).forGetter(SdfSocket::position),
            Facing.CODEC.optionalFieldOf("facing").forGetter(s -> s.facingGiven ? Optional.of(s.facing) : Optional.empty()),
            Codec.STRING.optionalFieldOf("type", "any").forGetter(SdfSocket::type),
            Merge.CODEC.optionalFieldOf("merge", Merge.OPEN).forGetter(SdfSocket::merge),
            SdfPool.CODEC.optionalFieldOf("pool", SdfPool.NONE).forGetter(SdfSocket::pool),
            Jigsaw.CODEC.optionalFieldOf("jigsaw").forGetter(SdfSocket::jigsaw)
    ).apply(i, (pos, face, type, merge, pool, jigsaw) -> new SdfSocket(
            pos, face.orElse(Facing.NORTH), type, merge, pool, jigsaw, face.isPresent())));

    /**
     * The jigsaw settings of a socket, named like the jigsaw block's fields.
     *
     * @param name              the piece's own name
     * @param target            the name it mates with
     * @param pool              the pool of pieces to fill it from
     * @param joint             rollable or aligned ({@link Joint}), if given
     * @param finalState        what remains of the jigsaw once mated, if given
     * @param placementPriority placement priority
     * @param selectionPriority selection priority
     * @param at                where the jigsaw is placed
     */
    public record Jigsaw(
            Identifier name, Identifier target, Identifier pool, Optional<Joint> joint,
            Optional<String> finalState, int placementPriority, int selectionPriority, At at
    ) {
        /**
         * minecraft:empty, the default for a jigsaw's name, target and pool when they are left
         * out.
         */
        static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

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

    /** Where a jigsaw installs itself: at the socket, or on a named anchor. */
    public record At(Optional<String> anchor, Pick pick) {
        // No anchor: the jigsaw sits at the socket itself.
        public static final At FIXED = new At(Optional.empty(), Pick.FIRST);

        /**
         * The object form requires a non-empty anchor. pick defaults to first.
         */
        private static final Codec<At> ANCHOR = RecordCodecBuilder.<At>create(i -> i.group(
                Codec.STRING.fieldOf("anchor").forGetter(a -> a.anchor().orElse("")),
                Pick.CODEC.optionalFieldOf("pick", Pick.FIRST).forGetter(At::pick)
        ).apply(i, (name, pick) -> new At(Optional.of(name), pick)))
                .validate(a -> a.anchor().orElse("").isEmpty()
                        ? DataResult.error(() -> "jigsaw: \"anchor\" is empty")
                        : DataResult.success(a));

        // The string form accepts only "fixed".
        private static final Codec<At> NAMED = Codec.STRING.comapFlatMap(
                s -> "fixed".equals(s)
                        ? DataResult.success(FIXED)
                        : DataResult.error(() -> "jigsaw: \"at\" is \"fixed\" or "
                        + "{\"anchor\": name} (a path publishes <name>.start and <name>.end), not \"" + s + "\""),
                a -> "fixed");

        /**
         * Decoding tries the "fixed" string first, then the anchor object. Any At without an
         * anchor encodes as "fixed", so its pick is not written and decodes back as first.
         */
        public static final Codec<At> CODEC = Codec.either(NAMED, ANCHOR).xmap(
                e -> e.map(a -> a, a -> a),
                a -> a.anchor().isEmpty() ? Either.left(a)
                        : Either.right(a)
        );

        /** Binds on the placed anchor {@code name}. */
        public static At anchor(String name, Pick pick) {
            return new At(Optional.of(name), pick);
        }

        /** Whether the jigsaw sits at the socket rather than on an anchor. */
        public boolean fixed() {
            return anchor.isEmpty();
        }
    }

    /**
     * Whether a mated jigsaw may roll or stays aligned.
     */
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

    /** Which of an anchor's placements the jigsaw takes. */
    public enum Pick implements StringRepresentable {
        FIRST("first"),
        LAST("last"),
        RANDOM("random");

        /**
         * A RANDOM pick draws an index from the hash; FIRST and LAST ignore it.
         */
        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);
        private final String name;

        Pick(String name) {
            this.name = name;
        }

        /** Index among {@code n} placements; {@code hash} drives {@link #RANDOM}. */
        public int index(int n, long hash) {
            // n must be at least 1: for n = 0, LAST gives -1 and RANDOM gives -1.
            return switch (this) {
                case FIRST -> 0;
                case LAST -> n - 1;
                // The min keeps the index below n if the unit value reaches 1. For example n = 4
                // and unit 0.6 give floor(2.4) = 2.
                case RANDOM -> Math.min(n - 1, (int) Math.floor(SdfHash.unit(hash) * n));
            };
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * How a socket merges with its neighbours: {@code open} or {@code partition}.
     */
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
     * A socket's facing: one of the six axis-aligned directions.
     */
    public enum Facing implements StringRepresentable {
        /**
         * North points to -Z and south to +Z, with east at +X.
         */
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

        public int dx() {
            return dx;
        }

        public int dy() {
            return dy;
        }

        public int dz() {
            return dz;
        }

        public boolean horizontal() {
            return dy == 0;
        }

        public double headingDegrees() {
            // atan2(dz, dx) gives east 0, south 90, west 180 and north -90 degrees. For up and
            // down both components are 0, so the result is 0.
            return Math.toDegrees(Math.atan2(dz, dx));
        }

        /**
         * The facing nearest a direction, by its dominant axis (+X is {@code east}, +Z
         * {@code south}). Ties favour the horizontal, then X over Z.
         */
        public static Facing nearest(double dx, double dy, double dz) {
            double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
            // Vertical wins only when strictly larger than both horizontal magnitudes. Thus (1, 1,
            // 0) gives east, and a zero vector gives east.
            if (ay > ax && ay > az) return dy >= 0 ? UP : DOWN;
            // On an X/Z tie, X wins, e.g. (-1, 0, 1) gives west.
            return ax >= az ? (dx >= 0 ? EAST : WEST) : (dz >= 0 ? SOUTH : NORTH);
        }

        /** The reverse facing. */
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

        /**
         * This facing turned by {@code quarterTurns} quarter-turns about the vertical axis.
         * {@code up} and {@code down} are returned unchanged.
         */
        public Facing turned(int quarterTurns) {
            if (!horizontal()) return this;
            // Any integer number of turns is allowed, negative or more than four, since it becomes
            // a yaw angle in degrees.
            Affine t = Affine.rotation(0, 90.0 * quarterTurns, 0);
            // Rounding removes the floating error of the rotation so the result matches a facing's
            // exact unit components.
            int tx = (int) Math.round(t.applyX(dx, 0, dz));
            int tz = (int) Math.round(t.applyZ(dx, 0, dz));
            for (Facing f : values()) {
                if (f.horizontal() && f.dx == tx && f.dz == tz) return f;
            }
            throw new IllegalStateException(); // unreachable: a yaw permutes the horizontal set
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
