package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.sdf.shape.NumberValue;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import net.minecraft.util.StringRepresentable;

/// A parameter derived from a statistic of the ground heights around the origin.
public record SdfDerived(
        Stat stat,
        NumberValue radius,
        double offset,
        boolean relative,
        String of
) {
    public SdfDerived(Stat stat, NumberValue radius, double offset, boolean relative) {
        this(stat, radius, offset, relative, "terrain");
    }

    //the "type" field only accepts "ground"
    public static final Codec<SdfDerived> CODEC =
            RecordCodecBuilder.<SdfDerived>create(inst -> inst.group(
                    Codec.STRING.validate(t -> t.equals("ground")
                                    ? DataResult.success(t)
                                    : DataResult.error(() -> "Unknown derived parameter type '" + t + "' (ground)"))
                            .fieldOf("type").forGetter(d -> "ground"),
                    Stat.CODEC.optionalFieldOf("stat", Stat.MEDIAN).forGetter(SdfDerived::stat),
                    NumberValue.CODEC.optionalFieldOf("radius", new NumberValue.Constant(12.0)).forGetter(SdfDerived::radius),
                    Codec.DOUBLE.optionalFieldOf("offset", 0.0).forGetter(SdfDerived::offset),
                    Codec.BOOL.optionalFieldOf("relative", true).forGetter(SdfDerived::relative),
                    SdfTerrains.REFERENCE.optionalFieldOf("of", "terrain").forGetter(SdfDerived::of)
            ).apply(inst, (t, s, r, o, rel, of) -> new SdfDerived(s, r, o, rel, of)));

    /// Spacing of the sampling grid: a disc of radius r reads about
    /// (2·r/4+1)² columns.
    public static final int STEP = 4;

    /// Visits one column of a disc.
    @FunctionalInterface
    public interface ColumnVisitor {
        void visit(int x, int z);
    }

    /// Tests one column of a disc; returning false stops the walk.
    @FunctionalInterface
    public interface ColumnTest {
        boolean test(int x, int z);
    }

    public static void disc(int cx, int cz, int radius, ColumnVisitor visitor) {
        discWhile(cx, cz, radius, (x, z) -> {
            visitor.visit(x, z);
            return true;
        });
    }

    public static boolean discWhile(int cx, int cz, int radius, ColumnTest visitor) {
        // A radius below STEP, including zero or negative, gives n = 0, so only the center column
        // is visited.
        int n = Math.max(0, radius / STEP);
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                // The test compares squared block distances, so the sample area is a disc rather
                // than a square.
                if (i * i * STEP * STEP + j * j * STEP * STEP > radius * radius) continue;
                if (!visitor.test(cx + i * STEP, cz + j * STEP)) {
                    return false;
                }
            }
        }
        return true;
    }

    public enum Stat implements StringRepresentable {
        MEDIAN("median"),
        MIN("min"),
        MAX("max"),
        MEAN("mean");

        public static final Codec<Stat> CODEC = StringRepresentable.fromEnum(Stat::values);

        private final String name;

        Stat(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /// Aggregate ground height over the disc. Columns without ground
    /// (Integer.MIN_VALUE) are skipped; if none has ground, the center column
    /// is read instead.
    public static int sample(IntBinaryOperator heights, int cx, int cz, int radius, Stat stat) {
        int n = Math.max(0, radius / STEP);
        // The array is sized for the full square, which is always enough for any disc's visit
        // count.
        final int[] values = new int[(2 * n + 1) * (2 * n + 1)];
        final int[] count = {0};
        disc(cx, cz, radius, (x, z) -> {
            int h = heights.applyAsInt(x, z);
            if (h != Integer.MIN_VALUE) {
                values[count[0]++] = h;
            }
        });
        if (count[0] == 0) {
            // The fallback center read may itself be Integer.MIN_VALUE, and that is returned
            // unchanged.
            return heights.applyAsInt(cx, cz);
        }
        int[] v = Arrays.copyOf(values, count[0]);
        Arrays.sort(v);
        return switch (stat) {
            // With an even count this takes the upper middle value. For example, 4 values give
            // index 2.
            case MEDIAN -> v[count[0] / 2];
            case MIN -> v[0];
            case MAX -> v[count[0] - 1];
            case MEAN -> {
                long sum = 0;
                for (int h : v) sum += h;
                // This rounds the mean half up. For example, 3 and 4 give floorDiv(16, 4) = 4, and
                // -3 and -4 give floorDiv(-12, 4) = -3.
                yield (int) Math.floorDiv(2 * sum + count[0], 2 * (long) count[0]);
            }
        };
    }

    /// The parameter value at the stamp origin: the sampled ground height plus
    /// `offset`, taken relative to `originY` when `relative` is set.
    public double value(double radiusBlocks, int originX, int originY, int originZ,
                        IntBinaryOperator heights) {
        // The radius is rounded and then clamped to 1..64. For example, 0.4 becomes 1 and 100
        // becomes 64.
        int r = (int) Math.max(1, Math.min(64, Math.round(radiusBlocks)));
        int h = sample(heights, originX, originZ, r, stat);
        // For example, ground 70 with offset 2 gives 8 at originY 64 when relative, and 72 when
        // absolute.
        return (h + offset) - (relative ? originY : 0);
    }
}
