package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.noise.OpenSimplexNoise;
import de.seltavel.wunderlib.math.noise.VoronoiNoise;

import net.minecraft.util.StringRepresentable;

/**
 * A seeded 3D scalar-noise field, sampled at world positions divided by {@code scale}.
 *
 * <p>{@code kind} selects the field:
 * <ul>
 *   <li>{@code simplex} — the raw signed simplex field, clamped to [-1, 1].</li>
 *   <li>{@code ridged} — {@code 1 - 2*|simplex|}: crests where the field crosses zero.</li>
 *   <li>{@code voronoi} — cellular noise, see {@link VoronoiNoise}. Which value is read is chosen
 *       separately by {@code return} ({@link Return}).</li>
 * </ul>
 */
public final class NoiseSource {

    /** What the noise field is sampled as. */
    public enum Kind implements StringRepresentable {
        /** Raw signed simplex field, clamped to [-1, 1]. */
        SIMPLEX("simplex"),
        /** {@code 1 - 2|simplex|}: crests where the field crosses zero. */
        RIDGED("ridged"),
        /** Cellular noise; the value is chosen separately by {@link NoiseSource.Return}. */
        VORONOI("voronoi");

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);
        private final String name;

        Kind(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * Which cellular-noise value a {@link Kind#VORONOI} source returns. The first three are distances,
     * mapped to [-1, 1]; {@code cell} is constant across each cell and jumps at its edge.
     */
    public enum Return implements StringRepresentable {
        /** Distance to the nearest cell point. */
        F1("f1"),
        /** Distance to the second nearest cell point. */
        F2("f2"),
        /** Difference of the two distances - thin walls along the cell seams. */
        F2_F1("f2_f1"),
        /** A signed hash of the winning cell's id: constant across each cell. */
        CELL("cell");

        public static final Codec<Return> CODEC = StringRepresentable.fromEnum(Return::values);
        private final String name;

        Return(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * "return" is optional and defaults to F1; simplex and ridged sources carry it but never read
     * it.
     */
    public static final Codec<NoiseSource> CODEC = RecordCodecBuilder.create(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(NoiseSource::kind),
            Return.CODEC.optionalFieldOf("return", Return.F1).forGetter(NoiseSource::returns),
            Codec.DOUBLE.fieldOf("scale").forGetter(NoiseSource::scale),
            Codec.LONG.fieldOf("seed").forGetter(NoiseSource::seed)
    ).apply(i, NoiseSource::new));

    private final Kind kind;
    private final Return returns;
    private final double scale;
    private final long seed;
    private final double inverseScale;
    private final OpenSimplexNoise noise;
    private final VoronoiNoise voronoi; // null unless kind == VORONOI

    /** Convenience with {@link Return#F1}; {@code scale} in world blocks per noise unit. */
    public NoiseSource(Kind kind, double scale, long seed) {
        this(kind, Return.F1, scale, seed);
    }

    public NoiseSource(Kind kind, Return returns, double scale, long seed) {
        // Written as a negated comparison so NaN is rejected along with zero and negatives; zero
        // would make inverseScale infinite.
        if (!(scale > 0.0)) throw new IllegalArgumentException("The noise scale must be positive");
        this.kind = kind;
        this.returns = returns;
        this.scale = scale;
        this.seed = seed;
        // Precomputed so each sample multiplies rather than divides. For example, scale 16 gives
        // 0.0625, so world x = 32 samples noise at 2.
        this.inverseScale = 1.0 / scale;
        // Only build the generator that will actually be read: a voronoi source never touches simplex.
        this.noise = kind == Kind.VORONOI ? null : new OpenSimplexNoise(seed);
        // Fold the 64-bit seed into 32 bits so the high half still influences the result.
        this.voronoi = kind == Kind.VORONOI ? new VoronoiNoise((int) (seed ^ (seed >>> 32))) : null;
    }

    public Kind kind() {return kind;}

    public Return returns() {return returns;}

    public double scale() {return scale;}

    public long seed() {return seed;}

    /** Samples the field at a world position. */
    public double sample(double x, double y, double z) {
        // This must come before the simplex read, because noise is null for a voronoi source.
        if (kind == Kind.VORONOI) return sampleVoronoi(x * inverseScale, y * inverseScale, z * inverseScale);
        double n = noise.eval(x * inverseScale, y * inverseScale, z * inverseScale);
        // Clamping first keeps the ridged result inside [-1, 1] as well, since 1 - 2|n| spans
        // exactly that for n in [-1, 1].
        if (n < -1.0) n = -1.0; else if (n > 1.0) n = 1.0;
        return kind == Kind.RIDGED ? 1.0 - 2.0 * Math.abs(n) : n;
    }

    // Distance readouts map to [-1, 1], saturating at a distance of 1 (f2 at 1.5).
    private double sampleVoronoi(double x, double y, double z) {
        VoronoiNoise.Cell c = voronoi.search(x, y, z);
        return switch (returns) {
            // For example, f1 = 0.25 gives -0.5, and any f1 of 1 or more gives 1.
            case F1 -> 2.0 * Math.min(c.f1(), 1.0) - 1.0;
            // f2 is divided by 1.5 first, so f2 = 0.75 maps to 0.
            case F2 -> 2.0 * Math.min(c.f2() / 1.5, 1.0) - 1.0;
            case F2_F1 -> 2.0 * Math.min(c.f2() - c.f1(), 1.0) - 1.0;
            case CELL -> cellValue(c.cell());
        };
    }

    /**
     * The id of the winning cell at a world position; only {@link Kind#VORONOI} sources have cells.
     */
    public int cellId(double x, double y, double z) {
        // Only a voronoi source builds the cellular generator, so every other kind has no cell to
        // report.
        if (voronoi == null) throw new IllegalStateException("Only voronoi noise has cells");
        return voronoi.search(x * inverseScale, y * inverseScale, z * inverseScale).cell();
    }

    /**
     * The value {@link Return#CELL} reads off one cell id - its signed {@link SdfHash}, constant
     * across that cell.
     */
    private static double cellValue(int cell) {
        return SdfHash.signed(cell);
    }

}
