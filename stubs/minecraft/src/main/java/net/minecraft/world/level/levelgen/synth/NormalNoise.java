// Stand-in for Minecraft (not served from Maven Central): a smooth noise field from its parameters and a seed: value noise summed over its octaves, from -1 to 1.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;


import net.minecraft.util.Mth;

public final class NormalNoise implements Noise {
    /** The first octave (negative: coarser) and the amplitude of each octave. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }

    private final long seed;
    private final NoiseParameters parameters;

    private NormalNoise(long seed, NoiseParameters parameters) {
        this.seed = seed;
        this.parameters = parameters;
    }

    public static NormalNoise create(long seed, NoiseParameters parameters) {
        return new NormalNoise(seed, parameters);
    }

    @Override
    public double get(double x, double y, double z) {
        double sum = 0, weight = 0;
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            double amplitude = parameters.amplitudes().get(i);
            if (amplitude == 0) continue;
            double scale = Math.pow(2, parameters.firstOctave() + i);
            sum += amplitude * octave(i, x * scale, y * scale, z * scale);
            weight += Math.abs(amplitude);
        }
        return weight == 0 ? 0 : sum / weight;
    }

    /** Value noise: random values at the lattice points, blended smoothly. */
    private double octave(int octave, double x, double y, double z) {
        int x0 = Mth.floor(x), y0 = Mth.floor(y), z0 = Mth.floor(z);
        double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
        double result = 0;
        for (int dx = 0; dx <= 1; dx++)
            for (int dy = 0; dy <= 1; dy++)
                for (int dz = 0; dz <= 1; dz++) {
                    double w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
                    result += w * lattice(octave, x0 + dx, y0 + dy, z0 + dz);
                }
        return result;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private double lattice(int octave, int x, int y, int z) {
        long h = seed ^ (octave * 0x9E3779B97F4A7C15L);
        h ^= x * 0x632BE59BD9B4E019L;
        h ^= y * 0x85157AF5L;
        h ^= z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return ((h >>> 11) * 0x1.0p-53) * 2 - 1;
    }
}
