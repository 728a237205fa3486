package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

/**
 * {@code anchors}: marks connector points on a path, with no geometry of its own. The points are
 * selected by {@code at} or by a {@code spacing} along the path, and can optionally carry a
 * {@code jigsaw} connector.
 *
 * <p>{@code name} namespaces the connectors: its points are named {@code <name>#0}, {@code <name>#1},
 * … — which is why a name must not contain {@code #}.
 *
 * <p>At most {@code max} points are kept.
 */
public record PathAnchors(
        String name,
        Optional<SdfAttach.At> at,
        Optional<SdfAttach.Spacing> spacing,
        SdfAttach.Filters filters,
        NumberValue side,
        SdfAttach.Sides sides,
        Optional<String> on,
        Optional<Integer> max,
        Optional<Jigsaw> jigsaw
) implements SdfPathUse {
    public static final int MAX_CONNECTORS = 256;

    /**
     * check runs on the decoded record, so rule violations come back as DataResult errors rather
     * than exceptions.
     */
    static final MapCodec<PathAnchors> MAP = RecordCodecBuilder.<PathAnchors>mapCodec(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(PathAnchors::name),
            SdfAttach.At.CODEC.optionalFieldOf("at").forGetter(PathAnchors::at),
            SdfAttach.Spacing.CODEC.optionalFieldOf("spacing").forGetter(PathAnchors::spacing),
            SdfAttach.Filters.MAP.forGetter(PathAnchors::filters),
            NumberValue.CODEC.optionalFieldOf("side", NumberValue.ZERO).forGetter(PathAnchors::side),
            SdfAttach.Sides.CODEC.optionalFieldOf("sides", SdfAttach.Sides.ALTERNATE)
                    .forGetter(PathAnchors::sides),
            Codec.STRING.optionalFieldOf("on").forGetter(PathAnchors::on),
            Codec.intRange(1, MAX_CONNECTORS).optionalFieldOf("max").forGetter(PathAnchors::max),
            Jigsaw.CODEC.optionalFieldOf("jigsaw").forGetter(PathAnchors::jigsaw)
    ).apply(i, PathAnchors::new))
            .validate(PathAnchors::check);

    @Override
    public String type() {
        return "anchors";
    }

    /**
     * The connector points come from selection(), not from build.
     */
    @Override
    public void build(PathContext pc, PathGraph g, SdfPathUse.PathOut out) {
        //adds no carving
    }

    /**
     * Rules: name is non-empty and free of '#'; at least one of at or spacing is set; along needs
     * a spacing; spacing is only allowed with along. A spacing with no at passes all of these
     * checks.
     */
    private static DataResult<PathAnchors> check(PathAnchors a) {
        if (a.name.isEmpty()) return DataResult.error(() -> "anchors: \"name\" is empty");
        if (a.name.contains("#")) {
            return DataResult.error(() -> "anchors: \"name\" must not contain '#' (the connectors are named <name>#0, <name>#1, ...)");
        }
        if (a.at.isEmpty() && a.spacing.isEmpty()) {
            return DataResult.error(() -> "anchors: needs \"at\" (tips, nodes, forks, start, end) or a \"spacing\" (along)");
        }
        if (a.at.isPresent() && a.at.get() == SdfAttach.At.ALONG && a.spacing.isEmpty()) {
            return DataResult.error(() -> "anchors: \"at\": \"along\" needs a \"spacing\"");
        }
        if (a.at.isPresent() && a.at.get() != SdfAttach.At.ALONG && a.spacing.isPresent()) {
            return DataResult.error(() -> "anchors: \"spacing\" is only for \"at\": \"along\", not \""
                    + a.at.get().getSerializedName() + "\"");
        }
        if (a.on.isPresent() && a.on.get().isEmpty()) {
            return DataResult.error(() -> "anchors: \"on\" is empty");
        }
        return DataResult.success(a);
    }

    /** The anchors fields as an attachment selection. */
    SdfAttach selection() {
        // Only at, spacing, filters, side, sides and on come from this record. Every other
        // selection and placement argument is fixed.
        return new SdfAttach(Optional.empty(), Optional.empty(), at, spacing, filters, new SdfAttach.Place(
                side, sides, SdfAttach.Align.NONE, NumberValue.ZERO, 0, on, Vec3.ZERO, 0
        ));
    }

    /**
     * Leaves at most {@code max} of the points: the ones with the lowest per-point rank under the
     * given salt, so the keep-set is a pure function of the salt and the point order.
     */
    <T> List<T> limit(List<T> points, long saltE) {
        int n = points.size();
        // With no max, or with few enough points, the given list instance itself is returned.
        // Otherwise the result is a new list of exactly max points.
        if (max.isEmpty() || n <= max.get()) return points;

        Integer[] order = new Integer[n];
        double[] rank = new double[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            // A rank depends only on the salt and the index, never on the point itself. The same
            // salt and count therefore always keep the same indices.
            rank[i] = SdfHash.unit(SdfHash.combine(saltE, i));
        }
        //the index breaks ties
        Arrays.sort(order, Comparator.<Integer>comparingDouble(i -> rank[i]).thenComparingInt(i -> i));

        boolean[] keep = new boolean[n];
        // At this point max is below n, so every order[k] read here exists.
        for (int k = 0; k < max.get(); k++) keep[order[k]] = true;

        List<T> out = new ArrayList<>(max.get());
        // The kept points stay in their input order, not in rank order. Example: n=5, max=2 and
        // ranks [0.7,0.1,0.9,0.3,0.5] keep indices 1 and 3, giving [p1,p3].
        for (int i = 0; i < n; i++) {
            if (keep[i]) out.add(points.get(i));
        }
        return out;
    }

    /** Which way a jigsaw connector faces relative to the path. */
    public enum Facing implements StringRepresentable {
        SIDE("side"),
        ALONG("along"),
        BACK("back"),
        UP("up"),
        DOWN("down");

        public static final Codec<Facing> CODEC = StringRepresentable.fromEnum(Facing::values);

        private final String name;

        Facing(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * A jigsaw connector for the anchor points, with an optional {@code facing}.
     */
    public record Jigsaw(
            SdfSocket.Jigsaw connector,
            Optional<Facing> facing
    ) {
        /**
         * Missing name, target and pool decode to SdfSocket.Jigsaw.EMPTY, and missing priorities
         * decode to 0. The connector's At is never read or written, so it is FIXED after every
         * decode.
         */
        static final Codec<Jigsaw> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("name", SdfSocket.Jigsaw.EMPTY)
                        .forGetter(j -> j.connector.name()),
                Identifier.CODEC.optionalFieldOf("target", SdfSocket.Jigsaw.EMPTY)
                        .forGetter(j -> j.connector.target()),
                Identifier.CODEC.optionalFieldOf("pool", SdfSocket.Jigsaw.EMPTY)
                        .forGetter(j -> j.connector.pool()),
                SdfSocket.Joint.CODEC.optionalFieldOf("joint").forGetter(j -> j.connector.joint()),
                Codec.STRING.optionalFieldOf("final_state").forGetter(j -> j.connector.finalState()),
                Codec.INT.optionalFieldOf("placement_priority", 0)
                        .forGetter(j -> j.connector.placementPriority()),
                Codec.INT.optionalFieldOf("selection_priority", 0)
                        .forGetter(j -> j.connector.selectionPriority()),
                Facing.CODEC.optionalFieldOf("facing").forGetter(Jigsaw::facing)
        ).apply(i, (name, target, pool, joint, finalState, pp, sp, facing) -> new Jigsaw(
                new SdfSocket.Jigsaw(name, target, pool, joint, finalState, pp, sp, SdfSocket.At.FIXED),
                facing
        )));
    }
}
