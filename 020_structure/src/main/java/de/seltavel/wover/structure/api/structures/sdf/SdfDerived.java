package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.sdf.shape.NumberValue;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import net.minecraft.util.StringRepresentable;

/// A value derived from a terrain around the origin.
///
/// It does not read one column: it takes a statistic (`median`, `min`, `max`
/// or `mean`) of the terrain heights over a disc of `radius` blocks around the
/// origin, adds `offset`, and is taken relative to the origin's height when
/// `relative`. `of` names the terrain it reads.
public record SdfDerived(
        Stat stat,
        NumberValue radius,
        double offset,
        boolean relative,
        String of
) {
    /// What is measured over the disc.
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

    /// A derived parameter measuring the default `terrain`.
    public SdfDerived(Stat stat, NumberValue radius, double offset, boolean relative) {
        // This is the same default terrain as the codec's of field.
        this(stat, radius, offset, relative, "terrain");
    }

    /// The disc's sampling stride: its samples lie `STEP` blocks apart.
    public static final int STEP = 4;

    /// Visit the columns of a disc of `radius` blocks around `(cx, cz)`,
    /// sampled every [#STEP] blocks.
    public static void disc(int cx, int cz, int radius, ColumnVisitor visitor) {
        discWhile(cx, cz, radius, (x, z) -> {
            visitor.visit(x, z);
            return true;
        });
    }

    /// [#disc], stopping the moment the visitor returns `false`; returns
    /// `false` then, `true` when every column was visited.
    public static boolean discWhile(int cx, int cz, int radius, ColumnTest visitor) {
        // n is the sample half-width in steps. Radius 10 gives n = 2 and offsets -8..8; there (8,
        // 8) is dropped (128 > 100) and (8, 4) is kept (80). The centre always passes the test, so
        // even radius 0 visits one column.
        int n = Math.max(0, radius / STEP);
        for (int i = -n; i <= n; i++)
            for (int j = -n; j <= n; j++) {
                if (i * i * STEP * STEP + j * j * STEP * STEP <= radius * radius) {
                    if (!visitor.test(cx + i * STEP, cz + j * STEP)) return false;
                }
            }
        return true;
    }

    /// The `stat` of the sampled `heights` over the disc, skipping columns
    /// without a height, or the origin's own value when no column has one.
    public static int sample(java.util.function.IntBinaryOperator heights, int cx, int cz, int radius, Stat stat) {
        int n = Math.max(0, radius / STEP);
        // The array is sized for the full square of samples, which bounds the disc's count.
        int[] values = new int[(2 * n + 1) * (2 * n + 1)];
        int[] count = {0};
        disc(cx, cz, radius, (x, z) -> {
            int h = heights.applyAsInt(x, z);
            if (h != Integer.MIN_VALUE) values[count[0]++] = h;
        });
        // The centre is always visited, so with a heights that answers the same each time, this
        // yields Integer.MIN_VALUE.
        if (count[0] == 0) return heights.applyAsInt(cx, cz);
        int[] v = Arrays.copyOf(values, count[0]);
        Arrays.sort(v);
        return switch (stat) {
            // For an even count this takes the upper middle: {1, 2, 3, 4} gives 3.
            case MEDIAN -> v[v.length / 2];
            case MIN -> v[0];
            case MAX -> v[v.length - 1];
            case MEAN -> {
                long sum = 0;
                for (int h : v) sum += h;
                // This rounds half up, as floor(sum / n + 1/2): sum 7 over 2 gives 4, and sum -7
                // over 2 gives -3. The long sum keeps many large heights from overflowing.
                yield (int) Math.floorDiv(2 * sum + v.length, 2L * v.length);
            }
        };
    }

    /// The value the derived parameter takes: the `stat` over a disc of
    /// `radiusBlocks` (clamped to 1..64) around the origin plus `offset`, in
    /// blocks relative to `originY` when [#relative].
    public double value(double radiusBlocks, int originX, int originY, int originZ, IntBinaryOperator heights) {
        // The radius is rounded, then clamped: 0.4 becomes 1 and 100 becomes 64.
        int r = (int) Math.max(1L, Math.min(64L, Math.round(radiusBlocks)));
        int h = sample(heights, originX, originZ, r, stat);
        // A median of 70, offset 2 and origin Y 64 give 8 when relative.
        return h + offset - (relative
                ? originY
                : 0);
    }

    /// Visits one column of a disc.
    @FunctionalInterface
    public interface ColumnVisitor {
        void visit(int x, int z);
    }

    /// A predicate over columns: `false` stops the disc.
    @FunctionalInterface
    public interface ColumnTest {
        boolean test(int x, int z);
    }

    /// The codec of a derived parameter: a `type` (only `ground`) and the
    /// ground's parameters.
    public static final Codec<SdfDerived> CODEC = RecordCodecBuilder.<SdfDerived>create(i -> i
            .group(Codec.STRING
                                .validate(t -> t.equals("ground")
                                        ? DataResult.success(t)
                                        : DataResult.<String>error(() -> "Unknown derived parameter type '" + t + "' (ground)"))
                                .fieldOf("type")
                                .forGetter(d -> "ground"),
                        Stat.CODEC.optionalFieldOf("stat", Stat.MEDIAN).forGetter(SdfDerived::stat),
                        NumberValue.CODEC.optionalFieldOf("radius", new NumberValue.Constant(12.0)).forGetter(SdfDerived::radius),
                        Codec.DOUBLE.optionalFieldOf("offset", 0.0).forGetter(SdfDerived::offset),
                        Codec.BOOL.optionalFieldOf("relative", true).forGetter(SdfDerived::relative),
                        SdfTerrains.REFERENCE.optionalFieldOf("of", "terrain").forGetter(SdfDerived::of))
            .apply(i, (type, stat, radius, offset, relative, of) -> new SdfDerived(stat, radius, offset, relative, of)));
}
