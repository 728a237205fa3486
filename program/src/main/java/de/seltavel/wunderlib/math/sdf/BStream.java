package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A stream channel cut along a line of pieces. Each piece runs straight in XZ from {@code a} to
 * {@code b} with its half width and water depth interpolated between the ends, and sits at one
 * water level. Across the piece, at lateral distance {@code r} from its centre line:
 * <ul>
 * <li><b>water</b> fills the half ellipse of half width {@code w} and depth {@code d} under the level;</li>
 * <li>the <b>bed</b> lines it, {@link #bedThickness()} thick;</li>
 * <li><b>air</b> clears {@code height} blocks above the water, over the bed and the banks from
 * the bank level up;</li>
 * <li>the <b>bank</b> is the solid ground beside the bed, {@code bank_width} wide, up to the bank
 * level one block above the water level.</li>
 * </ul>
 * Where several pieces claim a point, water wins over air, air over bed and bed over bank; the
 * distance is that of the union. A role of {@code -1} drops its part.
 *
 * <p>Data layout: records of {@link #STRIDE} doubles - {@code ax, az, bx, bz, wa, wb, da, db,
 * level, height, ta, tb}, then a flag and two planes ({@code x, z, dirX, dirZ} each). Flag bit 1
 * keeps the piece after its start plane, bit 2 before its end plane; bit 4 marks the start plane
 * as the open start of the stream. The planes cut the treads apart where the level steps.
 */
public final class BStream implements BNode {
    /** Doubles per piece. */
    public static final int STRIDE = 21;

    static final MapCodec<BStream> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("water").forGetter(n -> n.water),
            Codec.INT.fieldOf("bed").forGetter(n -> n.bed),
            Codec.INT.fieldOf("air").forGetter(n -> n.air),
            Codec.INT.fieldOf("bank").forGetter(n -> n.bank),
            Codec.DOUBLE.optionalFieldOf("bed_thickness", 0.0).forGetter(n -> n.bedThickness),
            Codec.DOUBLE.optionalFieldOf("bank_width", 0.0).forGetter(n -> n.bankWidth),
            BankProfile.CODEC.optionalFieldOf("banks").forGetter(n -> Optional.ofNullable(n.banks)),
            Codec.DOUBLE.listOf().fieldOf("pieces").forGetter(n -> {
                List<Double> l = new ArrayList<>(n.data.length);
                for (double v : n.data) l.add(v);
                return l;
            })
    ).apply(i, (water, bed, air, bank, thickness, width, banks, pieces) -> new BStream(water, bed, air, bank,
            thickness, width, banks.orElse(null), pieces.stream().mapToDouble(Double::doubleValue).toArray())));

    /** Where the nearest piece's edge lies ({@code <= 0} over the water), with its water and bank level. */
    public record Near(double edge, double level, double bank) {}

    /** A stream found in a tree, with the translation that places it. */
    public record Placed(BStream stream, double dx, double dy, double dz) {}

    private final int water;
    private final int bed;
    private final int air;
    private final int bank;
    private final double bedThickness;
    private final double bankWidth;
    private final @Nullable BankProfile banks;
    private final double[] data;
    private final int count;
    /** 6 per piece: [min xyz, max xyz]. */
    private final double[] box;
    private final Aabb total;

    public BStream(int water, int bed, int air, int bank, double bedThickness, double bankWidth,
                   @Nullable BankProfile banks, double[] pieces) {
        if (pieces.length % STRIDE != 0) {
            throw new IllegalArgumentException("stream: the pieces need " + STRIDE + " numbers each");
        }
        // The negated tests also reject NaN.
        if (!(bedThickness >= 0) || !(bankWidth >= 0)) {
            throw new IllegalArgumentException("stream: bed thickness and bank width must not be negative");
        }
        this.water = water;
        this.bed = bed;
        this.air = air;
        this.bank = bank;
        this.bedThickness = bedThickness;
        this.bankWidth = bankWidth;
        this.banks = banks;
        this.data = pieces.clone();
        this.count = pieces.length / STRIDE;
        this.box = new double[count * 6];
        Aabb all = Aabb.EMPTY;
        for (int i = 0; i < count; i++) {
            int o = i * STRIDE;
            if (!(data[o + 4] > 0 && data[o + 5] > 0 && data[o + 6] > 0 && data[o + 7] > 0 && data[o + 9] >= 0)) {
                throw new IllegalArgumentException("stream: widths and depths must be positive, the height not negative");
            }
            double r = Math.max(data[o + 4], data[o + 5]) + bedThickness + bankWidth;
            Aabb b = new Aabb(
                    Math.min(data[o], data[o + 2]) - r,
                    data[o + 8] - Math.max(data[o + 6], data[o + 7]) - bedThickness,
                    Math.min(data[o + 1], data[o + 3]) - r,
                    Math.max(data[o], data[o + 2]) + r,
                    data[o + 8] + Math.max(data[o + 9], 1),
                    Math.max(data[o + 1], data[o + 3]) + r);
            box[i * 6] = b.minX();
            box[i * 6 + 1] = b.minY();
            box[i * 6 + 2] = b.minZ();
            box[i * 6 + 3] = b.maxX();
            box[i * 6 + 4] = b.maxY();
            box[i * 6 + 5] = b.maxZ();
            all = all.union(b);
        }
        this.total = all;
    }

    /** The bank grading this stream carries, or {@code null}. */
    public @Nullable BankProfile banks() {
        return banks;
    }

    public double bedThickness() {
        return bedThickness;
    }

    /** A copy of the flat piece data, {@link #STRIDE} doubles per piece. */
    public double[] pieces() {
        return data.clone();
    }

    @Override
    public String type() {
        return "stream";
    }

    @Override
    public int leafCount() {
        return count;
    }

    @Override
    public BNode rounded(double r) {
        // The channel's cross-section is already round.
        return this;
    }

    /** The piece's position along its centre line, clamped to [0, 1]. */
    private double along(int i, double x, double z) {
        int o = i * STRIDE;
        double dx = data[o + 2] - data[o];
        double dz = data[o + 3] - data[o + 1];
        double l2 = dx * dx + dz * dz;
        if (l2 < 1e-18) return 0;
        double t = ((x - data[o]) * dx + (z - data[o + 1]) * dz) / l2;
        return t < 0 ? 0 : Math.min(t, 1);
    }

    /** The horizontal distance to the centre line at position {@code t}. */
    private double lateral(int i, double t, double x, double z) {
        int o = i * STRIDE;
        double cx = data[o] + (data[o + 2] - data[o]) * t;
        double cz = data[o + 1] + (data[o + 3] - data[o + 1]) * t;
        return Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
    }

    /** The distance past the piece's planes, positive beyond them; -infinity without planes. */
    private double planes(int i, double x, double z) {
        int o = i * STRIDE;
        int flag = (int) data[o + 12];
        double p = Double.NEGATIVE_INFINITY;
        // The planes' directions point along the stream: a piece lies after its start plane and
        // before its end plane.
        if ((flag & 1) != 0) p = -((x - data[o + 13]) * data[o + 15] + (z - data[o + 14]) * data[o + 16]);
        if ((flag & 2) != 0) p = Math.max(p, (x - data[o + 17]) * data[o + 19] + (z - data[o + 18]) * data[o + 20]);
        return p;
    }

    /** A lower bound of the distance to the half ellipse with half axes a (across) and c (down). */
    private static double ellipse(double r, double v, double a, double c) {
        // The ellipse function grows by at most 1/min(a, c) per block, so this never overestimates.
        return (Math.sqrt((r / a) * (r / a) + (v / c) * (v / c)) - 1) * Math.min(a, c);
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        double reach = out.ctx.reach();
        boolean gate = !Double.isInfinite(reach);
        int[] roles = {water, air, bed, bank};
        double[] part = new double[4];
        double acc = SdfHit.FAR;
        // The winner: the highest-priority part that holds the point, else the nearest part.
        int winPiece = -1, winPart = 4;
        boolean inside = false;
        double winT = 0;
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (gate && (x < box[b] - reach || x > box[b + 3] + reach || y < box[b + 1] - reach
                    || y > box[b + 4] + reach || z < box[b + 2] - reach || z > box[b + 5] + reach)) continue;
            int o = i * STRIDE;
            double t = along(i, x, z);
            double r = lateral(i, t, x, z);
            double w = data[o + 4] + (data[o + 5] - data[o + 4]) * t;
            double d = data[o + 6] + (data[o + 7] - data[o + 6]) * t;
            double v = y - data[o + 8];
            double h = data[o + 9];
            double wide = w + bedThickness + bankWidth;
            double wet = Math.max(ellipse(r, v, w, d), v);
            double lined = Math.max(ellipse(r, v, w + bedThickness, d + bedThickness), v);
            double open = Math.max(r - w, Math.max(-v, v - h));
            part[0] = wet;
            part[1] = Math.min(open, Math.max(r - wide, Math.max(1 - v, v - h)));
            part[2] = Math.max(lined, -wet);
            part[3] = Math.max(Math.max(r - wide, Math.max(v - 1, -(d + bedThickness) - v)), Math.max(-lined, -open));
            double cut = planes(i, x, z);
            for (int k = 0; k < 4; k++) {
                if (roles[k] < 0) continue;
                double pd = Math.max(part[k], cut);
                boolean in = pd <= 0;
                // Inside beats outside, a higher priority beats a lower one, and among equals the
                // nearer part wins.
                if (winPiece < 0 || in && (!inside || k < winPart) || !in && !inside && pd < acc) {
                    winPiece = i;
                    winPart = k;
                    winT = t;
                    inside = in;
                }
                acc = Math.min(acc, pd);
            }
        }
        if (winPiece < 0) {
            out.setFar();
            return;
        }
        int o = winPiece * STRIDE;
        out.d = acc;
        out.role = roles[winPart];
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        // Depth below the water level.
        out.depth = Math.max(0, data[o + 8] - y);
        out.pathT = data[o + 10] + (data[o + 11] - data[o + 10]) * winT;
        out.axis = Math.abs(data[o + 2] - data[o]) >= Math.abs(data[o + 3] - data[o + 1]) ? 0 : 2;
        out.resetSemantics();
    }

    /**
     * The piece whose edge lies nearest to the column, or {@code null} when no edge is within
     * {@code reach}. Beyond a piece's planes the distance to the plane counts.
     */
    public @Nullable Near nearest(double x, double z, double reach) {
        Near best = null;
        for (int i = 0; i < count; i++) {
            int o = i * STRIDE;
            double t = along(i, x, z);
            double edge = Math.max(lateral(i, t, x, z) - (data[o + 4] + (data[o + 5] - data[o + 4]) * t), planes(i, x, z));
            if (edge <= reach && (best == null || edge < best.edge())) {
                best = new Near(edge, data[o + 8], data[o + 8] + 1);
            }
        }
        return best;
    }

    /** Every stream with banks in the tree, under groups and pure translations. */
    public static List<Placed> findWithBanks(BNode root) {
        List<Placed> out = new ArrayList<>();
        find(root, 0, 0, 0, out);
        return out;
    }

    private static void find(BNode n, double dx, double dy, double dz, List<Placed> out) {
        if (n instanceof BStream s && s.banks != null) {
            out.add(new Placed(s, dx, dy, dz));
        } else if (n instanceof BGroup g) {
            for (BGroup.Slot s : g.slots()) step(s.forward(), s.child(), dx, dy, dz, out);
        } else if (n instanceof BTransform t) {
            step(t.forward(), t.child(), dx, dy, dz, out);
        }
    }

    private static void step(@Nullable Affine a, BNode child, double dx, double dy, double dz, List<Placed> out) {
        // A stream under a rotation or a scale has no plain offset, so it is not followed.
        if (a == null) find(child, dx, dy, dz, out);
        else if (a.linearIsIdentity()) find(child, dx + a.tx(), dy + a.ty(), dz + a.tz(), out);
    }

    @Override
    public Aabb bounds(double margin) {
        return total.expand(margin);
    }

    @Override
    public @Nullable BNode cull(Aabb area, double margin) {
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (new Aabb(box[b], box[b + 1], box[b + 2], box[b + 3], box[b + 4], box[b + 5]).expand(margin).intersects(area)) {
                keep.add(i);
            }
        }
        if (keep.isEmpty()) return null;
        if (keep.size() == count) return this;
        double[] d = new double[keep.size() * STRIDE];
        for (int n = 0; n < keep.size(); n++) System.arraycopy(data, keep.get(n) * STRIDE, d, n * STRIDE, STRIDE);
        return new BStream(water, bed, air, bank, bedThickness, bankWidth, banks, d);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        // Parts outside the set are dropped by setting their role to -1.
        int w = roles.contains(water) ? water : -1;
        int b = roles.contains(bed) ? bed : -1;
        int a = roles.contains(air) ? air : -1;
        int k = roles.contains(bank) ? bank : -1;
        if (w < 0 && b < 0 && a < 0 && k < 0) return null;
        if (w == water && b == bed && a == air && k == bank) return this;
        return new BStream(w, b, a, k, bedThickness, bankWidth, banks, data);
    }
}
