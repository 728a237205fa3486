package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Direction;

/**
 * The fields the rules can see. A field name is either exact ({@code sdf},
 * {@code index}) or carries an argument after a colon ({@code sdf:clad},
 * {@code cell:8}). Both are opened for extension: code registers more without
 * touching the evaluator.
 */
public final class MaterialFields {
    /** A field reference, split from its argument at the colon. */
    public record Use(String name, String argument, long salt, long seed) {
    }

    /**
     * Exact names are looked up before prefixes, so a bare "sdf" never reaches the "sdf" prefix
     * factory.
     */
    private static final Map<String, Function<Use, MaterialField>> EXACT = new HashMap<>();
    private static final Map<String, Function<Use, MaterialField>> PREFIX = new HashMap<>();
    public static final int DEFAULT_MAX_RUN = 8;
    public static final double MAX_NOISE_SCALE = 4096.0;

    static {
        // The plain "sdf" and "depth" fields have a null role, so their reach is counted as
        // ordinary reach rather than part reach.
        register("sdf", u -> new Distance(s -> s.sdf, null));
        registerPrefix("sdf", u -> {
            String role = u.argument();
            // Without a role lookup the distance is 1.0e30, far outside any part, so comparisons
            // against a part distance see the block as outside.
            return new Distance(s -> s.roles == null ? 1.0e30 : s.roles.to(role), role);
        });
        register("depth", u -> new Distance(s -> s.depth, null));

        register("index", u -> s -> s.index);
        register("instance", u -> s -> s.instance);
        register("local_x", u -> s -> s.lx);
        register("local_y", u -> s -> s.ly);
        register("local_z", u -> s -> s.lz);
        register("path_t", u -> s -> s.pathT);
        register("axis", u -> s -> s.axis);
        register("slope_dir", u -> s -> s.slopeDir);
        register("level", u -> s -> s.level);
        register("room_id", u -> s -> s.roomId);
        // A stable 0..1 value per room, -1 outside a room.
        register("room_hash", u -> s -> s.roomId < 0
                ? -1.0
                : de.seltavel.wunderlib.math.sdf.SdfHash.unit(
                de.seltavel.wunderlib.math.sdf.SdfHash.combine(u.salt(), s.roomId)));
        register("room_type", u -> s -> s.roomType);
        register("height_in_room", u -> s -> s.roomHeight);
        register("y", u -> s -> s.y);
        // Height above the sample's origin y.
        register("offset_y", u -> s -> s.y - s.originY);
        // A stable 0..1 value per Voronoi cell of the given size.
        registerPrefix("cell", u -> {
            double scale;
            try {
                scale = Double.parseDouble(u.argument());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "'" + u.name() + "' needs a number as cell size, like cell:8");
            }
            // The negated test also rejects NaN, which Double.parseDouble accepts and which fails
            // every comparison.
            if (!(scale >= 0.01 && scale <= MAX_NOISE_SCALE)) {
                throw new IllegalArgumentException(
                        "The cell size of '" + u.name() + "' must be between 0.01 and "
                                + (int) MAX_NOISE_SCALE);
            }
            var cells = new de.seltavel.wunderlib.math.sdf.NoiseSource(
                    de.seltavel.wunderlib.math.sdf.NoiseSource.Kind.VORONOI,
                    de.seltavel.wunderlib.math.sdf.NoiseSource.Return.CELL,
                    scale, u.salt());
            long salt = u.salt();
            // Sampling at the block centre (+0.5) keeps a block from sitting on a cell edge; the
            // cell id is then salted and folded to 0..1.
            return s -> de.seltavel.wunderlib.math.sdf.SdfHash.unit(
                    de.seltavel.wunderlib.math.sdf.SdfHash.combine(salt,
                            cells.cellId(s.x + 0.5, s.y + 0.5, s.z + 0.5)));
        });
        registerPrefix("noise", MaterialFields::noise);
        // A stable 0..1 value that follows the block, not the load order:
        // the same position always gives the same number.
        register("hash", u -> s -> s.positionUnit(u.salt()));
        // How much of the block the shape covers: 0 half a block outside the
        // surface, 1 half a block inside.
        register("fraction", u -> s -> Math.max(0.0, Math.min(1.0, 0.5 - s.sdf)));

        // Height above the ground under the column, NaN when no ground is known.
        register("above_ground", u -> s -> Double.isNaN(s.ground)
                ? Double.NaN : s.y - Math.floor(s.ground));
        // An unknown ground name, or no named grounds at all, gives NaN, like the unnamed form;
        // the ground is floored, so a ground at 63.7 and y 66 give 3.
        registerPrefix("above_ground", u -> {
            String name = u.argument();
            return s -> {
                double g = s.groundOf(name);
                return Double.isNaN(g) ? Double.NaN : s.y - Math.floor(g);
            };
        });
        register("attached", u -> s -> s.attachedDirection());
        register("open", u -> s -> s.openDirection());
        // Count of neighbours in one direction, up to a maximum.
        registerPrefix("run", u -> run(u));
    }

    private static MaterialField run(Use u) {
        // split(":") drops trailing empty parts, so "run:up:" reads as "run:up"; "run::4" gives an
        // empty direction and fails below.
        String[] parts = u.argument().split(":");
        String dir = parts[0];
        int max = DEFAULT_MAX_RUN;
        if (parts.length > 2) {
            throw new IllegalArgumentException(
                    "'" + u.name() + "': use run:<direction> or run:<direction>:<max>");
        }
        if (parts.length == 2) {
            try {
                max = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "'" + u.name() + "': the maximum must be a whole number");
            }
            // Only 1..64 is accepted as the cap.
            if (max < 1 || max > 64) {
                throw new IllegalArgumentException(
                        "'" + u.name() + "': the maximum must be between 1 and 64");
            }
        }
        // Copied into an effectively final local so the lambdas can capture it.
        int limit = max;
        // "away" and "toward" are relative to the attached side: toward runs
        // along it, away runs the opposite way.
        boolean away = dir.equals("away");
        if (away || dir.equals("toward")) {
            return s -> {
                int a = s.attachedDirection();
                // Without an attached side or a neighbour view the run is 0.
                if (a < 0 || s.neighbours == null) return 0.0;
                Direction d = Direction.from3DDataValue(a);
                return s.neighbours.run(away ? d.getOpposite() : d, limit);
            };
        }
        // Direction.byName returns null for a name it does not know, so that case is reported here
        // at build time, not per block.
        Direction d = Direction.byName(dir);
        if (d == null) {
            throw new IllegalArgumentException("'" + u.name()
                    + "': unknown direction '" + dir + "'"
                    + " (up, down, north, south, west, east, away, toward)");
        }
        return s -> s.neighbours == null ? 0.0 : s.neighbours.run(d, limit);
    }

    private static MaterialField noise(Use u) {
        // noise:<scale> or noise:<scale>:<seed name>.
        String[] parts = u.argument().split(":", -1);
        if (parts.length > 2 || (parts.length == 2 && parts[1].isEmpty())) {
            throw new IllegalArgumentException(
                    "'" + u.name() + "': use noise:<scale> or noise:<scale>:<name>");
        }
        double scale;
        try {
            scale = Double.parseDouble(parts[0]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "'" + u.name() + "' needs a number as feature size, like noise:8");
        }
        if (!(scale >= 0.01 && scale <= MAX_NOISE_SCALE)) {
            throw new IllegalArgumentException(
                    "The feature size of '" + u.name() + "' must be between 0.01 and "
                            + (int) MAX_NOISE_SCALE);
        }
        // The pattern depends only on the design seed and the name, so the same
        // name is the same pattern everywhere on a design. A bare
        // noise:<scale> uses the empty name.
        long salt = SdfHash.combine(u.seed(), SdfHash.hash("noise:" + (parts.length == 2 ? parts[1] : "")));
        var noise = new de.seltavel.wunderlib.math.sdf.NoiseSource(
                de.seltavel.wunderlib.math.sdf.NoiseSource.Kind.SIMPLEX,
                scale, salt);
        // 0.5 + 0.5 * v maps a value in -1..1 to 0..1.
        return s -> 0.5 + 0.5 * noise.sample(s.x + 0.5, s.y + 0.5, s.z + 0.5);
    }

    private MaterialFields() {
    }

    /** A distance field that knows which part it measures, for reach. */
    private record Distance(MaterialField f, String role) implements MaterialField {
        /**
         * Delegates to the wrapped field; the record only adds the distance flag and the role.
         */
        @Override
        public double value(MaterialSample s) {
            return f.value(s);
        }

        @Override
        public boolean isDistance() {
            return true;
        }

        @Override
        public String distanceRole() {
            return role;
        }
    }

    /** Opens a field with the given name to an outside extension. */
    public static void register(String name, Function<Use, MaterialField> factory) {
        // A name registered again replaces the earlier factory, including a built-in one.
        EXACT.put(name, factory);
    }

    /** Opens a field family, like {@code sdf:<anything>} or {@code cell:<scale>}. */
    public static void registerPrefix(String prefix, Function<Use, MaterialField> factory) {
        PREFIX.put(prefix, factory);
    }

    public static boolean exists(String name) {
        if (EXACT.containsKey(name)) return true;
        int colon = name.indexOf(':');
        // Mirrors create: the colon must be neither the first nor the last character, so "sdf:"
        // and ":x" are not fields.
        return colon > 0 && colon < name.length() - 1 && PREFIX.containsKey(name.substring(0, colon));
    }

    /**
     * Builds the field a {@code when} names. {@code salt} seeds the field's own
     * stream; {@code seed} is the design's scatter seed, the shared value a
     * named noise pattern uses so the same pattern is the same everywhere on a
     * design.
     */
    public static MaterialField create(String name, long salt) {
        // The salt doubles as the seed, so named noise then varies with the salt.
        return create(name, salt, salt);
    }

    public static MaterialField create(String name, long salt, long seed) {
        Function<Use, MaterialField> exact = EXACT.get(name);
        // Exact fields get a null argument.
        if (exact != null) return exact.apply(new Use(name, null, salt, seed));
        int colon = name.indexOf(':');
        if (colon > 0 && colon < name.length() - 1) {
            Function<Use, MaterialField> f = PREFIX.get(name.substring(0, colon));
            // The prefix ends at the first colon; everything after it is the argument, so
            // "run:up:4" passes "up:4" to the run factory.
            if (f != null) return f.apply(new Use(name, name.substring(colon + 1), salt, seed));
        }
        // Factory errors, such as a bad cell size, propagate as IllegalArgumentException.
        throw new IllegalArgumentException("Unknown material field '" + name + "'");
    }
}
