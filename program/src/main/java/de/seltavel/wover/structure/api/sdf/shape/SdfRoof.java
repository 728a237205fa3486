package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The {@code roof} SDF primitive: a procedural roof over a footprint.
 *
 * <p>Two authoring modes:</p>
 * <ul>
 *   <li>{@code size: [w, d]} (or {@code [w, h, d]}), {@code axis},
 *       {@code overhang: [ox, oz]} — the raw roof shape.</li>
 *   <li>{@code radius: r} — shorthand for width = depth = 2r; without a
 *       {@code size} and an explicit footprint this is a circle.</li>
 * </ul>
 */
public record SdfRoof(BRoof.Style style,
                      Optional<BRoof.Footprint> footprint,
                      String axis,
                      Optional<List<NumberValue>> size,
                      Optional<NumberValue> radius,
                      Optional<NumberValue> width,
                      Optional<NumberValue> depth,
                      Optional<NumberValue> height,
                      Optional<List<NumberValue>> overhang,
                      NumberValue thickness,
                      NumberValue curve,
                      NumberValue merlon,
                      NumberValue crenel,
                      boolean corbel,
                      String role,
                      String bodyRole) implements SdfNode {

    /// `size` is a footprint: {@code [w, d]} or {@code [w, h, d]}.
    /// Other arity (0, 1, 4+) is rejected at decode time rather than
    /// silently truncated.
    private static final Codec<List<NumberValue>> SIZE_CODEC = NumberValue.CODEC.listOf()
            .validate(l -> l.size() == 2 || l.size() == 3
                    ? DataResult.success(l)
                    : DataResult.error(() -> "roof size needs 2 [width, depth] or 3 [width, height, depth] values"));

    /// `overhang` accepts a scalar (uniform overhang) or a 2-tuple
    /// {@code [ox, oz]}. The scalar case normalises to {@code [n, n]}.
    private static final Codec<List<NumberValue>> OVERHANG_CODEC = Codec.either(
                    NumberValue.CODEC,
                    NumberValue.CODEC.listOf().validate(l -> l.size() == 2
                            ? DataResult.success(l)
                            : DataResult.error(() -> "roof overhang list needs 2 [x, z] values")))
            .xmap(e -> e.map(v -> List.of(v, v), List::copyOf),
                  l -> l.size() == 2 && l.get(0).equals(l.get(1))
                          ? Either.left(l.get(0))
                          : Either.right(l));

    /// `corbel` accepts a boolean or a number; any positive number
    /// enables it. It always encodes as a boolean.
    private static final Codec<Boolean> CORBEL_CODEC = Codec.either(Codec.BOOL, Codec.DOUBLE)
            .xmap(e -> e.map(b -> b, d -> d > 0.0), Either::left);

    /// `axis` is an axis letter ({@code x}/{@code z}), a signed axis
    /// ({@code -x}/{@code +x}/{@code -z}/{@code +z}) or a horizontal name
    /// ({@code north}/{@code south}/{@code east}/{@code west}). Defaults
    /// to {@code "z"}. Unknown names are rejected at decode.
    private static final Codec<String> AXIS_CODEC = Codec.STRING
            .validate(raw -> {
                // Reuses parseAxis so decoding rejects exactly the strings the constructor would
                // reject, and passes parseAxis's message through as the decode error.
                try {
                    parseAxis(raw);
                    return DataResult.success(raw);
                } catch (IllegalArgumentException ex) {
                    return DataResult.error(ex::getMessage);
                }
            });

    /**
     * Only style, axis, thickness, curve, merlon, crenel, corbel and the two roles have defaults.
     * A roof with no size, radius, width or depth still decodes, and fails later in resolveRoof.
     */
    public static final MapCodec<SdfRoof> MAP = RecordCodecBuilder.mapCodec(
            i -> i.group(
                    BRoof.Style.CODEC.optionalFieldOf("style", BRoof.Style.SADDLE).forGetter(SdfRoof::style),
                    BRoof.Footprint.CODEC.optionalFieldOf("footprint").forGetter(SdfRoof::footprint),
                    AXIS_CODEC.optionalFieldOf("axis", "z").forGetter(SdfRoof::axis),
                    SIZE_CODEC.optionalFieldOf("size").forGetter(SdfRoof::size),
                    NumberValue.CODEC.optionalFieldOf("radius").forGetter(SdfRoof::radius),
                    NumberValue.CODEC.optionalFieldOf("width").forGetter(SdfRoof::width),
                    NumberValue.CODEC.optionalFieldOf("depth").forGetter(SdfRoof::depth),
                    NumberValue.CODEC.optionalFieldOf("height").forGetter(SdfRoof::height),
                    OVERHANG_CODEC.optionalFieldOf("overhang").forGetter(SdfRoof::overhang),
                    NumberValue.CODEC.optionalFieldOf("thickness", NumberValue.constant(1.5))
                            .forGetter(SdfRoof::thickness),
                    NumberValue.CODEC.optionalFieldOf("curve", NumberValue.ZERO).forGetter(SdfRoof::curve),
                    NumberValue.CODEC.optionalFieldOf("merlon", NumberValue.constant(2.0)).forGetter(SdfRoof::merlon),
                    NumberValue.CODEC.optionalFieldOf("crenel", NumberValue.ONE).forGetter(SdfRoof::crenel),
                    CORBEL_CODEC.optionalFieldOf("corbel", false).forGetter(SdfRoof::corbel),
                    Codec.STRING.optionalFieldOf("role", "roof").forGetter(SdfRoof::role),
                    Codec.STRING.optionalFieldOf("body_role", "body").forGetter(SdfRoof::bodyRole)
            ).apply(i, SdfRoof::new)
    );
    public static final Codec<SdfRoof> CODEC = MAP.codec();

    /** Canonicalise the collection fields: store them as immutable copies
     * so every {@code SdfRoof} is truly immutable. A malformed
     * {@code axis} is rejected here. */
    public SdfRoof {
        // Applies the same axis check to records built directly in code, since they skip
        // AXIS_CODEC; a null axis throws here. The raw string is kept as written, so "North" stays
        // "North".
        parseAxis(axis);
        // List.copyOf throws on null elements. The 2-or-3 length of size and the length 2 of
        // overhang are enforced only by the codecs, not here.
        size = size.map(List::copyOf);
        overhang = overhang.map(List::copyOf);
    }

    /// The int axis id from a string: a letter ({@code x}/{@code z}), a
    /// signed axis or a horizontal name ({@code north}/{@code south}/
    /// {@code east}/{@code west}). Anything else is rejected.
    public static int parseAxis(String raw) {
        if (raw == null) throw new IllegalArgumentException("roof: axis must not be null");
        // Matching is case-insensitive and independent of the default locale. Plain "x" gives 0,
        // while "-x" and "west" give 4; "z", "-z" and "north" all give 2.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "x" -> 0;
            case "z", "north", "-z" -> 2;
            case "south", "+z" -> 3;
            case "west", "-x" -> 4;
            case "east", "+x" -> 5;
            default -> throw new IllegalArgumentException(
                    "roof: unknown axis '" + raw
                            + "' (expected x, z, north, south, east, or west)");
        };
    }

    private static int resolveRole(ResolveContext c, String roleName) {
        // Null, blank or "none" in any case yields -1. Any other name goes to the context lookup.
        if (roleName == null || roleName.isBlank() || "none".equalsIgnoreCase(roleName)) return -1;
        return c.role(roleName);
    }

    @Override
    public String type() {
        return "roof";
    }

    /** Self-contained resolution: no inherited size or footprint, the roof's own roles. */
    @Override
    public BNode resolve(ResolveContext c) {
        var r = resolveRole(c, role);
        var br = resolveRole(c, bodyRole);
        // NaN defaults mean nothing is inherited, so the roof's own size, radius, width or depth
        // must supply both dimensions or the check below throws.
        return resolveRoof(c, Double.NaN, Double.NaN, null, r, br);
    }

    /** Resolves to a {@link BRoof}; the defaults apply where the roof states no size or footprint. */
    public BRoof resolveRoof(ResolveContext c, double defaultWidth, double defaultDepth,
                             BRoof.Footprint defaultFootprint, int roleId, int bodyRoleId) {
        // Size or radius sets both dimensions first; width and depth then override one each. For
        // radius 3 and width 10 this gives w = 10 and d = 6.
        double w = defaultWidth;
        double d = defaultDepth;
        double hFromSize = Double.NaN;
        if (size.isPresent()) {
            var s = size.get();
            w = s.get(0).resolveConstant(c.sub("size_w"));
            // A three-value size is [w, h, d], so the middle value is the height. This indexing
            // assumes two or three entries.
            if (s.size() == 3) {
                hFromSize = s.get(1).resolveConstant(c.sub("size_h"));
                d = s.get(2).resolveConstant(c.sub("size_d"));
            } else {
                d = s.get(1).resolveConstant(c.sub("size_d"));
            }
        } else if (radius.isPresent()) {
            double r = radius.get().resolveConstant(c.sub("radius"));
            w = 2.0 * r;
            d = 2.0 * r;
        }
        if (width.isPresent()) w = width.get().resolveConstant(c.sub("width"));
        if (depth.isPresent()) d = depth.get().resolveConstant(c.sub("depth"));
        // The NaN test is needed because every comparison with NaN is false, so "w <= 0.0" alone
        // would let an unset dimension through.
        if (Double.isNaN(w) || Double.isNaN(d) || w <= 0.0 || d <= 0.0)
            throw new IllegalArgumentException("roof: positive size [width, depth] or radius is required");

        /// Resolve the footprint: explicit -> inherited -> a plain
        /// {@code radius} roof is a circle -> a cone or dome reads as
        /// round -> rectangle.
        var fp = footprint.isPresent() ? footprint.get()
                : defaultFootprint != null ? defaultFootprint
                : radius.isPresent() && size.isEmpty() ? BRoof.Footprint.CIRCLE
                : (style == BRoof.Style.CONE || style == BRoof.Style.DOME)
                ? (Math.abs(w - d) < 1.0e-6 ? BRoof.Footprint.CIRCLE : BRoof.Footprint.ELLIPSE)
                : BRoof.Footprint.RECT;

        /// Resolve the height: explicit {@code height} wins; else a
        /// size's middle value; else a per-style default (a flat roof has
        /// no rise, a crenellated one 3, any other 4).
        double h = height.isPresent() ? height.get().resolveConstant(c.sub("height"))
                : !Double.isNaN(hFromSize) ? hFromSize
                : switch (style) {
                    case FLAT -> 0.0;
                    case CRENELLATED -> 3.0;
                    default -> 4.0;
                };

        // Overhang defaults to none on both axes. A decoded scalar has already been expanded to
        // [n, n].
        double ox = 0.0, oz = 0.0;
        if (overhang.isPresent()) {
            var ov = overhang.get();
            ox = ov.get(0).resolveConstant(c.sub("overhang_x"));
            oz = ov.get(1).resolveConstant(c.sub("overhang_z"));
        }

        double thick = thickness.resolveConstant(c.sub("thickness"));
        double crv = curve.resolveConstant(c.sub("curve"));
        // Merlon and crenel round to the nearest whole count, so 2.4 gives 2 and 2.5 gives 3.
        int m = (int) Math.round(merlon.resolveConstant(c.sub("merlon")));
        int cr = (int) Math.round(crenel.resolveConstant(c.sub("crenel")));

        // The record stores the raw string, so it is parsed again here; the constructor check
        // means this cannot fail.
        int ax = parseAxis(axis);
        return new BRoof(style, fp, ax, w, h, d, ox, oz, thick, crv, m, cr, corbel, roleId, bodyRoleId);
    }

    /**
     * The roof's own shell role if set, otherwise {@code fallbackRole};
     * {@code -1} when the result is blank or {@code none}.
     */
    public int resolveShellRole(ResolveContext c, String fallbackRole) {
        // Only a null or blank own role falls back. An explicit "none" is kept and yields -1
        // without consulting fallbackRole.
        String effective = role != null && !role.isBlank() ? role : fallbackRole;
        return resolveRole(c, effective);
    }
}
