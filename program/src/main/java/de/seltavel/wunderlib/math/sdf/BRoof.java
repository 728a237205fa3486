package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * A parametric roof over an XZ footprint centred on the origin, with its eaves at y = 0. The roof
 * renders as up to two parts that each carry their own declarative role:
 * <ul>
 *   <li>the <b>shell</b> ({@link #role()}) — the cladding slab following the roof profile;</li>
 *   <li>the optional solid <b>body</b> ({@link #bodyRole()}) — the volume under the roof, filling the
 *       footprint up to the roof underside.</li>
 * </ul>
 * The shell extends past the body footprint by the overhang; the body is flush with the footprint.
 * Styles: SADDLE (gable), HIP (four slopes), SLANTED (single slope), FLAT, CONE, DOME and CRENELLATED
 * (battlement parapet ring with crenels/merlons and optional corbels). {@code width} and {@code depth}
 * are the full footprint extents, {@code height} is the rise; the shell thickness is added on top.
 */
public final class BRoof implements BNode {

    /** Roof shape. Parsing also accepts the aliases "gable", "shed" and "parapet". */
    public enum Style implements StringRepresentable {
        SADDLE("saddle"), HIP("hip"), SLANTED("slanted"),
        FLAT("flat"), CONE("cone"), DOME("dome"),
        CRENELLATED("crenellated");

        public static final Codec<Style> CODEC = Codec.STRING.comapFlatMap(Style::parse, Style::getSerializedName);

        private final String name;

        Style(String name) { this.name = name; }

        public static DataResult<Style> parse(String raw) {
            if (raw == null) return DataResult.error(() -> "Roof style must not be null");
            // Locale.ROOT keeps matching independent of the default locale. Aliases always
            // serialise back as the canonical name, for example "gable" becomes "saddle".
            return switch (raw.toLowerCase(Locale.ROOT)) {
                case "saddle", "gable" -> DataResult.success(SADDLE);
                case "hip" -> DataResult.success(HIP);
                case "slanted", "shed" -> DataResult.success(SLANTED);
                case "flat" -> DataResult.success(FLAT);
                case "cone" -> DataResult.success(CONE);
                case "dome" -> DataResult.success(DOME);
                case "crenellated", "parapet" -> DataResult.success(CRENELLATED);
                default -> DataResult.error(() -> "Unknown roof style '" + raw + "'");
            };
        }

        @Override
        public String getSerializedName() { return name; }
    }

    /** Plan shape of the roof footprint. */
    public enum Footprint implements StringRepresentable {
        RECT("rect"), CIRCLE("circle"), ELLIPSE("ellipse");

        public static final Codec<Footprint> CODEC = Codec.STRING.comapFlatMap(Footprint::parse, Footprint::getSerializedName);

        private final String name;

        Footprint(String name) { this.name = name; }

        public static DataResult<Footprint> parse(String raw) {
            if (raw == null) return DataResult.error(() -> "Roof footprint must not be null");
            return switch (raw.toLowerCase(Locale.ROOT)) {
                case "rect" -> DataResult.success(RECT);
                case "circle" -> DataResult.success(CIRCLE);
                case "ellipse" -> DataResult.success(ELLIPSE);
                default -> DataResult.error(() -> "Unknown roof footprint '" + raw + "'");
            };
        }

        @Override
        public String getSerializedName() { return name; }
    }

    /**
     * style, width, height, depth and role are required. body_role defaults to −1 (no body), and
     * axis defaults to 2.
     */
    static final MapCodec<BRoof> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Style.CODEC.fieldOf("style").forGetter(BRoof::style),
            Footprint.CODEC.optionalFieldOf("footprint", Footprint.RECT).forGetter(BRoof::footprint),
            Codec.INT.optionalFieldOf("axis", 2).forGetter(BRoof::axis),
            Codec.DOUBLE.fieldOf("width").forGetter(BRoof::width),
            Codec.DOUBLE.fieldOf("height").forGetter(BRoof::height),
            Codec.DOUBLE.fieldOf("depth").forGetter(BRoof::depth),
            Codec.DOUBLE.optionalFieldOf("overhang_x", 0.0).forGetter(BRoof::overhangX),
            Codec.DOUBLE.optionalFieldOf("overhang_z", 0.0).forGetter(BRoof::overhangZ),
            Codec.DOUBLE.optionalFieldOf("thickness", 1.5).forGetter(BRoof::thickness),
            Codec.DOUBLE.optionalFieldOf("curve", 0.0).forGetter(BRoof::curve),
            Codec.INT.optionalFieldOf("merlon", 2).forGetter(BRoof::merlon),
            Codec.INT.optionalFieldOf("crenel", 1).forGetter(BRoof::crenel),
            Codec.BOOL.optionalFieldOf("corbel", false).forGetter(BRoof::corbel),
            Codec.INT.fieldOf("role").forGetter(BRoof::role),
            Codec.INT.optionalFieldOf("body_role", -1).forGetter(BRoof::bodyRole)
    ).apply(i, BRoof::new));

    private final Style style;
    /** Roof-plan footprint shape. */
    private final Footprint footprint;
    /** Ridge axis for SADDLE (0 = slopes along Z, otherwise slopes along X); facing for SLANTED. */
    private final int axis;
    private final double width;
    private final double height;
    private final double depth;
    private final double overhangX;
    private final double overhangZ;
    /** Footprint half-extents. */
    private final double hw;
    private final double hd;
    /** Eaves half-extents: footprint half-extents plus the effective overhang. */
    private final double rx;
    private final double rz;
    /** Shell slab thickness, > 0; also sets the inset of the dome body. */
    private final double thickness;
    /**
     * Profile shaping of the slopes. 0 = the linear ramp; other values bend the profile through
     * {@link #applyCurve(double)}, which keeps the eaves and the top fixed, so shell and body stay
     * coincident.
     */
    private final double curve;
    /**
     * Crenellated parapet pattern along the eaves ring: {@code merlon} raised battlements alternating
     * with {@code crenel} gaps. Only read when {@code style == CRENELLATED}.
     */
    private final int merlon;
    private final int crenel;
    /** When true and {@code style == CRENELLATED}, the battlement walkway rests on corbels projecting past the footprint. */
    private final boolean corbel;
    /** Declarative material role of the roof shell; negative means no shell. */
    private final int role;
    /** Declarative material role of the roof's solid body; {@code -1} means no body. */
    private final int bodyRole;

    // derived from the parameters above
    private final double maxHeight;

    public BRoof(Style style, Footprint footprint, int axis, double width, double height, double depth,
                     double overhangX, double overhangZ, double thickness, double curve, int merlon, int crenel,
                     boolean corbel, int role, int bodyRole) {
        this.style = Objects.requireNonNull(style, "style");
        this.footprint = Objects.requireNonNull(footprint, "footprint");
        // Written as a negated positive test so that NaN widths, depths and thicknesses are also
        // rejected.
        if (!(width > 0 && depth > 0)) throw new IllegalArgumentException("Roof width and depth must be positive");
        if (height < 0) throw new IllegalArgumentException("Roof height must not be negative");
        if (!(thickness > 0)) throw new IllegalArgumentException("Roof thickness must be positive");
        if (overhangX < 0 || overhangZ < 0) throw new IllegalArgumentException("Roof overhang must not be negative");
        if (merlon < 1 || crenel < 0) throw new IllegalArgumentException("Roof merlon must be >= 1 and crenel >= 0");
        this.axis = axis;
        this.width = width;
        this.depth = depth;
        this.overhangX = overhangX;
        this.overhangZ = overhangZ;
        this.hw = width * 0.5;
        this.hd = depth * 0.5;
        // A corbelled crenellation projects past the footprint, so it always gets an overhang of at least 1.
        double oxEff = (style == Style.CRENELLATED && corbel) ? Math.max(1, overhangX) : overhangX;
        double ozEff = (style == Style.CRENELLATED && corbel) ? Math.max(1, overhangZ) : overhangZ;
        this.rx = this.hw + oxEff;
        this.rz = this.hd + ozEff;
        this.height = height;
        this.thickness = thickness;
        this.curve = curve;
        this.merlon = merlon;
        this.crenel = crenel;
        this.corbel = corbel;
        this.role = role;
        this.bodyRole = bodyRole;
        this.maxHeight = computeMaxHeight();
    }

    private double computeMaxHeight() {
        // A body-only roof reaches at most the roof height.
        if (role < 0) return height;
        double maxY = switch (style) {
            case FLAT -> thickness;
            case CRENELLATED -> effectiveBattlementHeight();
            default -> height + thickness;
        };
        return maxY;
    }

    /** Height of the battlements: the roof height, or a small default parapet when the height is zero. */
    private double effectiveBattlementHeight() {
        // Example: height 0 with thickness 1.5 gives a parapet of max(3, 3.5) = 3.5.
        return height > 0 ? height : Math.max(3, thickness + 2);
    }

    public Style style() { return style; }
    public Footprint footprint() { return footprint; }
    public int axis() { return axis; }
    public double width() { return width; }
    public double height() { return height; }
    public double depth() { return depth; }
    public double overhangX() { return overhangX; }
    public double overhangZ() { return overhangZ; }
    public double thickness() { return thickness; }
    public double curve() { return curve; }
    public int merlon() { return merlon; }
    public int crenel() { return crenel; }
    public boolean corbel() { return corbel; }
    public int role() { return role; }
    public int bodyRole() { return bodyRole; }

    @Override
    public String type() { return "roof"; }

    @Override
    public int leafCount() { return 1; }

    @Override
    public Aabb bounds(double margin) {
        // With neither part present, nothing is rendered, matching eval's setFar.
        if (role < 0 && bodyRole < 0) return Aabb.EMPTY;
        // The shell reaches the eaves (rx/rz); a body-only roof is bounded by the footprint itself.
        double bx = role < 0 ? hw : rx;
        double bz = role < 0 ? hd : rz;
        double ex = bx + margin;
        double ez = bz + margin;
        double eyTop = maxHeight + margin;
        // No part of the roof lies below y = 0; every shell and body term includes −y.
        double eyBot = -margin;
        if (style == Style.DOME && curve == 0.0 && height > 0) {
            // The ellipsoid distance is only a bound, so scale the extents by the margin relative to
            // the smallest radius.
            double ry = role < 0 ? height : height + thickness;
            double rmin = Math.min(ry, Math.min(bx, bz));
            // Example: bx = 5, ry = 3, margin 1 gives f = 4/3. ex then becomes max(6, 6.67) =
            // 6.67, and the top becomes max(maxHeight + 1, 4).
            double f = 1 + margin / rmin;
            ex = Math.max(ex, bx * f);
            ez = Math.max(ez, bz * f);
            eyTop = Math.max(eyTop, ry * f);
        } else if (footprint != Footprint.RECT) {
            // Same for the approximate ellipse distance of a curved plan.
            double rmin = Math.min(bx, bz);
            double f = 1 + margin / rmin;
            ex = Math.max(ex, bx * f);
            ez = Math.max(ez, bz * f);
        }
        return new Aabb(-ex, eyBot, -ez, ex, eyTop, ez);
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        return bounds(margin).intersects(box) ? this : null;
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        // Negative roles never match, so a missing part stays missing.
        boolean hasShell = role >= 0 && roles.contains(role);
        boolean hasBody = bodyRole >= 0 && roles.contains(bodyRole);
        if (!hasShell && !hasBody) return null;
        // Keep the parameters verbatim and only drop the parts outside the set.
        if (hasShell && hasBody) return this;
        return new BRoof(style, footprint, axis, width, height, depth, overhangX, overhangZ,
                thickness, curve, merlon, crenel, corbel,
                hasShell ? role : -1, hasBody ? bodyRole : -1);
    }

    /**
     * The roof underside at a horizontal position, relative to {@code y = 0}; 0 at the eaves and
     * {@code height} at the ridge/apex.
     */
    public double roofUnderside(double x, double z) {
        return switch (style) {
            case SADDLE -> {
                double u = axis == 0
                        ? Math.max(0, 1 - Math.abs(z) / rz)
                        : Math.max(0, 1 - Math.abs(x) / rx);
                yield height * applyCurve(u);
            }
            case HIP -> {
                double u;
                if (footprint == Footprint.RECT) {
                    // Each slope rises with the distance to its nearest eaves edge.
                    double m = Math.min(rx, rz);
                    // Example: rx = 6, rz = 4 gives m = 4. At (0, 0), dEdge = 4 and u = 1; at (3,
                    // 0), dEdge = 3 and u = 0.75. The ridge runs along X for |x| ≤ 2.
                    double dEdge = Math.min(rx - Math.abs(x), rz - Math.abs(z));
                    u = Math.max(0, Math.min(1, dEdge / m));
                } else {
                    // Curved plan: rises radially.
                    u = Math.max(0, 1 - Math.hypot(x / rx, z / rz));
                }
                yield height * applyCurve(u);
            }
            case SLANTED -> {
                double u = slantedProgress(x, z);
                yield height * applyCurve(u);
            }
            case FLAT, CRENELLATED -> 0;
            case CONE -> {
                double u = Math.max(0, 1 - Math.hypot(x / rx, z / rz));
                yield height * applyCurve(u);
            }
            case DOME -> {
                if (height <= 0) yield 0;
                // The 0.1 floor keeps the inner radii positive when the thickness reaches the
                // eaves radius, avoiding division by zero.
                double rxIn = Math.max(0.1, rx - thickness);
                double rzIn = Math.max(0.1, rz - thickness);
                double r2 = x / rxIn * (x / rxIn) + z / rzIn * (z / rzIn);
                yield r2 >= 1 ? 0 : height * applyCurve(Math.sqrt(1 - r2));
            }
        };
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        if (role < 0 && bodyRole < 0) {
            out.setFar();
            return;
        }

        // --- Shell candidate.
        double dShell = 1e30;
        int shellSlope = -1;
        if (role >= 0) switch (style) {
            case FLAT -> {
                double d2d = footprintSdf(x, z, rx, rz);
                double dy = Math.max(-y, y - thickness);
                dShell = boxCombine(d2d, dy);
            }
            case CRENELLATED -> dShell = evalCrenellated(x, y, z);
            case DOME -> {
                dShell = evalDomeShell(x, y, z);
                shellSlope = radialSlopeDir(x, z);
            }
            case SADDLE -> {
                double d2d = footprintSdf(x, z, rx, rz);
                double u = axis == 0
                        ? Math.max(0, 1 - Math.abs(z) / rz)
                        : Math.max(0, 1 - Math.abs(x) / rx);
                double yUnder = height * applyCurve(u);
                double span = axis == 0 ? rz : rx;
                double invCos = slopeScale(height / span);
                // Combines the floor at y = 0, a cap at the ridge top, and the slab between the
                // underside and underside + thickness. Only the slab term is scaled, because only
                // it is measured along the slope.
                double dy = Math.max(-y, Math.max(y - (height + thickness),
                        Math.max(yUnder - y, y - (yUnder + thickness)) / invCos));
                dShell = Math.max(d2d, dy);
                // The slope code names the side the point lies on: 2/3 = −Z/+Z, 4/5 = −X/+X.
                shellSlope = axis == 0 ? (z >= 0 ? 3 : 2) : (x >= 0 ? 5 : 4);
            }
            case HIP -> {
                double d2d = footprintSdf(x, z, rx, rz);
                double m = Math.min(rx, rz);
                double u;
                if (footprint == Footprint.RECT) {
                    double dEdge = Math.min(rx - Math.abs(x), rz - Math.abs(z));
                    u = Math.max(0, Math.min(1, dEdge / m));
                    // The slope belongs to the nearest eaves edge.
                    shellSlope = ((rx - Math.abs(x)) < (rz - Math.abs(z))) ? (x >= 0 ? 5 : 4) : (z >= 0 ? 3 : 2);
                } else {
                    u = Math.max(0, 1 - Math.hypot(x / rx, z / rz));
                    shellSlope = radialSlopeDir(x, z);
                }
                double yUnder = height * applyCurve(u);
                double invCos = slopeScale(height / m);
                double dy = Math.max(-y, Math.max(y - (height + thickness),
                        Math.max(yUnder - y, y - (yUnder + thickness)) / invCos));
                dShell = Math.max(d2d, dy);
            }
            case CONE -> {
                double d2d = footprintSdf(x, z, rx, rz);
                double u = Math.max(0, 1 - Math.hypot(x / rx, z / rz));
                double yUnder = height * applyCurve(u);
                double invCos = slopeScale(height / Math.min(rx, rz));
                double dy = Math.max(-y, Math.max(y - (height + thickness),
                        Math.max(yUnder - y, y - (yUnder + thickness)) / invCos));
                dShell = Math.max(d2d, dy);
                shellSlope = radialSlopeDir(x, z);
            }
            case SLANTED -> {
                double d2d = footprintSdf(x, z, rx, rz);
                double wallH = height;
                int facing = normalizedSlantedFacing();
                double u = slantedProgress(x, z);
                double yUnder = wallH * applyCurve(u);
                // A single slope rises across the whole eaves extent, so the span is the full 2·r,
                // not the half-span used by SADDLE.
                double span = (facing == 2 || facing == 3) ? 2 * rz : 2 * rx;
                double invCos = slopeScale(wallH / span);
                double dy = Math.max(-y, Math.max(y - (wallH + thickness),
                        Math.max(yUnder - y, y - (yUnder + thickness)) / invCos));
                dShell = Math.max(d2d, dy);
                // Direction codes pair up as 2/3 and 4/5, so XOR 1 flips the sign. Example: facing
                // 3 (high at +Z) yields 2.
                shellSlope = facing ^ 1; // the opposite direction of the facing
            }
        }

        // --- Body candidate; flat and crenellated roofs have none.
        double dBody = 1e30;
        if (bodyRole >= 0 && style != Style.FLAT && style != Style.CRENELLATED && height > 0) {
            dBody = evalBody(x, y, z);
        }

        // --- Combine: inside the shell the shell wins, inside the body the body, otherwise the nearer part.
        double d;
        int outRole;
        int outSlope;
        if (role < 0) {
            d = dBody;
            outRole = bodyRole;
            outSlope = -1;
        } else if (bodyRole < 0 || dBody >= 5e29) {
            // No body, or the body was not evaluated.
            d = dShell;
            outRole = role;
            outSlope = shellSlope;
        } else {
            d = Math.min(dShell, dBody);
            // Inside the shell, the shell role wins even where the body overlaps it. The body only
            // takes over where it is inside and the shell is not, or where it is strictly nearer.
            if (dShell <= 0) {
                outRole = role;
                outSlope = shellSlope;
            } else if (dBody < 0) {
                outRole = bodyRole;
                outSlope = -1;
            } else if (dShell <= dBody) {
                outRole = role;
                outSlope = shellSlope;
            } else {
                outRole = bodyRole;
                outSlope = -1;
            }
        }

        out.d = d;
        out.role = outRole;
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        out.depth = 0;
        out.pathT = 0;
        out.axis = 1;
        out.resetSemantics();
        out.slopeDir = outSlope;
    }

    /**
     * The roof's solid body: the footprint filled from {@code y = 0} up to the underside
     * ({@link #roofUnderside}); an uncurved dome uses the inner ellipsoid directly.
     */
    private double evalBody(double x, double y, double z) {
        // The body is bounded by the footprint half-extents, not the eaves, so the overhang
        // belongs to the shell alone.
        double dFoot = footprintSdf(x, z, hw, hd);
        if (style == Style.DOME && curve == 0.0) {
            double rxIn = Math.max(0.1, rx - thickness);
            double rzIn = Math.max(0.1, rz - thickness);
            double dEllip = ellipsoidSdf(x, y, z, rxIn, height, rzIn);
            return Math.max(dFoot, Math.max(-y, dEllip));
        }
        double yUnder = roofUnderside(x, z);
        double invCos = bodySlopeScale();
        // The body is capped at height and only its sloped underside is scaled, with the same
        // slope rule as the shell.
        double dy = Math.max(-y, Math.max(y - height, (y - yUnder) / invCos));
        return Math.max(dFoot, dy);
    }

    /** The dome's shell: a slab between the inner and the outer dome surface. */
    private double evalDomeShell(double x, double y, double z) {
        if (height <= 0) {
            // A flat deck of shell thickness.
            double d2d = footprintSdf(x, z, rx, rz);
            return boxCombine(d2d, Math.max(-y, y - thickness));
        }
        if (curve == 0.0) {
            // Outer ellipsoid minus the inner ellipsoid, cut at y = 0.
            double dOuter = ellipsoidSdf(x, y, z, rx, height + thickness, rz);
            double rxIn = Math.max(0.1, rx - thickness);
            double rzIn = Math.max(0.1, rz - thickness);
            double dInner = ellipsoidSdf(x, y, z, rxIn, height, rzIn);
            return Math.max(Math.max(-y, dOuter), -dInner);
        }
        // Curved profile: band between the underside and the curved outer surface, scaled by the slope.
        double d2dOut = footprintSdf(x, z, rx, rz);
        double rOut = Math.hypot(x / rx, z / rz);
        double yTop = rOut >= 1 ? 0 : (height + thickness) * applyCurve(Math.sqrt(1 - rOut * rOut));
        double yUnder = roofUnderside(x, z);
        double invCos = slopeScale((height + thickness) / Math.min(rx, rz) * 2.0);
        double dy = Math.max(yUnder - y, y - yTop) / invCos;
        return Math.max(d2dOut, dy);
    }

    /**
     * Crenellated parapet: a walkway deck (optionally widening upwards on corbels), a wall ring up to
     * the merlon base, and merlons standing above it.
     */
    private double evalCrenellated(double x, double y, double z) {
        double effH = effectiveBattlementHeight();
        // The deck never exceeds the shell thickness and leaves room above it. Example: thickness
        // 1.5, height 0 gives effH = 3.5, floorH = min(1.5, 2) = 1.5 and crenelY = 2.5. The base
        // wall then spans 1.5–2.5 and the merlons 2.5–3.5.
        double floorH = Math.min(thickness, Math.max(0.5, effH - 1.5)); // deck slab height
        double crenelY = Math.max(floorH, effH - 1.0); // merlon base

        // Walkway deck; with corbels its outline grows linearly from half the overhang to the full
        // overhang, and the distance is scaled by the taper slope.
        double curRx;
        double curRz;
        double corbelScale;
        if (corbel && y < floorH) {
            double t = Math.max(0.0, Math.min(1.0, y / floorH));
            double f = 0.5 + 0.5 * t;
            double oxEff = rx - hw;
            double ozEff = rz - hd;
            curRx = hw + oxEff * f;
            curRz = hd + ozEff * f;
            // The outline widens by half the overhang over floorH. Example: overhang 1, floorH 1.5
            // gives slope 1/3, and the distance is divided by √(1 + 1/9) ≈ 1.054 to remain a
            // bound.
            double maxSlope = Math.max(oxEff, ozEff) * 0.5 / floorH;
            corbelScale = Math.sqrt(1.0 + maxSlope * maxSlope);
        } else {
            curRx = rx;
            curRz = rz;
            corbelScale = 1.0;
        }
        double dOuterCur = footprintSdf(x, z, curRx, curRz) / corbelScale;
        double dWalkway = boxCombine(dOuterCur, Math.max(-y, y - floorH));

        // Wall ring along the eaves.
        double dOuter = footprintSdf(x, z, rx, rz);
        // The ring is at most 1 thick, and at most half the smaller eaves radius, so it cannot
        // reach past the centre.
        double parapetT = Math.min(1.0, Math.min(rx, rz) * 0.5);
        double dRing = Math.max(dOuter, -(dOuter + parapetT));

        double dBest = dWalkway;
        // The base wall is only added when the merlon base sits above the deck; otherwise it would
        // be an empty interval.
        if (crenelY > floorH) {
            double dBaseWall = boxCombine(dRing, Math.max(floorH - y, y - crenelY));
            dBest = Math.min(dBest, dBaseWall);
        }

        // Merlons on the ring, alternating with crenel gaps.
        double dMerlon2D = merlonPatternSdf(x, z, rx, rz);
        double dMerlons = boxCombine(Math.max(dRing, dMerlon2D), Math.max(crenelY - y, y - effH));
        return Math.min(dBest, dMerlons);
    }

    /**
     * 2D pattern distance of the merlon/crenel ring: negative inside merlons and positive in the crenel
     * gaps. Intersected with the wall ring at the call site.
     */
    private double merlonPatternSdf(double x, double z, double rx, double rz) {
        // Intersected with the ring, −1e30 leaves the ring whole, giving a solid crest.
        if (crenel <= 0) return -1e30; // solid crest, no gaps
        if (footprint == Footprint.RECT) {
            double dxEdge = rx - Math.abs(x);
            double dzEdge = rz - Math.abs(z);
            // The larger margin to the X edges means the point is nearer a Z edge. Ties go to the
            // X-running pattern, with s = x + rx in [0, 2·rx].
            if (dxEdge >= dzEdge) {
                // nearer a ±Z edge: the pattern runs along X
                return rectEdgeMerlonSdf(x + rx, 2 * rx, merlon, crenel);
            }
            return rectEdgeMerlonSdf(z + rz, 2 * rz, merlon, crenel);
        }
        // Curved plan: fit a whole number of periods to the perimeter (Ramanujan's ellipse
        // approximation) and lay the pattern out by angle.
        double c = Math.PI * (3 * (rx + rz) - Math.sqrt((3 * rx + rz) * (rx + 3 * rz)));
        double periodNominal = merlon + crenel;
        // At least 4 periods, so tiny rings still show a pattern. Example: rx = rz = 5 gives c =
        // π·(30 − 20) ≈ 31.42. With merlon 2 and crenel 1, k = round(10.47) = 10, and scale ≈
        // 1.047 stretches the pattern to close exactly.
        int k = Math.max(4, (int) Math.round(c / periodNominal));
        double scale = c / (k * periodNominal);
        double theta = StrictMath.atan2(z / rz, x / rx);
        // atan2 returns (−π, π]; shifting into [0, 2π) keeps p non-negative, so phase starts at a
        // merlon at +X.
        if (theta < 0) theta += 2 * Math.PI;
        double p = (theta / (2 * Math.PI)) * (k * periodNominal);
        double phase = p - Math.floor(p / periodNominal) * periodNominal;
        if (phase < merlon) return  -Math.min(phase, merlon - phase) * scale; // inside a merlon
        return Math.min(phase - merlon, periodNominal - phase) * scale; // inside a crenel gap
    }

    /**
     * 1D merlon/crenel pattern distance along a rect edge, {@code s ∈ [0, length]}: a merlon at each
     * end, and in between {@code k} crenels separated by merlons, stretched to fit. Solid when
     * {@code crenel == 0} or the edge is too short for two merlons. Negative inside merlons.
     */
    private static double rectEdgeMerlonSdf(double s, double length, int merlon, int crenel) {
        if (crenel <= 0 || length <= 2 * merlon) {
            // Solid crest along the whole edge.
            return Math.max(-s, s - length);
        }
        // End merlons.
        if (s <= merlon) return Math.max(-s, s - merlon);
        if (s >= length - merlon) return Math.max(length - merlon - s, s - length);
        // Middle span: at least one crenel.
        double mid = length - 2 * merlon;
        // Example: length 10, merlon 2, crenel 1 gives mid = 6 and k = round(8 / 3) = 3. The scale
        // is 6 / (3·1 + 2·2) = 6/7, so there are three crenels of ≈0.857 and two merlons of
        // ≈1.714, filling exactly 6.
        int k = Math.max(1, (int) Math.round((mid + merlon) / (merlon + crenel)));
        // Scale so that k crenels and k - 1 merlons fill the span exactly.
        double scale = mid / ((double) k * crenel + (double) (k - 1) * merlon);
        double crenelW = crenel * scale;
        double merlonW = merlon * scale;
        double period = crenelW + merlonW;
        double p = s - merlon;
        // The clamp keeps rounding at the far end inside the last cell. That cell holds only its
        // crenel, because the end-merlon branch above catches everything past it.
        int cell = Math.min(k - 1, (int) Math.floor(p / period));
        double local = p - cell * period;
        if (local < crenelW) return  Math.min(local, crenelW - local); // inside a crenel gap
        return -Math.min(local - crenelW, period - local); // inside a merlon
    }

    /** Slope scale for the body's underside, so its vertical distance stays a bound. */
    private double bodySlopeScale() {
        double baseSlope = switch (style) {
            case SADDLE -> height / (axis == 0 ? rz : rx);
            case HIP -> height / Math.min(rx, rz);
            case SLANTED -> height / ((normalizedSlantedFacing() == 2 || normalizedSlantedFacing() == 3) ? 2 * rz : 2 * rx);
            case CONE -> height / Math.min(rx, rz);
            case DOME -> height / Math.min(rx, rz) * 2.0;
            case FLAT -> 0.0;
            default -> 0.0;
        };
        return slopeScale(baseSlope);
    }

    /**
     * Turns a base slope into the divisor {@code sqrt(1 + s²)} for vertical distances, where {@code s}
     * is the base slope increased by the curve's steepening.
     */
    private double slopeScale(double baseSlope) {
        // The factor (1 + |curve|) is the peak steepening of applyCurve, so dividing a vertical
        // gap by the result never overstates the true distance. Example: height 4 over a half-span
        // of 4 gives s = 1 and the divisor √2 ≈ 1.41; with curve 1, s = 2 and the divisor is √5 ≈
        // 2.24.
        double maxSlope = baseSlope * (1 + Math.abs(curve));
        return Math.sqrt(1 + maxSlope * maxSlope);
    }

    /**
     * The vertical profile map shared by shell and body. Keeps 0 and 1 fixed; {@code curve == 0}
     * returns {@code u}, {@code curve > 0} maps to u / (1 + c·(1 − u)), and {@code curve < 0} is the
     * mirrored form 1 − (1 − u) / (1 + |c|·u). Both denominators are ≥ 1 on [0, 1].
     */
    private double applyCurve(double u) {
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        if (curve == 0) return u;
        // Worked numbers at u = 0.5: curve 1 gives 0.5 / 1.5 ≈ 0.333, so the profile stays low and
        // steepens towards the top. Curve −1 gives 1 − 0.5 / 1.5 ≈ 0.667, the mirror image. The
        // steepest point has 1 + |curve| times the linear slope: at u = 1 for curve > 0, and at u
        // = 0 for curve < 0.
        if (curve > 0) return u / (1 + curve * (1 - u));
        return 1 - (1 - u) / (1 + -curve * u);
    }

    /**
     * SLANTED facing as a direction index 2..5 (2 = −Z, 3 = +Z, 4 = −X, 5 = +X): axis values 2..5 are
     * used as given, axis 0 becomes 5 and any other value 2.
     */
    private int normalizedSlantedFacing() {
        // Example: axis 0 gives 5 (high at +X), axis 1 or 7 gives 2 (high at −Z).
        return (axis >= 2 && axis <= 5) ? axis : (axis == 0 ? 5 : 2);
    }

    /** SLANTED pitch progress in [0,1]: 0 at the low eave, 1 at the high edge. */
    private double slantedProgress(double x, double z) {
        double raw = switch (normalizedSlantedFacing()) {
            case 2 -> (rz - z) / (2 * rz); // high at −Z, low at +Z
            case 3 -> (rz + z) / (2 * rz); // high at +Z, low at −Z
            case 4 -> (rx - x) / (2 * rx); // high at −X, low at +X
            default -> (rx + x) / (2 * rx); // high at +X, low at −X
        };
        return Math.max(0, Math.min(1, raw));
    }

    /** Dominant horizontal direction of a point: 2 = −Z, 3 = +Z, 4 = −X, 5 = +X. */
    private static int radialSlopeDir(double x, double z) {
        // Ties on the diagonal go to the X directions.
        if (Math.abs(x) >= Math.abs(z)) return x >= 0 ? 5 : 4;
        return z >= 0 ? 3 : 2;
    }

    /** Horizontal footprint distance: RECT = exact box, CIRCLE/ELLIPSE = approximate ellipse distance. */
    private double footprintSdf(double x, double z, double ex, double ez) {
        if (footprint == Footprint.RECT) {
            double qx = Math.abs(x) - ex;
            double qz = Math.abs(z) - ez;
            // Exact rectangle distance: negative inside, the largest axis gap; outside, the
            // Euclidean gap to the corner or edge.
            return Math.min(Math.max(qx, qz), 0) + Math.hypot(Math.max(qx, 0), Math.max(qz, 0));
        }
        // CIRCLE and ELLIPSE share this formula, so a CIRCLE is only round when width equals
        // depth.
        double ax = x / ex;
        double az = z / ez;
        double k0 = Math.hypot(ax, az);
        double bx = ax / ex;
        double bz = az / ez;
        double k1 = Math.hypot(bx, bz);
        // k1 is zero only at the centre, where the formula would divide by zero. There the smaller
        // half-extent is returned as the depth.
        return k1 == 0 ? -Math.min(ex, ez) : k0 * (k0 - 1) / k1;
    }

    /** Approximate ellipsoid distance, centred on the origin. */
    private static double ellipsoidSdf(double x, double y, double z, double rx, double ry, double rz) {
        double ax = x / rx;
        double ay = y / ry;
        double az = z / rz;
        double k0 = Math.sqrt(ax * ax + ay * ay + az * az);
        double bx = ax / rx;
        double by = ay / ry;
        double bz = az / rz;
        double k1 = Math.sqrt(bx * bx + by * by + bz * bz);
        return k1 == 0 ? -Math.min(rx, Math.min(ry, rz)) : k0 * (k0 - 1) / k1;
    }

    /** Intersects a horizontal 2D distance with a vertical interval distance, like a box SDF. */
    private static double boxCombine(double d2d, double dy) {
        // The same box formula as the rectangle, with the 2D distance and the vertical distance as
        // its two axes.
        return Math.min(Math.max(d2d, dy), 0) + Math.hypot(Math.max(d2d, 0), Math.max(dy, 0));
    }
}
